/*
 * Records the given URL as the runtime's current web page URL.
 */
package com.dortanex.android

internal fun DortanexRuntime.showWebPage(url: String) {
    webPageUrl = url
}
