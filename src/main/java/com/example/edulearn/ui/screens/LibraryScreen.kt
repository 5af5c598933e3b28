/*
 * Shows the student's reading library as a list of cards, and a single item in a reader, both fed
 * by view-model flows of LoadState. Each screen starts its load from a composition effect and
 * collects the flow with the lifecycle. It then shows a loading note, a failure note with a retry,
 * or the content, chosen by the current state. A tap on a card hands the item's slug to the
 * caller's navigation. The reader loads by that slug and clears the view model's item once it
 * leaves composition.
 */
package com.example.edulearn.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.edulearn.data.LoadState
import com.example.edulearn.data.network.LibraryItemDto
import com.example.edulearn.ui.theme.FgeColors
import com.example.edulearn.ui.viewmodels.EduViewModel

/** The reading library for the student's age band; a tap opens the item in the reader. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LibraryScreen(
    viewModel: EduViewModel,
    onBack: () -> Unit,
    onNavigateReader: (String) -> Unit,
) {
    // Collected with the lifecycle, so updates pause while the screen is not at least started;
    // each new state recomposes the screen.
    val state by viewModel.library.collectAsStateWithLifecycle()
    // Keyed on Unit, the load runs once each time this screen enters composition, not on every
    // recomposition; the retry in the failure branch calls the same method.
    LaunchedEffect(Unit) { viewModel.loadLibrary() }

    Scaffold(
        containerColor = FgeColors.softBg,
        topBar = { BrandTopBar("Library", onBack) },
    ) { inner ->
        Box(Modifier.padding(inner).fillMaxSize()) {
            // Binding the state to s lets the smart cast to Loaded or Failed hold inside each
            // branch; any other state shows the loading note.
            when (val s = state) {
                is LoadState.Loaded -> {
                    val items = s.data
                    // A successful load with zero items gets its own note rather than the loading
                    // or failure text.
                    if (items.isEmpty()) {
                        CenteredNote("No reading for your age band yet.")
                    } else {
                        LazyColumn(
                            contentPadding = PaddingValues(16.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            // Keys come from each item's slug, so slugs must be unique within the
                            // list; the row's tap hands the slug of the item at the same index to
                            // onNavigateReader.
                            items(
                                count = items.size,
                                key = ItemKeyFunction({ (it as LibraryItemDto).slug }, items),
                                contentType = ItemContentTypeFunction(NullContentType, items),
                            ) { i -> LibraryRow(items[i]) { onNavigateReader(items[i].slug) } }
                        }
                    }
                }
                is LoadState.Failed -> FailedNote("Couldn’t load the library.") { viewModel.loadLibrary() }
                else -> LoadingNote()
            }
        }
    }
}

@Composable
private fun LibraryRow(item: LibraryItemDto, onOpen: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onOpen),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
        Column(Modifier.padding(16.dp)) {
            Text(item.title, color = FgeColors.brandDark, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            // Level and reading time, each only when known.
            val meta = listOfNotNull(item.level, item.minutes.takeIf { it > 0 }?.let { "$it min" })
            // With level "A2" and minutes 12 the line reads "A2 · 12 min"; minutes of 0 or less
            // leaves just "A2", and with neither value the line is skipped.
            if (meta.isNotEmpty()) Text(meta.joinToString(" · "), color = Color.Gray, fontSize = 12.sp)
            // A null or blank blurb drops both the text and the spacer above it, so the card ends
            // right after the title or meta line.
            item.blurb?.takeIf { it.isNotBlank() }?.let {
                Spacer(Modifier.height(6.dp))
                Text(it, color = Color(0xFF3A4256), fontSize = 13.sp, lineHeight = 18.sp)
            }
        }
    }
}

/** One library item: its title and text. The item is cleared on leaving. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LibraryReaderScreen(slug: String, viewModel: EduViewModel, onBack: () -> Unit) {
    val state by viewModel.libraryItem.collectAsStateWithLifecycle()
    // Keyed on slug, so opening a different item restarts the load without leaving the screen.
    LaunchedEffect(slug) { viewModel.loadLibraryItem(slug) }
    // Disposal runs when the reader leaves composition and also when slug changes, so the view
    // model's item is cleared in both cases.
    DisposableEffect(slug) { onDispose { viewModel.clearLibraryItem() } }

    // The bar shows the item title only once it has loaded; while loading or after a failure it
    // falls back to "Library".
    val item = (state as? LoadState.Loaded)?.data
    Scaffold(
        containerColor = FgeColors.softBg,
        topBar = { BrandTopBar(item?.title ?: "Library", onBack) },
    ) { inner ->
        Box(Modifier.padding(inner).fillMaxSize()) {
            when (val s = state) {
                is LoadState.Loaded -> Column(Modifier.verticalScroll(rememberScrollState()).padding(20.dp)) {
                    Text(s.data.title, color = FgeColors.brandDark, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.height(12.dp))
                    // A null text shows an empty body under the title, not the failure note.
                    Text(s.data.text.orEmpty(), fontSize = 16.sp, lineHeight = 24.sp)
                }
                is LoadState.Failed -> FailedNote("Couldn’t open this item.") { viewModel.loadLibraryItem(slug) }
                else -> LoadingNote()
            }
        }
    }
}
