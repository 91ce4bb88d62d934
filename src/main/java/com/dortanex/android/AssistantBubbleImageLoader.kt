package com.dortanex.android

import androidx.compose.ui.graphics.ImageBitmap

// Image loader that provides no image for any key.
class AssistantBubbleImageLoader : suspend (String) -> ImageBitmap? {
  override suspend fun invoke(url: String): ImageBitmap? {
    // Returns null for every url, so no bitmap is ever supplied.
    return null
  }
}
