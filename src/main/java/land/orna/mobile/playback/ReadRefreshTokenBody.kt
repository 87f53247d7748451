package land.orna.mobile.playback

class ReadRefreshTokenBody : (Array<Any?>) -> Any? {
  /**
   * Ignores args and returns the value of readRefreshToken directly to the caller.
   */
  override fun invoke(args: Array<Any?>): Any? {
    return NativePlaybackRuntime.readRefreshToken()
  }
}
