package land.orna.mobile.playback

public class ClearRefreshTokenBody() : (Array<Any?>) -> Any? {
  /**
   * Ignores args and returns Unit, so the caller gets no value back.
   */
  public override fun invoke(args: Array<Any?>): Any? {
    NativePlaybackRuntime.clearRefreshToken()
    return Unit
  }
}
