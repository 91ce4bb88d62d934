package com.dortanex.android

import com.dortanex.core.WebImageResult

internal fun DortanexRuntime.showImageSearch(query: String, images: List<WebImageResult>) {
    searchImagesQuery = query
    // Only the first four results are shown.
    searchImages = images.take(4)
    // Clears any earlier save message so it doesn't carry over to the new results.
    imageSaveMessage = null
}
