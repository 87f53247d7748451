/*
 * Calls the runtime's clearRefreshToken, ignores every argument and returns Unit.
 */
package land.orna.mobile.playback

class ClearRefreshTokenBody : (Array<Any?>) -> Any? {
  override fun invoke(args: Array<Any?>): Any? {
    NativePlaybackRuntime.clearRefreshToken()
    return Unit
  }
}
