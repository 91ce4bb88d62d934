package com.dortanex.android

import com.dortanex.android.settings.LlmSettingsStore

/** Lit le jeton du compte cloud. */
internal fun readCloudToken(store: LlmSettingsStore): String? =
    store.loadCloudToken()
