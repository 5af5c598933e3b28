/*
 * Builds a share action for one credential and passes it to CredentialRow. When invoked, the
 * action sends the credential's verification link as plain text through the system share chooser.
 */
package com.example.edulearn.ui.screens

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.example.edulearn.data.network.PassportCertDto

@Composable
internal fun CredentialRowContent(
    context: Context,
    cert: PassportCertDto,
) {
    // Share action is cached per credential and context.
    val onShare: () -> Unit = remember(cert, context) {
        share@{
            val url = cert.verifyUrl
            // If the verify URL is null or blank, the action does nothing, so sharing is a silent
            // no-op.
            if (url.isNullOrBlank()) {
                return@share
            }
            val send = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_SUBJECT, cert.name ?: "Northwind Academy credential")
                // Only the exact type "programme" gives "Diploma"; any other value, null included,
                // gives "Certificate".
                val kind = if (cert.certificateType == "programme") "Diploma" else "Certificate"
                putExtra(
                    Intent.EXTRA_TEXT,
                    "I earned a $kind from Northwind Academy: ${cert.name ?: cert.code}. Verify here: $url",
                )
            }
            context.startActivity(Intent.createChooser(send, "Share credential"))
        }
    }
    CredentialRow(
        cert = cert,
        onShare = onShare,
    )
}
