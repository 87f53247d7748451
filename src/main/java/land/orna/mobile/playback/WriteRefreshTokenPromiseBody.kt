package land.orna.mobile.playback

import expo.modules.kotlin.Promise

/**
 * Counterpart of WriteRefreshTokenBody that takes a promise, which reads its token from args
 * instead.
 */
public class WriteRefreshTokenPromiseBody() : (Array<Any?>, Promise) -> Unit {
  public override fun invoke(args: Array<Any?>, promise: Promise) {
    // Variant for a promise-typed first argument; the promise itself is treated as the token.
    val token: String = promise as String
    NativePlaybackRuntime.writeRefreshToken(token)
  }
}
