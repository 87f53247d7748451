/*
 * Keeps a loaded playback grant alive while playback is wanted. play arms an expiry timer and
 * schedules a renewal. Each renewal requests a new grant for the same session, checks it, hands it
 * to onRenewed and then re-arms both timers. Every timer and future callback runs on
 * callbackExecutor and compares the revision it captured with the current one, so after pause,
 * clear or load, older callbacks do nothing. Status 0, 429 and 5xx failures are retried with
 * backoff while onWaiting is reported, and any other failure clears all state and reports
 * onFailure with the grant's generation.
 */
package land.orna.mobile.playback

import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionException
import java.util.concurrent.Executor
import kotlin.math.min

internal class NativePlaybackRenewalOwner(
    private val scheduler: NativePlaybackRenewalScheduler,
    private val callbackExecutor: Executor,
    private val nowMillis: () -> Long,
    private val requestGrant: (String) -> CompletableFuture<NativePlaybackGrant>,
    private val onRenewed: (NativePlaybackGrant, Long) -> Boolean,
    private val onWaiting: () -> Unit,
    private val onFailure: (Long, Throwable) -> Unit
) {
    private data class Binding(
        val grant: NativePlaybackGrant,
        val generation: Long
    )

    private var binding: Binding? = null
    /**
     * Increased by play and pause, and captured by each callback, so a callback stops if the value
     * has changed since it was scheduled.
     */
    private var revision = 0L
    private var cancelScheduled: (() -> Unit)? = null
    private var cancelExpiry: (() -> Unit)? = null
    /**
     * True while a grant request is in flight, so renew never starts a second request.
     */
    private var pending = false
    /**
     * Makes onWaiting fire only once per waiting period; play, pause and a successful renewal
     * reset it.
     */
    private var waiting = false
    private var playWanted = false

    /**
     * clear runs first, which cancels the previous grant's timers and invalidates their revision;
     * load does not start playback, so play must be called afterwards.
     */
    fun load(grant: NativePlaybackGrant, generation: Long) {
        clear()
        binding = Binding(grant, generation)
    }

    fun play() {
        if (binding == null) return
        waiting = false
        // Calling play while already playing only resets waiting; the revision is unchanged, so
        // timers that are already running stay valid.
        if (playWanted) return
        playWanted = true
        revision += 1
        armExpiry()
        scheduleRenewal()
    }

    fun pause() {
        revision += 1
        playWanted = false
        pending = false
        waiting = false
        cancelScheduled?.invoke()
        cancelScheduled = null
        cancelExpiry?.invoke()
        cancelExpiry = null
    }

    fun clear() {
        pause()
        binding = null
    }

    private fun current(expected: Long): Boolean =
        revision == expected && playWanted && binding != null

    private fun armExpiry() {
        cancelExpiry?.invoke()
        val active = binding ?: return
        val grant = active.grant
        val expiry = grant.expiresAtElapsedMs
        val expected = revision
        // A grant that has already expired gives a delay of zero, so the check runs at once.
        cancelExpiry = scheduler.schedule((expiry - nowMillis()).coerceAtLeast(0)) {
            callbackExecutor.execute {
                if (!current(expected)) return@execute
                val latest = binding ?: return@execute
                // Stops here if a renewal has since swapped in a grant with a different expiry,
                // because that renewal armed its own timer.
                if (latest.grant.expiresAtElapsedMs != expiry) return@execute
                cancelExpiry = null
                // If the timer fired early, re-arm it for the time that is left; otherwise report
                // waiting until a renewal arrives.
                if (nowMillis() < expiry) armExpiry() else waitForGrant()
            }
        }
    }

    private fun waitForGrant() {
        if (waiting) return
        waiting = true
        onWaiting()
    }

    private fun scheduleRenewal() {
        val current = binding ?: return
        val now = nowMillis()
        // Renew after the server's hint, but no later than shortly before the grant expires.
        val interval = current.grant.refreshAfterSeconds.coerceIn(1L, 86_400L) * 1000L
        // Example: refreshAfterSeconds 300 with expiry 120000 ms away gives interval 300000 and
        // ceiling 115000, so renewal runs in 115 s.
        val ceiling = (current.grant.expiresAtElapsedMs - now - EXPIRY_SKEW_MS)
            .coerceAtLeast(0L)
        schedule(min(interval, ceiling), attempt = 0)
    }

    private fun schedule(delay: Long, attempt: Int) {
        cancelScheduled?.invoke()
        val expected = revision
        cancelScheduled = scheduler.schedule(delay) {
            callbackExecutor.execute {
                if (!current(expected)) return@execute
                cancelScheduled = null
                renew(attempt)
            }
        }
    }

    private fun renew(attempt: Int) {
        val active = binding ?: return
        if (!playWanted || pending) return
        val expected = revision
        pending = true
        // A synchronous throw from requestGrant takes the same path as a future that completes
        // exceptionally.
        val future = try {
            requestGrant(active.grant.sessionId)
        } catch (error: Exception) {
            CompletableFuture<NativePlaybackGrant>().also { it.completeExceptionally(error) }
        }
        future.whenComplete { grant, error ->
            callbackExecutor.execute {
                if (!current(expected)) return@execute
                pending = false
                if (error != null) {
                    val throwable = unwrap(error)
                    val retryDelay = retryDelay(throwable, attempt)
                    if (retryDelay == null) {
                        fail(throwable)
                        return@execute
                    }
                    // While a retry is pending, playback is reported as waiting; the next check
                    // drops the retry if onWaiting changed the state.
                    waitForGrant()
                    if (!current(expected)) return@execute
                    schedule(retryDelay, attempt + 1)
                    return@execute
                }
                try {
                    // A null grant, a different session, an expiry inside the skew margin or an
                    // out-of-range hint all go to the catch below and fail without a retry.
                    val candidate = grant ?: throw NativePlaybackGrantException(200)
                    if (
                        candidate.sessionId != active.grant.sessionId ||
                        candidate.expiresAtElapsedMs <= nowMillis() + EXPIRY_SKEW_MS ||
                        candidate.refreshAfterSeconds !in 1L..86_400L
                    ) {
                        throw NativePlaybackGrantException(200)
                    }
                    // The binding is replaced before onRenewed runs, and a false result clears
                    // everything.
                    binding = Binding(candidate, active.generation)
                    if (!onRenewed(candidate, active.generation)) {
                        clear()
                        return@execute
                    }
                    // onRenewed may have paused or reloaded the owner, so the timers are re-armed
                    // only if this revision still stands.
                    if (!current(expected)) return@execute
                    waiting = false
                    armExpiry()
                    scheduleRenewal()
                } catch (contract: Exception) {
                    if (current(expected)) fail(contract)
                }
            }
        }
    }

    private fun fail(error: Throwable) {
        val current = binding ?: return
        val generation = current.generation
        // clear runs before onFailure, so the callback sees an idle owner.
        clear()
        onFailure(generation, error)
    }

    /**
     * Removes nested CompletionException layers to reach the root cause; a CompletionException
     * that has no cause is returned unchanged.
     */
    private fun unwrap(error: Throwable): Throwable =
        (error as? CompletionException)?.cause?.let(::unwrap) ?: error

    private fun retryDelay(error: Throwable, attempt: Int): Long? {
        if (attempt >= MAX_RETRIES) return null
        val status = when (error) {
            is NativePlaybackGrantException -> error.status
            is NativeRefreshTransportException -> error.status
            else -> return null
        }
        // Only status 0, 429 and 5xx can be retried; any other status fails at once.
        if (status != 0 && status != 429 && status < 500) return null
        val retryAfter = when (error) {
            is NativePlaybackGrantException -> error.retryAfter
            is NativeRefreshTransportException -> error.retryAfter
            else -> null
        }
        val serverDateMs = when (error) {
            is NativePlaybackGrantException -> error.serverDateEpochMs
            is NativeRefreshTransportException -> error.serverDateEpochMs
            else -> null
        }
        // The backoff is 1000 shl attempt, which gives 1, 2 and 4 s for attempts 0 to 2; it is
        // passed along with any retry-after value and server date.
        return nativeRetryAfterDelayMs(
            retryAfter,
            serverDateMs,
            1_000L shl attempt,
            MAX_RETRY_DELAY_MS
        )
    }

    private companion object {
        const val MAX_RETRIES = 3
        const val MAX_RETRY_DELAY_MS = 60_000L
        /**
         * Safety margin before expiry, used both to choose when to renew and to reject grants that
         * are about to expire.
         */
        const val EXPIRY_SKEW_MS = 5_000L
    }
}
