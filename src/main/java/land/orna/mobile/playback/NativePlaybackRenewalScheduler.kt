/*
 * Runs a task after a delay and returns a function that cancels it.
 */
package land.orna.mobile.playback

fun interface NativePlaybackRenewalScheduler {
    fun schedule(delayMs: Long, task: Runnable): () -> Unit
}
