package com.dortanex.android.ui

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.dortanex.core.ProjectPaths

/**
 * Pages load as https on this host, so relative links resolve back to it and reach the
 * interceptor.
 */
private const val VIRTUAL_HOST = "project-preview.example"

/**
 * Shows a project's page in a WebView. Requests to the virtual host are
 * intercepted and answered from the project's files via [resolveUri];
 * every other request is left to the WebView's normal handling.
 */
@Composable
fun ProjectWebView(
    pagePath: String, // preview path to load, relative to the project root
    resolveUri: (String) -> Uri?, // project-relative path -> file Uri (null if missing)
    modifier: Modifier = Modifier,
) {
    AndroidView(
        modifier = modifier,
        factory = { context ->
            WebView(context).apply {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                // With file and content access off, project files reach the page only through the
                // interceptor.
                settings.allowFileAccess = false
                settings.allowContentAccess = false
                webViewClient = object : WebViewClient() {
                    override fun shouldInterceptRequest(
                        view: WebView,
                        request: WebResourceRequest,
                    ): WebResourceResponse? {
                        val url = request.url
                        // Returning null hands the request to the WebView's normal loading.
                        if (url.host != VIRTUAL_HOST) return null // only the project host
                        // For example, "/css/a.css" becomes "css/a.css". A URL with no path is not
                        // intercepted.
                        val rel = url.path?.trimStart('/') ?: return null
                        val fileUri = resolveUri(rel) ?: return null // not in the project
                        // An unreadable file falls back to normal loading instead of throwing on
                        // the WebView's thread.
                        val stream = runCatching {
                            context.contentResolver.openInputStream(fileUri)
                        }.getOrNull() ?: return null
                        val mime = ProjectPaths.mimeType(rel)
                        // A charset is given only for text types, and those files are assumed to
                        // be UTF-8.
                        return WebResourceResponse(
                            mime,
                            if (mime.isTextMime()) "utf-8" else null,
                            stream,
                        )
                    }
                }
            }
        },
        update = { webView ->
            // Reload when the selected page changes.
            webView.loadUrl("https://$VIRTUAL_HOST/$pagePath")
        },
    )
}

private fun String.isTextMime(): Boolean =
    startsWith("text/") || contains("javascript") || contains("json")
