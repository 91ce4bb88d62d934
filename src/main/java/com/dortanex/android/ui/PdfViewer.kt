package com.dortanex.android.ui

import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * PDF inline viewer backed by Android's built-in [PdfRenderer]. Resolves the path to a readable
 * URI through [resolveUri], renders one page at a time, and offers simple prev/next paging.
 *
 * Off the main thread: PdfRenderer.openPage + Bitmap drawing are synchronous work, done in a
 * [LaunchedEffect] with [Dispatchers.IO]. A broken/unreadable file just leaves the viewer empty
 * instead of crashing.
 */
@Composable
fun PdfViewer(path: String, resolveUri: (String) -> Uri?, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Keyed on path, so opening another document starts again at page 0 with a count of 0.
    var pageCount by remember(path) { mutableIntStateOf(0) }
    var page by remember(path) { mutableIntStateOf(0) }
    // Keyed on page as well as path, so paging resets this to null and the placeholder shows until
    // the new page is drawn.
    var bitmap by remember(path, page) { mutableStateOf<Bitmap?>(null) }

    LaunchedEffect(path, page) {
        withContext(Dispatchers.IO) {
            runCatching {
                // A path that resolves to no URI or no descriptor ends quietly and leaves the
                // placeholder.
                val uri = resolveUri(path) ?: return@runCatching
                val fd = context.contentResolver.openFileDescriptor(uri, "r") ?: return@runCatching
                // A file the renderer refuses still has its descriptor closed.
                val renderer = runCatching { PdfRenderer(fd) }.onFailure { fd.close() }.getOrThrow()
                try {
                    // Set before rendering, so the paging buttons follow the real count even if
                    // this page fails to draw.
                    pageCount = renderer.pageCount
                    // Keeps index in range; with 5 pages a page of 7 becomes 4. An empty document
                    // gives 0, openPage throws, and runCatching swallows it.
                    val index = page.coerceIn(0, (renderer.pageCount - 1).coerceAtLeast(0))
                    val pdfPage = renderer.openPage(index)
                    try {
                        // Cap the bitmap at 2000 x 2800 px to bound memory for large pages.
                        val bmp = Bitmap.createBitmap(
                            pdfPage.width.coerceAtMost(2000),
                            pdfPage.height.coerceAtMost(2800),
                            Bitmap.Config.ARGB_8888,
                        )
                        bmp.eraseColor(0xFFFFFFFF.toInt()) // PDFs are usually transparent; paint white first
                        pdfPage.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                        bitmap = bmp
                    } finally {
                        pdfPage.close()
                    }
                } finally {
                    renderer.close()
                    fd.close()
                }
            }
            // Any failure leaves bitmap null and the "Rendering…" placeholder stands.
        }
    }

    Column(modifier = modifier) {
        Row {
            // The check repeats enabled so a click can never move page below 0.
            TextButton(onClick = { if (page > 0) page -= 1 }, enabled = page > 0) { Text("← ${page + 1}") }
            TextButton(
                onClick = { if (page < pageCount - 1) page += 1 },
                enabled = page < pageCount - 1,
            ) { Text("${page + 1} / ${pageCount.coerceAtLeast(1)} →") }
        }
        // Local copy because a delegated state property cannot be smart-cast after the null check.
        val bmp = bitmap
        if (bmp != null) {
            Image(
                bitmap = bmp.asImageBitmap(),
                contentDescription = "$path page ${page + 1}",
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(4.dp),
                contentScale = ContentScale.Fit,
            )
        } else {
            Text(
                text = if (L.language == "en") "Rendering…" else "Rendu…",
                modifier = Modifier.padding(16.dp),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
}
