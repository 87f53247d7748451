// Stand-in for the Expo modules host (expo.modules.kotlin), which needs React Native on a phone:
// only the members this module calls.
package expo.modules.kotlin.modules

import expo.modules.kotlin.Promise
import kotlin.reflect.typeOf

/** What a module declares, as the host (ModuleHost) reads it. */
class ModuleDefinitionData internal constructor(
  val name: String,
  val constants: Map<String, Any?>,
  val events: List<String>,
  internal val functions: Map<String, (Array<Any?>) -> Any?>,
  internal val asyncFunctions: Map<String, AsyncFunctionBody>,
  internal val onStartObserving: Map<String, () -> Unit>,
  internal val onStopObserving: Map<String, () -> Unit>,
  internal val onCreate: List<() -> Unit>,
)

/** An async function's body; one whose last parameter is the Promise settles it itself. */
class AsyncFunctionBody(val takesPromise: Boolean, val call: (Array<Any?>) -> Any?)

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder {
  private var name = ""
  private val constants = linkedMapOf<String, Any?>()
  private val events = mutableListOf<String>()
  private val onStartObserving = mutableMapOf<String, () -> Unit>()
  private val onStopObserving = mutableMapOf<String, () -> Unit>()
  private val onCreate = mutableListOf<() -> Unit>()

  @PublishedApi internal val functions = mutableMapOf<String, (Array<Any?>) -> Any?>()

  @PublishedApi internal val asyncFunctions = mutableMapOf<String, AsyncFunctionBody>()

  fun Name(name: String) {
    this.name = name
  }

  fun Constants(vararg constants: Pair<String, Any?>) {
    this.constants.putAll(constants)
  }

  fun Events(vararg names: String) {
    events.addAll(names)
  }

  /**
   * Only bodies with no parameters are taken here, unlike Expo, whose Function also has overloads
   * for typed parameters.
   */
  fun Function(name: String, body: () -> Any?) {
    functions[name] = { body() }
  }

  fun AsyncFunction(name: String, body: () -> Any?) {
    asyncFunctions[name] = AsyncFunctionBody(false) { body() }
  }

  inline fun <reified P0> AsyncFunction(name: String, crossinline body: (P0) -> Any?) {
    // Each argument is cast as it arrives, with no conversion, so it must already have the
    // parameter's Kotlin type; Expo converts JS values, such as numbers or objects into Records,
    // to the parameter's type.
    asyncFunctions[name] = AsyncFunctionBody(isPromise<P0>()) { a -> body(a[0] as P0) }
  }

  inline fun <reified P0, reified P1> AsyncFunction(name: String, crossinline body: (P0, P1) -> Any?) {
    asyncFunctions[name] = AsyncFunctionBody(isPromise<P1>()) { a -> body(a[0] as P0, a[1] as P1) }
  }

  inline fun <reified P0, reified P1, reified P2> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2) -> Any?,
  ) {
    asyncFunctions[name] =
      AsyncFunctionBody(isPromise<P2>()) { a -> body(a[0] as P0, a[1] as P1, a[2] as P2) }
  }

  inline fun <reified P0, reified P1, reified P2, reified P3> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2, P3) -> Any?,
  ) {
    asyncFunctions[name] =
      AsyncFunctionBody(isPromise<P3>()) { a -> body(a[0] as P0, a[1] as P1, a[2] as P2, a[3] as P3) }
  }

  fun OnStartObserving(eventName: String, body: () -> Unit) {
    onStartObserving[eventName] = body
  }

  fun OnStopObserving(eventName: String, body: () -> Unit) {
    onStopObserving[eventName] = body
  }

  fun OnCreate(body: () -> Unit) {
    onCreate += body
  }

  @PublishedApi internal inline fun <reified P> isPromise() = typeOf<P>() == typeOf<Promise>()

  @PublishedApi internal fun build() =
    ModuleDefinitionData(
      name, constants, events, functions, asyncFunctions, onStartObserving, onStopObserving, onCreate,
    )
}

@Suppress("FunctionName", "UnusedReceiverParameter")
inline fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()
