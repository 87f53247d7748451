/*
 * Adapts a two-argument Kotlin function to a Java BiConsumer and throws away the function's
 * result.
 */
package land.orna.mobile.playback

import java.util.function.BiConsumer

internal class NativePlaybackBiConsumer(
    private val function: (Any?, Any?) -> Any?
) : BiConsumer<Any?, Any?> {
    override fun accept(first: Any?, second: Any?) {
        function.invoke(first, second)
    }
}
