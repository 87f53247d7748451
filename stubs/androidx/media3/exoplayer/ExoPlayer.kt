// Stand-in for Media3 (androidx.media3), which no registry here serves: only the members this
// project calls. It plays no media; what a stream or the device would cause, the host's code can.
package androidx.media3.exoplayer

import android.content.Context
import androidx.media3.common.AudioAttributes
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

interface ExoPlayer : Player {
  class Builder(@Suppress("UNUSED_PARAMETER") context: Context) {
    private var handleAudioFocus = false
    private var handleAudioBecomingNoisy = false

    fun setAudioAttributes(audioAttributes: AudioAttributes, handleAudioFocus: Boolean) =
      apply { this.handleAudioFocus = handleAudioFocus }

    fun setHandleAudioBecomingNoisy(handleAudioBecomingNoisy: Boolean) =
      apply { this.handleAudioBecomingNoisy = handleAudioBecomingNoisy }

    fun build(): ExoPlayer = SimulatedExoPlayer(handleAudioFocus, handleAudioBecomingNoisy)
  }
}

/**
 * Keeps the items, position, playWhenReady, state and error, and moves as a player does: a prepared
 * item buffers, then is ready, and it plays only while ready with playWhenReady set. Listeners hear
 * of each change in order, a change made while they are told coming after the ones before it.
 */
class SimulatedExoPlayer internal constructor(
  private val handlesAudioFocus: Boolean,
  private val handlesAudioBecomingNoisy: Boolean,
) : ExoPlayer {
  private val listeners = mutableListOf<Player.Listener>()
  private val events = ArrayDeque<(Player.Listener) -> Unit>()
  private var telling = false
  private val items = mutableListOf<MediaItem>()
  private var playWhenReady = false
  override var isPlaying = false
    private set
  override var playbackState = Player.STATE_IDLE
    private set
  override var playerError: PlaybackException? = null
    private set
  override var currentPosition = 0L
    private set
  override val duration = TIME_UNSET
  override var currentMediaItemIndex = 0
    private set
  override val currentMediaItem get() = items.getOrNull(currentMediaItemIndex)

  override fun play() = update(playWhenReady = true)

  override fun pause() = update(playWhenReady = false)

  override fun setPlayWhenReady(playWhenReady: Boolean) = update(playWhenReady = playWhenReady)

  override fun stop() = update(state = Player.STATE_IDLE, error = null)

  override fun prepare() {
    if (playbackState == Player.STATE_IDLE) buffer()
  }

  override fun seekTo(positionMs: Long) {
    currentPosition = positionMs
    rebuffer()
  }

  override fun setMediaItem(mediaItem: MediaItem) = replaceItems(listOf(mediaItem), 0, 0L)

  override fun setMediaItem(mediaItem: MediaItem, startPositionMs: Long) =
    replaceItems(listOf(mediaItem), 0, startPositionMs)

  override fun setMediaItem(mediaItem: MediaItem, resetPosition: Boolean) =
    replaceItems(listOf(mediaItem), 0, if (resetPosition) 0L else currentPosition)

  override fun setMediaItems(mediaItems: MutableList<MediaItem>) = replaceItems(mediaItems, 0, 0L)

  override fun setMediaItems(mediaItems: MutableList<MediaItem>, resetPosition: Boolean) =
    replaceItems(mediaItems, if (resetPosition) 0 else currentMediaItemIndex, if (resetPosition) 0L else currentPosition)

  override fun setMediaItems(mediaItems: MutableList<MediaItem>, startIndex: Int, startPositionMs: Long) =
    replaceItems(mediaItems, startIndex, startPositionMs)

  override fun replaceMediaItem(index: Int, mediaItem: MediaItem) {
    items[index] = mediaItem
  }

  override fun clearMediaItems() {
    items.clear()
    currentMediaItemIndex = 0
    currentPosition = 0L
    if (playbackState != Player.STATE_IDLE) update(state = Player.STATE_ENDED)
  }

  override fun addListener(listener: Player.Listener) {
    listeners += listener
  }

  override fun removeListener(listener: Player.Listener) {
    listeners -= listener
  }

  override fun release() {
    listeners.clear()
    items.clear()
  }

  /** The stream has no more media. */
  fun endOfStream() = update(state = Player.STATE_ENDED)

  /** The stream or its decoder failed. */
  fun fail(error: PlaybackException) = update(state = Player.STATE_IDLE, error = error)

  /** Another app took the audio focus for good. */
  fun loseAudioFocus() {
    if (handlesAudioFocus) update(playWhenReady = false, reason = Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS)
  }

  /** The headphones were unplugged. */
  fun becomeNoisy() {
    if (handlesAudioBecomingNoisy) {
      update(playWhenReady = false, reason = Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_BECOMING_NOISY)
    }
  }

  private fun replaceItems(mediaItems: List<MediaItem>, index: Int, positionMs: Long) {
    items.clear()
    items += mediaItems
    currentMediaItemIndex = index
    currentPosition = positionMs
    rebuffer()
  }

  private fun rebuffer() {
    if (playbackState != Player.STATE_IDLE) buffer()
  }

  // An error holds the player idle, so clearing it here changes nothing for a rebuffer.
  private fun buffer() {
    update(state = Player.STATE_BUFFERING, error = null)
    update(state = if (items.isEmpty()) Player.STATE_ENDED else Player.STATE_READY)
  }

  private fun update(
    state: Int = playbackState,
    playWhenReady: Boolean = this.playWhenReady,
    reason: Int = Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST,
    error: PlaybackException? = playerError,
  ) {
    val playing = playWhenReady && state == Player.STATE_READY
    if (error != null && error !== playerError) events.add { it.onPlayerError(error) }
    if (playWhenReady != this.playWhenReady) events.add { it.onPlayWhenReadyChanged(playWhenReady, reason) }
    if (state != playbackState) events.add { it.onPlaybackStateChanged(state) }
    if (playing != isPlaying) events.add { it.onIsPlayingChanged(playing) }
    this.playWhenReady = playWhenReady
    playbackState = state
    playerError = error
    isPlaying = playing
    if (telling) return
    telling = true
    try {
      while (events.isNotEmpty()) {
        val event = events.removeFirst()
        listeners.toList().forEach(event)
      }
    } finally {
      telling = false
    }
  }

  private companion object {
    const val TIME_UNSET = Long.MIN_VALUE + 1
  }
}
