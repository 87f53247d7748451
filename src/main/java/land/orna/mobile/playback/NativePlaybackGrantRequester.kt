/*
 * Blocking grant fetch; the access token is null when no refresh token exists.
 */
package land.orna.mobile.playback

fun interface NativePlaybackGrantRequester {
    fun request(sessionId: String, accessToken: String?): NativePlaybackGrant
}
