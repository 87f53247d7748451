/*
 * Singleton function object returning the KType of non-null String on each call.
 */
package land.orna.mobile.playback

import kotlin.reflect.KType
import kotlin.reflect.typeOf

private object AsyncFunctionType1 : () -> KType {
  override fun invoke(): KType {
    return typeOf<String>()
  }
}
