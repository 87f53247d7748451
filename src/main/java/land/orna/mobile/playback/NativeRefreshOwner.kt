/*
 * Rotates the refresh token. refresh() shares one in-flight request per auth epoch, runs the
 * transport on ioExecutor, retries 429 and 503 responses with backoff, and stores the new refresh
 * token only if the epoch is still the same. replaceRefreshToken, logout and clear each raise the
 * epoch under the same lock, fail any pending refresh with StaleNativeAuthEpochException and
 * change the stored token, so a late response cannot overwrite what they did. logout clears
 * storage first, then revokes the old token on ioExecutor, and overlapping calls share one pending
 * result.
 */
package land.orna.mobile.playback

import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

/**
 * logoutTransport defaults to reporting no revocation, and the default retryScheduler runs a retry
 * on ioExecutor after the delay.
 */
class NativeRefreshOwner internal constructor(
    private val tokenStore: NativeRefreshTokenStore,
    private val transport: (String) -> NativeMobileSession,
    private val ioExecutor: Executor,
    private val logoutTransport: (String) -> Boolean = { false },
    private val retryScheduler: NativeRetryScheduler = NativeRetryScheduler { delayMs, task ->
        CompletableFuture.delayedExecutor(delayMs, TimeUnit.MILLISECONDS, ioExecutor).execute(task)
    },
) {
    // Tags a refresh future with the epoch it started in, so concurrent callers can share it and a
    // later epoch can reject it.
    private data class Flight(
        val epoch: Long,
        val result: CompletableFuture<NativeMobileSession>,
    )

    private companion object {
        /**
         * attempt starts at 0 and a retry needs attempt < 3, so there are at most three retries
         * and four transport calls.
         */
        private const val MAX_AUTOMATIC_RETRIES = 3
        /**
         * Doubled for each attempt by the shift in dispatch, which gives 1_000, 2_000 and 4_000 ms
         * for attempts 0, 1 and 2.
         */
        private const val BASE_RETRY_DELAY_MS = 1_000L
        private const val MAX_RETRY_DELAY_MS = 30_000L
        private const val MAX_RETRY_AFTER_LENGTH = 128
        /**
         * Any other status fails the refresh at once.
         */
        private val RETRYABLE_STATUSES = setOf(429, 503)
    }

    private val lock = Any()
    // Holds the single shared refresh. It is set to null on success, on failure of that same
    // flight, and whenever the epoch is raised.
    private var flight: Flight? = null
    private var logoutFlight: CompletableFuture<Boolean>? = null
    // Raised by replaceRefreshToken, logout and clear. A flight tagged with an older epoch cannot
    // complete successfully or write a token.
    private var epoch = 0L

    // A concurrent call in the same epoch gets the existing future. Only the caller that created
    // the flight dispatches it, and it does so outside the lock.
    internal fun refresh(): CompletableFuture<NativeMobileSession> {
        val next: Flight
        synchronized(lock) {
            val existing = flight?.takeIf { it.epoch == epoch }
            if (existing != null) return existing.result
            next = Flight(epoch, CompletableFuture())
            flight = next
        }
        dispatch(next, attempt = 0)
        return next.result
    }

    private fun dispatch(current: Flight, attempt: Int) {
        try {
            ioExecutor.execute {
                try {
                    // Checked again on the executor, because the epoch may have moved between
                    // refresh() and this task running.
                    if (!isCurrent(current)) throw StaleNativeAuthEpochException()

                    // A null or blank stored token fails the flight without calling the transport.
                    val refreshToken = tokenStore.read()?.takeIf(String::isNotBlank)
                        ?: throw MissingNativeRefreshTokenException()

                    val next = try {
                        transport(refreshToken)
                    } catch (error: NativeRefreshTransportException) {
                        // Example: a 503 with no Retry-After on attempt 1 waits max(2_000, 0) =
                        // 2_000 ms. If the status is not retryable, the retries are used up, or
                        // nativeRetryAfterDelayMs returns null, the error is rethrown and the
                        // outer catch fails the flight.
                        val delayMs = if (error.status in RETRYABLE_STATUSES && attempt < MAX_AUTOMATIC_RETRIES) {
                            nativeRetryAfterDelayMs(
                                header = error.retryAfter,
                                serverDateEpochMs = error.serverDateEpochMs,
                                fallback = BASE_RETRY_DELAY_MS shl attempt,
                                maximum = MAX_RETRY_DELAY_MS,
                            ) ?: throw error
                        } else {
                            throw error
                        }
                        // The same Flight is re-dispatched, so every waiting caller keeps the same
                        // future. If the epoch changed during the delay, the flight fails as stale
                        // instead.
                        retryScheduler.schedule(delayMs) {
                            if (!isCurrent(current)) {
                                finishFailure(current, StaleNativeAuthEpochException())
                                return@schedule
                            }
                            dispatch(current, attempt + 1)
                        }
                        // The future is left pending here; the scheduled retry will complete it.
                        return@execute
                    }
                    // A response is rejected unless both tokens are non-blank, expiresIn is
                    // positive and the token type is bearer in any case.
                    if (next.accessToken.isBlank() || next.refreshToken.isBlank()) {
                        throw IllegalArgumentException("Authentication response is incomplete")
                    }
                    if (next.expiresIn <= 0 || !next.tokenType.equals("bearer", ignoreCase = true)) {
                        throw IllegalArgumentException("Authentication response is invalid")
                    }

                    // The epoch check and the store write share the lock with the epoch-raising
                    // methods, so a token set by replaceRefreshToken or removed by logout or clear
                    // cannot be replaced by a stale response. The future completes outside the
                    // lock.
                    synchronized(lock) {
                        if (current.epoch != epoch || flight !== current) throw StaleNativeAuthEpochException()
                        tokenStore.write(next.refreshToken)
                        flight = null
                    }
                    current.result.complete(next)
                } catch (error: Exception) {
                    finishFailure(current, error)
                }
            }
        } catch (error: Exception) {
            finishFailure(current, error)
        }
    }

    private fun isCurrent(current: Flight): Boolean = synchronized(lock) {
        current.epoch == epoch && flight === current
    }

    // The slot is cleared only if it still holds this flight, so a newer flight is not dropped.
    private fun finishFailure(current: Flight, error: Exception) {
        synchronized(lock) {
            if (flight === current) flight = null
        }
        current.result.completeExceptionally(error)
    }

    // Passing the token already stored does nothing and keeps any in-flight refresh. Otherwise a
    // pending logout future is detached: it still completes, but later logout calls no longer join
    // it.
    fun replaceRefreshToken(token: String) {
        if (token.isBlank()) throw IllegalArgumentException("Refresh token is required")
        synchronized(lock) {
            if (tokenStore.read() == token) return
            val previous = flight
            epoch += 1
            flight = null
            logoutFlight = null
            previous?.result?.completeExceptionally(StaleNativeAuthEpochException())
            tokenStore.write(token)
        }
    }

    fun readRefreshToken(): String? = synchronized(lock) {
        tokenStore.read()
    }

    fun hasRefreshToken(): Boolean = readRefreshToken() != null

    fun currentEpoch(): Long = synchronized(lock) { epoch }

    // Lets a caller that saved currentEpoch() check whether auth changed since then.
    fun isCurrentEpoch(expected: Long): Boolean = synchronized(lock) {
        epoch == expected
    }

    // Overlapping calls get the same pending future. With no usable token, storage is cleared and
    // false is returned without a network call. A read or clear failure returns a failed future,
    // but the epoch has already been raised.
    fun logout(): CompletableFuture<Boolean> {
        val refreshToken: String
        val pending: CompletableFuture<Boolean>
        synchronized(lock) {
            logoutFlight?.let { return it }
            val previous = flight
            epoch += 1
            flight = null
            previous?.result?.completeExceptionally(StaleNativeAuthEpochException())
            refreshToken = try {
                tokenStore.read()?.takeIf(String::isNotBlank) ?: run {
                    tokenStore.clear()
                    return CompletableFuture.completedFuture(false)
                }
            } catch (error: Exception) {
                return CompletableFuture<Boolean>().also { it.completeExceptionally(error) }
            }
            try {
                // Local storage is cleared before revocation, so the device is logged out even if
                // revocation fails.
                tokenStore.clear()
            } catch (error: Exception) {
                return CompletableFuture<Boolean>().also { it.completeExceptionally(error) }
            }
            pending = CompletableFuture<Boolean>()
            logoutFlight = pending
        }
        try {
            ioExecutor.execute {
                val revoked = try {
                    logoutTransport(refreshToken)
                } catch (_: Exception) {
                    false
                }
                synchronized(lock) {
                    // Only clears the slot if no newer logout has replaced it.
                    if (logoutFlight === pending) logoutFlight = null
                }
                pending.complete(revoked)
            }
        } catch (error: Exception) {
            synchronized(lock) {
                if (logoutFlight === pending) logoutFlight = null
            }
            // If ioExecutor rejects the task, the result is false, as with a failed revocation.
            pending.complete(false)
        }
        return pending
    }

    // Same invalidation as logout, but it clears the token without revoking it.
    fun clear() {
        synchronized(lock) {
            val previous = flight
            epoch += 1
            flight = null
            logoutFlight = null
            previous?.result?.completeExceptionally(StaleNativeAuthEpochException())
            tokenStore.clear()
        }
    }
}
