/*
 * Immutable result of a grant request: the stream URL, its session, and expiry timing values.
 */
package land.orna.mobile.playback

data class NativePlaybackGrant(
    val sessionId: String,
    val streamUrl: String,
    val expiresAtEpochMs: Long,
    val refreshAfterSeconds: Long,
    val issuedAtEpochMs: Long,
    val requestStartedElapsedMs: Long,
    val expiresAtElapsedMs: Long,
)
