/*
 * Acts as an intent initializer that copies six source fields, the position and the generation
 * onto the intent. The values are fixed when the instance is built, so each intent it is applied
 * to gets the same extras.
 */
package land.orna.mobile.playback

import android.content.Intent

/**
 * Packs the source, position and generation into intent extras, under the keys that the playback
 * service reads back.
 */
internal class PlaybackSourceExtras(
  private val source: NativePlaybackSourceRecord,
  private val positionMs: Long,
  private val generation: Long,
) : (Intent) -> Unit {
  override fun invoke(intent: Intent) {
    // Each key is a constant on OrnaPlaybackService, so the writer here and the reader there share
    // one set of names.
    intent.putExtra(OrnaPlaybackService.EXTRA_SESSION_ID, source.sessionId)
    intent.putExtra(OrnaPlaybackService.EXTRA_STREAM_URL, source.streamUrl)
    intent.putExtra(OrnaPlaybackService.EXTRA_EXPIRES_AT, source.expiresAtEpochMs)
    intent.putExtra(OrnaPlaybackService.EXTRA_REFRESH_AFTER, source.refreshAfterSeconds)
    intent.putExtra(OrnaPlaybackService.EXTRA_ISSUED_AT, source.issuedAtEpochMs)
    intent.putExtra(OrnaPlaybackService.EXTRA_REQUEST_STARTED, source.requestStartedElapsedMs)
    intent.putExtra(OrnaPlaybackService.EXTRA_POSITION_MS, positionMs)
    intent.putExtra(OrnaPlaybackService.EXTRA_GENERATION, generation)
  }
}
