package com.dortanex.android

import com.dortanex.android.settings.LlmSettingsStore

/** Enregistre le jeton du compte cloud. */
internal fun writeCloudToken(store: LlmSettingsStore, token: String) {
    // The token is passed to the store as given, without trimming.
    store.saveCloudToken(token)
}
