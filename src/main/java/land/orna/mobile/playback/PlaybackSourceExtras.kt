package land.orna.mobile.playback

import android.content.Intent

/**
 * Packs the source, position and generation into intent extras. Whatever reads the intent must use
 * these exact key names, such as "position_ms".
 */
internal class PlaybackSourceExtras(
  private val source: NativePlaybackSourceRecord,
  private val positionMs: Long,
  private val generation: Long,
) : (Intent) -> Unit {
  override fun invoke(intent: Intent) {
    intent.putExtra("session_id", source.sessionId)
    intent.putExtra("stream_url", source.streamUrl)
    intent.putExtra("expires_at_ms", source.expiresAtEpochMs)
    intent.putExtra("refresh_after_seconds", source.refreshAfterSeconds)
    intent.putExtra("issued_at_ms", source.issuedAtEpochMs)
    // This is an elapsed-clock value, unlike the epoch-based issued and expiry times above.
    intent.putExtra("request_started_elapsed_ms", source.requestStartedElapsedMs)
    intent.putExtra("position_ms", positionMs)
    intent.putExtra("generation", generation)
  }
}
