/*
 * Plain value holding a station name, stream URL and genre label.
 */
package com.dortanex.core

data class MusicStation(
    val name: String,
    val streamUrl: String,
    val genre: String
)
