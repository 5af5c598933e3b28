package com.example.edulearn.ui.viewmodels

import android.app.Application
import android.util.Log

import androidx.lifecycle.viewModelScope
import com.example.edulearn.data.PackRepository
import kotlinx.coroutines.launch

/**
 * Fetch a pack into the cache ahead of use. Any failure is swallowed and only
 * logged: warming is best-effort.
 */
fun EduViewModel.warmPackCache(app: Application, packId: String, lang: String?) {
    viewModelScope.launch {
        // The fetched pack is discarded because the call runs only to fill the cache, and failures
        // never reach the caller.
        runCatching { PackRepository.fetchPack(app, packId, lang) }
            .onFailure { Log.d("EduViewModel", "pack cache warm skipped for $packId: ${it.message}") }
    }
}
