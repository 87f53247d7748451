/*
 * Passes the first two arguments, cast to String, to configureAuth; a missing or non-String
 * argument throws.
 */
package land.orna.mobile.playback

class ConfigureAuthBody : (Array<Any?>) -> Any? {
  override fun invoke(args: Array<Any?>): Any? {
    val apiBaseUrl = args[0] as String
    val clientId = args[1] as String
    NativePlaybackRuntime.configureAuth(apiBaseUrl, clientId)
    return Unit
  }
}
