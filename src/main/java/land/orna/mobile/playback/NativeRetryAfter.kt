/*
 * Turns a Retry-After header into a retry delay: either whole seconds, or an RFC 1123 date
 * measured against the server's Date value. The delay is never below the caller's fallback, and
 * null means do not retry.
 */
package land.orna.mobile.playback

import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

internal fun nativeHttpDateEpochMs(value: String?): Long? {
    // Rejects values over 128 characters and any control or non-ASCII character before parsing.
    // Dates before the epoch give null.
    if (value == null || value.length > 128 || value.any { it < ' ' || it.code >= 0x7f }) return null
    return try {
        ZonedDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME.withLocale(Locale.US))
            .toInstant()
            .toEpochMilli()
            .takeIf { it >= 0 }
    } catch (_: Exception) {
        null
    }
}

internal fun nativeRetryAfterDelayMs(header: String?, serverDateEpochMs: Long?, fallback: Long, maximum: Long): Long? {
    val value = header?.trim()
    val seconds = value?.toLongOrNull()
    val delay = when {
        seconds != null -> {
            // Example: "5" with fallback 1_000 and maximum 30_000 gives 5_000 ms, while "45" is
            // over 30 seconds and gives null.
            if (seconds < 0 || seconds > maximum / 1_000) return null
            seconds * 1_000
        }
        // Digits only but too large for a Long.
        value != null && value.isNotEmpty() && value.all(Char::isDigit) -> return null
        else -> {
            val date = nativeHttpDateEpochMs(value)
            if (date == null) {
                // A missing or unparseable header adds no delay, so only the fallback applies.
                0L
            } else {
                // Without a usable server date, an HTTP date cannot be compared, so no retry is
                // made.
                val reference = serverDateEpochMs?.takeIf { it >= 0 } ?: return null
                (date - reference).coerceAtLeast(0)
            }
        }
    }
    val effective = maxOf(fallback, delay)
    return effective.takeIf { it <= maximum }
}
