// Stand-in for Media3 (androidx.media3), which no registry here serves: only the members this
// project calls, with Media3's public constant values.
package androidx.media3.common

/** A player's state and commands; listeners hear of each change. */
interface Player {
  interface Listener {
    fun onPlaybackStateChanged(playbackState: Int) {}

    fun onIsPlayingChanged(isPlaying: Boolean) {}

    fun onPlayerError(error: PlaybackException) {}

    fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {}
  }

  val isPlaying: Boolean
  val playbackState: Int
  val playerError: PlaybackException?
  val currentPosition: Long
  val duration: Long
  val currentMediaItemIndex: Int
  val currentMediaItem: MediaItem?

  fun play()

  fun pause()

  fun setPlayWhenReady(playWhenReady: Boolean)

  fun stop()

  fun prepare()

  fun seekTo(positionMs: Long)

  fun setMediaItem(mediaItem: MediaItem)

  fun setMediaItem(mediaItem: MediaItem, startPositionMs: Long)

  fun setMediaItem(mediaItem: MediaItem, resetPosition: Boolean)

  fun setMediaItems(mediaItems: MutableList<MediaItem>)

  fun setMediaItems(mediaItems: MutableList<MediaItem>, resetPosition: Boolean)

  fun setMediaItems(mediaItems: MutableList<MediaItem>, startIndex: Int, startPositionMs: Long)

  fun replaceMediaItem(index: Int, mediaItem: MediaItem)

  fun clearMediaItems()

  fun addListener(listener: Listener)

  fun removeListener(listener: Listener)

  fun release()

  companion object {
    const val STATE_IDLE = 1
    const val STATE_BUFFERING = 2
    const val STATE_READY = 3
    const val STATE_ENDED = 4
    const val PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST = 1
    const val PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS = 2
    const val PLAY_WHEN_READY_CHANGE_REASON_AUDIO_BECOMING_NOISY = 3
  }
}

/** A playback failure, as a stream or decoder would report it. */
class PlaybackException(message: String) : Exception(message)
