// Stand-in for the Expo modules host (expo.modules.kotlin), which needs React Native on a phone:
// only the members this module calls.
package expo.modules.kotlin.exception

/** An error that reaches JS with a code it can read. */
open class CodedException(
  val code: String,
  message: String?,
  cause: Throwable?,
) : Exception(message, cause)
