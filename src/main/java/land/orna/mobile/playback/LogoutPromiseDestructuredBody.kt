/*
 * Reads the promise from the first argument, starts a logout and returns whatever whenComplete
 * returns, while LogoutResultCallback settles that promise.
 */
package land.orna.mobile.playback

import expo.modules.kotlin.Promise

class LogoutPromiseDestructuredBody : (Array<Any?>) -> Any? {
  override fun invoke(args: Array<Any?>): Any? {
    val promise = args[0] as Promise
    return NativePlaybackRuntime.logoutSession().whenComplete(LogoutResultCallback(promise = promise))
  }
}
