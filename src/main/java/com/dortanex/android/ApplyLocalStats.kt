package com.dortanex.android

import com.dortanex.core.LocalTurnStats

/** Mémorise les statistiques locales du dernier tour. */
internal fun DortanexRuntime.applyLocalStats(stats: LocalTurnStats) {
    // Replaces the previous value; only the latest turn's stats are kept.
    localStats = stats
}
