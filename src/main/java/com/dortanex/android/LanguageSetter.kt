package com.dortanex.android

import com.dortanex.android.ui.L
import kotlinx.coroutines.CoroutineScope

// Applies the runtime's app language to the UI strings.
class LanguageSetter(
  private val runtime: DortanexRuntime
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // The language is read once per run. Later changes to appLanguage take effect only when this
    // runs again.
    L.language = runtime.appLanguage
  }
}
