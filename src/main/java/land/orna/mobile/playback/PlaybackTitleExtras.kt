package land.orna.mobile.playback

import android.content.Intent

internal class PlaybackTitleExtras(
  private val title: String,
  private val artist: String,
) : (Intent) -> Unit {
  /**
   * Both title and artist are non-null strings, so both keys are always set.
   */
  override fun invoke(intent: Intent) {
    intent.putExtra("title", title)
    intent.putExtra("artist", artist)
  }
}
