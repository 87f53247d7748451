/*
 * Writes the captured position in milliseconds into an intent under the service's position extra
 * key.
 */
package land.orna.mobile.playback

import android.content.Intent

internal class PlaybackPositionExtras(
  private val positionMs: Long,
) : (Intent) -> Unit {
  override fun invoke(intent: Intent) {
    intent.putExtra(OrnaPlaybackService.EXTRA_POSITION_MS, positionMs)
  }
}
