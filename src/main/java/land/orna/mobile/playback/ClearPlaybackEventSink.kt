/*
 * When invoked, passes null to the runtime's setPlaybackEventSink, detaching any event sink.
 */
package land.orna.mobile.playback

internal object ClearPlaybackEventSink : () -> Unit {
  override fun invoke() {
    NativePlaybackRuntime.setPlaybackEventSink(null)
  }
}
