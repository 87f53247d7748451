// Stand-in for Media3 (androidx.media3), which no registry here serves: only the members this
// project calls.
package androidx.media3.common

import android.net.Uri

/** One item to play: its id, where its stream is and what to show for it. */
class MediaItem private constructor(
  val mediaId: String,
  val localConfiguration: LocalConfiguration?,
  val mediaMetadata: MediaMetadata,
) {
  class LocalConfiguration internal constructor(val uri: Uri)

  fun buildUpon(): Builder =
    Builder().setMediaId(mediaId).setMediaMetadata(mediaMetadata).also { it.uri = localConfiguration?.uri }

  class Builder {
    private var mediaId = ""
    internal var uri: Uri? = null
    private var mediaMetadata = MediaMetadata.Builder().build()

    fun setMediaId(mediaId: String) = apply { this.mediaId = mediaId }

    fun setUri(uri: String?) = apply { this.uri = uri?.let(Uri::parse) }

    fun setMediaMetadata(mediaMetadata: MediaMetadata) = apply { this.mediaMetadata = mediaMetadata }

    fun build() = MediaItem(mediaId, uri?.let(::LocalConfiguration), mediaMetadata)
  }
}

/** What a session shows for an item. */
class MediaMetadata private constructor(val title: CharSequence?, val artist: CharSequence?) {
  class Builder {
    private var title: CharSequence? = null
    private var artist: CharSequence? = null

    fun setTitle(title: CharSequence?) = apply { this.title = title }

    fun setArtist(artist: CharSequence?) = apply { this.artist = artist }

    fun build() = MediaMetadata(title, artist)
  }
}

/** How the audio is used; the player only needs to know it was given. */
class AudioAttributes private constructor() {
  companion object {
    @JvmField val DEFAULT = AudioAttributes()
  }
}
