/*
 * Thrown when a playback grant request fails, with status and optional retry details.
 */
package land.orna.mobile.playback

class NativePlaybackGrantException(
    val status: Int,
    val retryAfter: String? = null,
    val serverDateEpochMs: Long? = null,
) : IllegalStateException("Playback authorization failed")
