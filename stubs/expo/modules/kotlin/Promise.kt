// Stand-in for the Expo modules host (expo.modules.kotlin), which needs React Native on a phone:
// only the members this module calls.
package expo.modules.kotlin

import expo.modules.kotlin.exception.CodedException

/** What JS awaits: settled once, with a value or a coded error. */
interface Promise {
  fun resolve(value: Any?)

  fun reject(exception: CodedException)
}
