/*
 * Tracks which source generation is bound. Every retain or stop raises a sequence number that
 * callers save and check later.
 */
package land.orna.mobile.playback

internal class PlaybackBindingState {
    private var sourceGeneration: Long? = null
    private var sequence = 0L

    fun retain(generation: Long): Long {
        sourceGeneration = generation
        return ++sequence
    }

    fun stop(): Long {
        sourceGeneration = null
        return ++sequence
    }

    /**
     * Example: after retain(7) returns 1, end(6) returns null, while end(7) unbinds and returns 2.
     * Then canRelease(2) is true and isCurrent(1) is false.
     */
    fun end(generation: Long): Long? =
        if (sourceGeneration == generation) stop() else null

    fun isCurrent(expectedSequence: Long): Boolean =
        sequence == expectedSequence && sourceGeneration != null

    fun canRelease(expectedSequence: Long): Boolean =
        sequence == expectedSequence && sourceGeneration == null
}
