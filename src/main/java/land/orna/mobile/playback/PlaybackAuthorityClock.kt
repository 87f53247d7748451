/*
 * Turns a grant's wall-clock lifetime into an elapsedRealtime deadline that starts when the
 * request began.
 */
package land.orna.mobile.playback

internal fun playbackDeadlineElapsedMs(
    expiresAtEpochMs: Long,
    issuedAtEpochMs: Long,
    requestStartedElapsedMs: Long,
): Long {
    if (expiresAtEpochMs < 0 || issuedAtEpochMs < 0 || requestStartedElapsedMs < 0) {
        throw NativePlaybackGrantException(200)
    }
    return try {
        // Round the expiry down to a whole second and keep one millisecond of margin.
        val lifetimeMs = Math.subtractExact(
            Math.subtractExact(expiresAtEpochMs / 1_000 * 1_000, issuedAtEpochMs),
            1,
        )
        // Example: expires 10_750, issued 4_000 and started 500 give 10_000 - 4_000 - 1 = 5_999,
        // so the deadline is 6_499. Negative inputs, a lifetime of zero or less, and overflow all
        // throw.
        if (lifetimeMs <= 0) throw NativePlaybackGrantException(200)
        Math.addExact(requestStartedElapsedMs, lifetimeMs)
    } catch (_: ArithmeticException) {
        throw NativePlaybackGrantException(200)
    }
}
