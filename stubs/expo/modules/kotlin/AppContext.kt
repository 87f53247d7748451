// Stand-in for the Expo modules host (expo.modules.kotlin), which needs React Native on a phone:
// only the members this module calls.
package expo.modules.kotlin

import android.content.Context

/** What the host hands a module: the Android context it runs in, and where its events go. */
class AppContext internal constructor(
  val reactContext: Context?,
  internal val onEvent: (String, Map<String, Any?>?) -> Unit,
)
