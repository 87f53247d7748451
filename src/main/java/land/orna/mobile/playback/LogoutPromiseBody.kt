/*
 * Starts a logout and lets LogoutResultCallback settle the given promise when the logout result
 * completes.
 */
package land.orna.mobile.playback

import expo.modules.kotlin.Promise

class LogoutPromiseBody : (Array<Any?>, Promise) -> Unit {
  override fun invoke(args: Array<Any?>, promise: Promise) {
    NativePlaybackRuntime.logoutSession().whenComplete(LogoutResultCallback(promise = promise))
  }
}
