// Stand-in for the Expo modules host (expo.modules.kotlin), which needs React Native on a phone:
// only the members this module calls.
package expo.modules.kotlin.records

/** A JS object passed to a function as a typed Kotlin object. */
interface Record

/** Marks a property of a Record that JS fills by name. */
@Retention(AnnotationRetention.RUNTIME)
annotation class Field
