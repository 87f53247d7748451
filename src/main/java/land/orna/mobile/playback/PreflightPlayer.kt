/*
 * Wraps a Player so that play and pause from media controllers go through RemotePlayGate, which is
 * given the preflight check, the authorization callback and the pause callback. The gate's
 * callbacks call the wrapped player directly, not these overrides, so an authorized play cannot
 * loop back into the gate. Controller stop becomes a stop request to the owner, and each media
 * item change pauses first.
 */
package land.orna.mobile.playback

import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import java.util.concurrent.CompletionStage
import java.util.concurrent.Executor

@UnstableApi
class PreflightPlayer(
    player: Player,
    callbackExecutor: Executor,
    preflight: () -> CompletionStage<Boolean>,
    onDenied: () -> Unit = {},
    onPauseRequested: () -> Unit = {},
    private val onUserIntent: (String) -> Unit = {},
    onPlayAuthorized: () -> Unit = {},
    private val onStopRequested: () -> Unit = {},
) : ForwardingPlayer(player) {
    // authorized runs onPlayAuthorized before starting the wrapped player, and pause runs
    // onPauseRequested after pausing it.
    private val playGate = RemotePlayGate(
        callbackExecutor = callbackExecutor,
        preflight = preflight,
        authorized = {
            onPlayAuthorized()
            player.play()
        },
        pause = {
            player.pause()
            onPauseRequested()
        },
        onDenied = onDenied,
    )

    internal fun playFromApp() = playGate.requestPlay()

    internal fun pauseFromApp() = playGate.requestPause()

    override fun play() {
        // The user intent is reported before the gated request, so it is sent even if preflight
        // later denies the play.
        onUserIntent("play")
        playFromApp()
    }

    override fun pause() {
        pauseFromApp()
        onUserIntent("pause")
    }

    override fun setPlayWhenReady(playWhenReady: Boolean) {
        if (playWhenReady) play() else pause()
    }

    // Does not stop the wrapped player itself; the owner's onStopRequested handles teardown.
    override fun stop() {
        onUserIntent("stop")
        onStopRequested()
    }

    // Hold playback before the source changes so the new item does not start on its own.
    private fun pauseBeforeSourceChange() {
        pauseFromApp()
        // super.pause pauses the wrapped player right away, whatever the gate does with the
        // request.
        super.pause()
    }

    override fun setMediaItem(mediaItem: MediaItem) {
        pauseBeforeSourceChange()
        super.setMediaItem(mediaItem)
    }

    override fun setMediaItem(mediaItem: MediaItem, startPositionMs: Long) {
        pauseBeforeSourceChange()
        super.setMediaItem(mediaItem, startPositionMs)
    }

    override fun setMediaItem(mediaItem: MediaItem, resetPosition: Boolean) {
        pauseBeforeSourceChange()
        super.setMediaItem(mediaItem, resetPosition)
    }

    override fun setMediaItems(mediaItems: MutableList<MediaItem>) {
        pauseBeforeSourceChange()
        super.setMediaItems(mediaItems)
    }

    override fun setMediaItems(mediaItems: MutableList<MediaItem>, resetPosition: Boolean) {
        pauseBeforeSourceChange()
        super.setMediaItems(mediaItems, resetPosition)
    }

    override fun setMediaItems(
        mediaItems: MutableList<MediaItem>,
        startIndex: Int,
        startPositionMs: Long,
    ) {
        pauseBeforeSourceChange()
        super.setMediaItems(mediaItems, startIndex, startPositionMs)
    }
}
