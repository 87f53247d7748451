// Stand-in for the Expo runtime that loads a module (it needs React Native on a phone): the host's
// part, as little as an app's calls need.
package expo.modules.kotlin

import android.content.Context
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Hosts one module with the given Android context (none where the host has lost it). [create]
 * runs its OnCreate; functions are called by name; each event the module sends lands in [events].
 */
class ModuleHost(module: Module, context: Context?) {
  val events = CopyOnWriteArrayList<Pair<String, Map<String, Any?>?>>()
  private val definition = module.run {
    appContext = AppContext(context) { name, body -> events += name to body }
    definition()
  }
  val name get() = definition.name
  val constants get() = definition.constants

  fun create(): ModuleHost = apply { definition.onCreate.forEach { it() } }

  /** Calls a plain function; what it throws reaches the caller. */
  fun call(name: String, vararg args: Any?): Any? = definition.functions.getValue(name)(arrayOf(*args))

  /**
   * Calls an async function. A body that takes no promise resolves it with what it returns (Unit as
   * null); one that takes it settles it itself. A throw rejects it.
   */
  fun callAsync(name: String, vararg args: Any?): CompletableFuture<Any?> {
    val result = CompletableFuture<Any?>()
    val promise = object : Promise {
      override fun resolve(value: Any?) {
        result.complete(value)
      }

      override fun reject(exception: CodedException) {
        result.completeExceptionally(exception)
      }
    }
    val body = definition.asyncFunctions.getValue(name)
    try {
      if (body.takesPromise) {
        body.call(arrayOf(*args, promise))
      } else {
        promise.resolve(body.call(arrayOf(*args)).takeUnless { it == Unit })
      }
    } catch (error: Exception) {
      promise.reject(error as? CodedException ?: CodedException("ERR_UNEXPECTED", error.message, error))
    }
    return result
  }

  fun startObserving(eventName: String) {
    definition.onStartObserving[eventName]?.invoke()
  }

  fun stopObserving(eventName: String) {
    definition.onStopObserving[eventName]?.invoke()
  }
}
