/*
 * Emits each event map from the given module under the event name onPlaybackEvent.
 */
package land.orna.mobile.playback

internal class PlaybackEventForwarder(
  private val module: NativePlaybackModule,
) : (Map<String, Any>) -> Unit {
  override fun invoke(event: Map<String, Any>) {
    module.sendEvent("onPlaybackEvent", event)
  }
}
