/*
 * Requests playback grants for a session from a fixed API origin and checks every field before
 * returning one. The constructor parses and restricts the origin once. request posts to that
 * session's playback-grants path, reads a size-capped JSON body and hands its fields to validate,
 * which callers that already hold grant fields can also call directly. Times from the server are
 * combined with a start time on the injected elapsedMillis clock through
 * playbackDeadlineElapsedMs, and the result is checked against that same clock. Every rejection is
 * a NativePlaybackGrantException carrying a status code, with 0 for I/O failures.
 */
package land.orna.mobile.playback

import com.google.gson.Gson
import com.google.gson.JsonParseException
import java.io.IOException
import java.time.Instant
import java.util.concurrent.TimeUnit
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The default client sends no cookies and follows no redirects, so a redirect comes back as a
 * non-200 code and is rejected. A call has 8 seconds per connect, read or write step and 10
 * seconds in total, and elapsedMillis defaults to System.nanoTime in milliseconds.
 */
class NativePlaybackGrantTransport(
    apiOrigin: String,
    private val http: OkHttpClient =
        OkHttpClient.Builder()
            .cookieJar(CookieJar.NO_COOKIES)
            .followRedirects(false)
            .followSslRedirects(false)
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(8, TimeUnit.SECONDS)
            .writeTimeout(8, TimeUnit.SECONDS)
            .callTimeout(10, TimeUnit.SECONDS)
            .build(),
    private val elapsedMillis: () -> Long = { System.nanoTime() / 1_000_000 },
) : NativePlaybackGrantRequester {
    // Parsed at construction, so a bad origin fails the constructor with IllegalArgumentException
    // rather than failing a later request.
    private val origin = parseOrigin(apiOrigin)
    private val gson = Gson()

    // Both nullable parameters default to null, but a null in either makes the observation
    // invalid, so a caller must pass both to get a grant.
    fun validate(
        sessionId: String,
        streamUrl: String,
        expiresAtEpochMs: Long,
        refreshAfterSeconds: Long,
        issuedAtEpochMs: Long? = null,
        requestStartedElapsedMs: Long? = null,
    ): NativePlaybackGrant {
        require(SESSION_ID.matches(sessionId)) { "Playback session is invalid" }
        val canonicalStreamUrl = validateStreamUrl(streamUrl)
        val observedAtElapsedMs = elapsedMillis()
        // The start time must lie between 0 and now on the elapsedMillis clock, and
        // refreshAfterSeconds must be 1 to 86400, so 0 or 90000 is rejected.
        val validObservation = issuedAtEpochMs != null &&
            requestStartedElapsedMs != null &&
            requestStartedElapsedMs >= 0 &&
            requestStartedElapsedMs <= observedAtElapsedMs &&
            refreshAfterSeconds in 1..MAX_REFRESH_AFTER_SECONDS
        // Rejected grant content is reported with code 200, the same code request uses when a 200
        // response carries bad data.
        if (!validObservation) throw NativePlaybackGrantException(200)
        val grantDeadlineElapsedMs = playbackDeadlineElapsedMs(
            expiresAtEpochMs,
            issuedAtEpochMs,
            requestStartedElapsedMs,
        )
        // A deadline equal to the current elapsed time already counts as expired.
        if (grantDeadlineElapsedMs <= observedAtElapsedMs) {
            throw NativePlaybackGrantException(200)
        }
        return NativePlaybackGrant(
            sessionId = sessionId,
            streamUrl = canonicalStreamUrl,
            expiresAtEpochMs = expiresAtEpochMs,
            refreshAfterSeconds = refreshAfterSeconds,
            issuedAtEpochMs = issuedAtEpochMs,
            requestStartedElapsedMs = requestStartedElapsedMs,
            expiresAtElapsedMs = grantDeadlineElapsedMs,
        )
    }

    override fun request(sessionId: String, accessToken: String?): NativePlaybackGrant {
        require(SESSION_ID.matches(sessionId)) { "Playback session is invalid" }
        // A null token is allowed and just leaves out the Authorization header.
        require(
            accessToken == null || (
                accessToken.isNotBlank() &&
                    accessToken.length <= MAX_ACCESS_TOKEN_LENGTH
                ),
        ) { "Playback authorization is unavailable" }
        // The session id has already matched the hex-and-hyphen pattern, so it cannot add extra
        // path segments or query text to the URL.
        val url = origin.newBuilder()
            .addPathSegments("api/v1/sessions/$sessionId/playback-grants")
            .build()
        val requestBuilder = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .header("Cache-Control", "no-store")
            .post(ByteArray(0).toRequestBody(JSON_MEDIA_TYPE))
        if (accessToken != null) requestBuilder.header("Authorization", "Bearer $accessToken")
        val request = requestBuilder.build()
        // Taken just before the call, so the recorded start time comes before both the network
        // round trip and the server's issued time.
        val requestStartedElapsedMs = elapsedMillis()
        return try {
            http.newCall(request).execute().use { response ->
                if (response.code != 200) {
                    throw NativePlaybackGrantException(
                        response.code,
                        response.header("Retry-After")?.takeIf { value ->
                            value.length <= 128 && value.all { it.code in 32..126 }
                        },
                        nativeHttpDateEpochMs(response.header("Date")),
                    )
                }
                // Only the media type is compared, ignoring parameters and case, so
                // "Application/JSON; charset=utf-8" passes while a missing header fails.
                if (response.header("Content-Type")?.substringBefore(';')?.trim()
                    ?.equals("application/json", ignoreCase = true) != true
                ) {
                    throw NativePlaybackGrantException(response.code)
                }
                val body =
                    response.body ?: throw NativePlaybackGrantException(response.code)
                // A declared length over the cap fails early; an unknown length is -1 and falls
                // through to the buffered check below.
                if (body.contentLength() > MAX_RESPONSE_BYTES) {
                    throw NativePlaybackGrantException(response.code)
                }
                val source = body.source()
                // request returns after buffering 8193 bytes or reaching end of stream, so a
                // buffer of at most 8192 means the whole body is already in memory for readUtf8.
                source.request((MAX_RESPONSE_BYTES + 1).toLong())
                if (source.buffer.size > MAX_RESPONSE_BYTES) {
                    throw NativePlaybackGrantException(response.code)
                }
                // Gson type mismatches and malformed JSON both become a rejection with the
                // response code; Gson gives null for empty input, which the next check catches.
                val parsed = try {
                    gson.fromJson(source.readUtf8(), GrantResponse::class.java)
                } catch (_: JsonParseException) {
                    throw NativePlaybackGrantException(response.code)
                } catch (_: RuntimeException) {
                    throw NativePlaybackGrantException(response.code)
                }
                if (parsed == null) {
                    throw NativePlaybackGrantException(response.code)
                }
                // The response must echo the exact session id asked for and report status "ready".
                if (parsed.session_id != sessionId || parsed.status != "ready") {
                    throw NativePlaybackGrantException(response.code)
                }
                val streamUrl = validateStreamUrl(parsed.stream_url)
                // A missing field is turned into an exception so it takes the same rejection path
                // as an unparseable instant.
                val expiresAtEpochMs = try {
                    Instant.parse(parsed.expires_at ?: throw IllegalArgumentException()).toEpochMilli()
                } catch (_: Exception) {
                    throw NativePlaybackGrantException(response.code)
                }
                val issuedAtEpochMs = try {
                    Instant.parse(parsed.issued_at ?: throw IllegalArgumentException()).toEpochMilli()
                } catch (_: Exception) {
                    throw NativePlaybackGrantException(response.code)
                }
                val refreshAfterSeconds =
                    parsed.refresh_after_seconds ?: throw NativePlaybackGrantException(response.code)
                try {
                    validate(
                        sessionId,
                        streamUrl,
                        expiresAtEpochMs,
                        refreshAfterSeconds,
                        issuedAtEpochMs,
                        requestStartedElapsedMs,
                    )
                } catch (_: NativePlaybackGrantException) {
                    throw NativePlaybackGrantException(response.code)
                }
            }
        } catch (error: NativePlaybackGrantException) {
            throw error
        } catch (_: IOException) {
            // Timeouts and connection failures from OkHttp are IOExceptions and end up here as
            // code 0.
            throw NativePlaybackGrantException(0)
        }
    }

    // Accepts an absolute URL or a path starting with a single slash, which is resolved against
    // the origin. A "//" value is left unresolved and, lacking a scheme, fails to parse. The
    // string returned is the checked candidate itself, not the re-serialized HttpUrl.
    private fun validateStreamUrl(value: String?): String {
        if (value.isNullOrBlank() || value.length > MAX_STREAM_URL_LENGTH) {
            throw NativePlaybackGrantException(200)
        }
        // Rejects spaces, control characters and any non-ASCII character before parsing.
        if (value.any { it.code <= 32 || it.code >= 127 }) {
            throw NativePlaybackGrantException(200)
        }
        val candidate = when {
            value.startsWith("/") && !value.startsWith("//") -> origin.resolve(value)?.toString()
                ?: throw NativePlaybackGrantException(200)
            else -> value
        }
        val url = candidate.toHttpUrlOrNull()
            ?: throw NativePlaybackGrantException(200)
        val loopback = url.host in LOOPBACK_HOSTS
        // Same scheme rule as the origin: https anywhere, plain http only for a loopback host.
        if (url.scheme != "https" && (url.scheme != "http" || !loopback)) {
            throw NativePlaybackGrantException(200)
        }
        if (url.username.isNotEmpty() || url.password.isNotEmpty() || url.fragment != null) {
            throw NativePlaybackGrantException(200)
        }
        return candidate
    }

    // Field names match the JSON keys exactly, and all are nullable because keys absent from the
    // body are left null after parsing.
    private data class GrantResponse(
        val session_id: String?,
        val status: String?,
        val stream_url: String?,
        val expires_at: String?,
        val issued_at: String?,
        val refresh_after_seconds: Long?,
    )

    private companion object {
        /**
         * Matches the 8-4-4-4-12 hex layout of a UUID in either letter case.
         */
        val SESSION_ID = Regex(
            "^[0-9a-fA-F]{8}-(?:[0-9a-fA-F]{4}-){3}[0-9a-fA-F]{12}\$",
        )
        val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
        /**
         * Matched against HttpUrl.host, which gives an IPv6 address without brackets, so "::1"
         * matches a URL written with "[::1]".
         */
        val LOOPBACK_HOSTS = setOf("localhost", "127.0.0.1", "::1")
        const val MAX_RESPONSE_BYTES = 8_192
        const val MAX_STREAM_URL_LENGTH = 4_096
        const val MAX_ACCESS_TOKEN_LENGTH = 8_192
        const val MAX_REFRESH_AFTER_SECONDS = 86_400L

        fun parseOrigin(value: String): HttpUrl {
            val parsed = value.toHttpUrlOrNull() ?: throw IllegalArgumentException("API origin is invalid")
            require(parsed.username.isEmpty() && parsed.password.isEmpty()) { "API origin is invalid" }
            require(
                parsed.encodedPath == "/" && parsed.encodedQuery == null &&
                    parsed.encodedFragment == null
            ) {
                "API origin must not include a path or query"
            }
            val loopback = parsed.host in LOOPBACK_HOSTS
            require(parsed.scheme == "https" || (parsed.scheme == "http" && loopback)) {
                "API origin must use HTTPS or loopback HTTP"
            }
            return parsed
        }
    }
}
