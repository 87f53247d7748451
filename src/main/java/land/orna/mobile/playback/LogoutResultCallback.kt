/*
 * Settles a logout promise: any error rejects with NATIVE_LOGOUT_FAILED and attaches no cause;
 * otherwise it resolves a Boolean.
 */
package land.orna.mobile.playback

import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException

internal class LogoutResultCallback(
  private val promise: Promise,
) : (Boolean?, Throwable?) -> Unit {
  override fun invoke(revoked: Boolean?, error: Throwable?) {
    if (error == null) {
      // A null revoked resolves false, the same as false.
      promise.resolve(revoked == true)
    } else {
      promise.reject(
        CodedException(
          "NATIVE_LOGOUT_FAILED",
          "Native logout could not clear local credentials",
          null,
        ),
      )
    }
  }
}
