/*
 * Casts the first argument to String, passes it to writeRefreshToken, and returns Unit.
 */
package land.orna.mobile.playback

class WriteRefreshTokenBody : (Array<Any?>) -> Any? {
  override fun invoke(args: Array<Any?>): Any? {
    val token = args[0] as String
    NativePlaybackRuntime.writeRefreshToken(token)
    return Unit
  }
}
