/*
 * Passes the station list unchanged to the runtime's playMusicStations.
 */
package com.dortanex.android

import com.dortanex.core.MusicStation

internal fun DortanexRuntime.startMusicStations(stations: List<MusicStation>) {
    playMusicStations(stations)
}
