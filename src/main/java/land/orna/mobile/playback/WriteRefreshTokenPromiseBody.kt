package land.orna.mobile.playback

import expo.modules.kotlin.Promise

/**
 * Counterpart of WriteRefreshTokenBody that takes a promise, which reads its token from args
 * instead.
 */
class WriteRefreshTokenPromiseBody : (Array<Any?>, Promise) -> Unit {
  override fun invoke(args: Array<Any?>, promise: Promise) {
    // The token is the first argument; the promise settles once the token is written.
    val token = args[0] as String
    NativePlaybackRuntime.writeRefreshToken(token)
    promise.resolve(null)
  }
}
