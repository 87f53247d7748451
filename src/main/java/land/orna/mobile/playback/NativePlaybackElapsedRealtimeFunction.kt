/*
 * Returns the device's elapsed realtime as a Double and ignores its arguments.
 */
package land.orna.mobile.playback

import android.os.SystemClock

internal class NativePlaybackElapsedRealtimeFunction : (Array<Any?>) -> Any? {
    override fun invoke(args: Array<Any?>): Any? = SystemClock.elapsedRealtime().toDouble()
}
