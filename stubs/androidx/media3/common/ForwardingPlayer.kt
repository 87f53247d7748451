// Stand-in for Media3 (androidx.media3), which no registry here serves: only the members this
// project calls.
package androidx.media3.common

/** Forwards every member to the wrapped player; subclasses override what they change. */
open class ForwardingPlayer(val wrappedPlayer: Player) : Player {
  override val isPlaying get() = wrappedPlayer.isPlaying
  override val playbackState get() = wrappedPlayer.playbackState
  override val playerError get() = wrappedPlayer.playerError
  override val currentPosition get() = wrappedPlayer.currentPosition
  override val duration get() = wrappedPlayer.duration
  override val currentMediaItemIndex get() = wrappedPlayer.currentMediaItemIndex
  override val currentMediaItem get() = wrappedPlayer.currentMediaItem

  override fun play() = wrappedPlayer.play()

  override fun pause() = wrappedPlayer.pause()

  override fun setPlayWhenReady(playWhenReady: Boolean) = wrappedPlayer.setPlayWhenReady(playWhenReady)

  override fun stop() = wrappedPlayer.stop()

  override fun prepare() = wrappedPlayer.prepare()

  override fun seekTo(positionMs: Long) = wrappedPlayer.seekTo(positionMs)

  override fun setMediaItem(mediaItem: MediaItem) = wrappedPlayer.setMediaItem(mediaItem)

  override fun setMediaItem(mediaItem: MediaItem, startPositionMs: Long) =
    wrappedPlayer.setMediaItem(mediaItem, startPositionMs)

  override fun setMediaItem(mediaItem: MediaItem, resetPosition: Boolean) =
    wrappedPlayer.setMediaItem(mediaItem, resetPosition)

  override fun setMediaItems(mediaItems: MutableList<MediaItem>) = wrappedPlayer.setMediaItems(mediaItems)

  override fun setMediaItems(mediaItems: MutableList<MediaItem>, resetPosition: Boolean) =
    wrappedPlayer.setMediaItems(mediaItems, resetPosition)

  override fun setMediaItems(mediaItems: MutableList<MediaItem>, startIndex: Int, startPositionMs: Long) =
    wrappedPlayer.setMediaItems(mediaItems, startIndex, startPositionMs)

  override fun replaceMediaItem(index: Int, mediaItem: MediaItem) = wrappedPlayer.replaceMediaItem(index, mediaItem)

  override fun clearMediaItems() = wrappedPlayer.clearMediaItems()

  /**
   * This stub hands the listener straight to the wrapped player, while Media3's ForwardingPlayer
   * wraps it so that callbacks name the forwarding player as their source.
   */
  override fun addListener(listener: Player.Listener) = wrappedPlayer.addListener(listener)

  override fun removeListener(listener: Player.Listener) = wrappedPlayer.removeListener(listener)

  override fun release() = wrappedPlayer.release()
}
