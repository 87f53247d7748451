/*
 * Singleton function object returning the KType of Expo's Promise on each call.
 */
package land.orna.mobile.playback

import expo.modules.kotlin.Promise
import kotlin.reflect.KType
import kotlin.reflect.typeOf

private object AsyncFunctionType11 : () -> KType {
  override fun invoke(): KType {
    return typeOf<Promise>()
  }
}
