package land.orna.mobile.playback

import androidx.media3.common.Player

internal fun nativePlaybackStatus(
    hasLoaded: Boolean,
    playbackState: Int,
    isPlaying: Boolean,
    wasPaused: Boolean,
    hasPlayerError: Boolean,
): String = when {
    // Order matters: an error outranks playing, and buffering outranks a paused state.
    !hasLoaded -> "idle"
    hasPlayerError -> "error"
    isPlaying -> "playing"
    playbackState == Player.STATE_BUFFERING -> "loading"
    wasPaused -> "paused"
    playbackState == Player.STATE_READY -> "ready"
    else -> "loading"
}
