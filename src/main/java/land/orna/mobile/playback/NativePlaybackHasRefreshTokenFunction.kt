/*
 * Returns whether NativePlaybackRuntime holds a refresh token and ignores any arguments.
 */
package land.orna.mobile.playback

internal class NativePlaybackHasRefreshTokenFunction : (Array<Any?>) -> Any? {
    override fun invoke(args: Array<Any?>): Any? = NativePlaybackRuntime.hasRefreshToken()
}
