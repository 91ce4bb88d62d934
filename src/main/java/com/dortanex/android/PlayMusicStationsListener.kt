/*
 * Drives webradio fallback for an ExoPlayer over an ordered station list. A playback error either
 * restarts the player on the next station or, when none is left, clears the loading and playing
 * state and releases the player. Playback starting clears the loading flag.
 */
package com.dortanex.android

import android.util.Log
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import com.dortanex.core.MusicStation

class PlayMusicStationsListener(
    private val stations: List<MusicStation>,
    private val runtime: DortanexRuntime,
    private val player: ExoPlayer,
) : Player.Listener {
        override fun onPlayerError(error: PlaybackException) {
                        // Switch to the station after the current one; stop when there is none
                        val index = stations.indexOfFirst { it == runtime.musicPlaying }
                        // With stations A, B, C: B playing gives index 1, so C is next. C playing
                        // gives null. A station missing from the list gives index -1, so playback
                        // also stops.
                        val next = if (index >= 0) stations.getOrNull(index + 1) else null
            if (next != null) {
                                Log.e(DortanexRuntime.TAG, "Flux webradio indisponible, station suivante", error)
                                runtime.musicPlaying = next
                player.setMediaItem(MediaItem.fromUri(next.streamUrl))
                player.prepare()
                player.play()
            } else {
                                Log.e(DortanexRuntime.TAG, "Aucune webradio accessible", error)
                runtime.musicLoading = false
                runtime.musicPlaying = null
                player.release()
            }
        }

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            if (isPlaying) runtime.musicLoading = false
        }
    }
