// Stand-in for the Expo modules host (expo.modules.kotlin), which needs React Native on a phone:
// only the members this module calls.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

/** A native module: the host gives it an AppContext, then reads its definition. */
abstract class Module {
  lateinit var appContext: AppContext
    internal set

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?>? = null) {
    appContext.onEvent(name, body)
  }
}
