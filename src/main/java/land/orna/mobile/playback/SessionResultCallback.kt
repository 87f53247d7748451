/*
 * Both outcomes resolve the promise, never reject: a result with no error and a session gives ok
 * true with the three token fields, and anything else gives ok false.
 */
package land.orna.mobile.playback

import expo.modules.kotlin.Promise

internal class SessionResultCallback(
  private val promise: Promise,
  private val module: NativePlaybackModule,
) : (NativeMobileSession?, Throwable?) -> Unit {
  override fun invoke(session: NativeMobileSession?, error: Throwable?) {
    if (error == null && session != null) {
      promise.resolve(
        mapOf(
          "ok" to true,
          "session" to mapOf(
            "access_token" to session.accessToken,
            "expires_in" to session.expiresIn,
            "token_type" to session.tokenType,
          ),
        ),
      )
    } else {
      // A null error with a null session also reaches this branch.
      val cause = module.rootCause(error)
      val transport = cause as? NativeRefreshTransportException
      // When the root cause is not a transport exception, status falls back to 0 and retryAfter is
      // null.
      promise.resolve(
        mapOf(
          "ok" to false,
          "status" to (transport?.status ?: 0),
          "retryAfter" to transport?.retryAfter,
        ),
      )
    }
  }
}
