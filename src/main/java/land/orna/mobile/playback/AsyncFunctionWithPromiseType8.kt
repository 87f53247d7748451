/*
 * Singleton function object returning the KType of nullable String on each call.
 */
package land.orna.mobile.playback

import kotlin.reflect.KType
import kotlin.reflect.typeOf

private object AsyncFunctionWithPromiseType8 : () -> KType {
  override fun invoke(): KType {
    return typeOf<String?>()
  }
}
