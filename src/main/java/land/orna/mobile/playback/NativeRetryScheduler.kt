/*
 * Runs a task after a delay in milliseconds.
 */
package land.orna.mobile.playback

internal fun interface NativeRetryScheduler {
    fun schedule(delayMs: Long, task: Runnable)
}
