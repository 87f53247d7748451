package land.orna.mobile.playback

import android.content.Intent

internal class PlaybackTitleExtras(
  private val title: String?,
  private val artist: String?,
) : (Intent) -> Unit {
  /**
   * Both keys are always set; a missing value is put as null, which the service reads as none.
   */
  override fun invoke(intent: Intent) {
    intent.putExtra(OrnaPlaybackService.EXTRA_TITLE, title)
    intent.putExtra(OrnaPlaybackService.EXTRA_ARTIST, artist)
  }
}
