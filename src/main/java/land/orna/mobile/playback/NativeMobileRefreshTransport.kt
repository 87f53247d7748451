/*
 * Exchanges a refresh token for a new session, and revokes one, against a single validated API
 * origin. It uses an OkHttp client that sends no cookies, follows no redirects, and times out
 * after 8 seconds per phase or 10 seconds per call. invoke and logout POST the same JSON body of
 * token and client ID, require a 200 JSON reply, read at most 8192 bytes and parse it with Gson.
 * Network, status, size, parse and field failures all surface as NativeRefreshTransportException,
 * with status 0 for I/O errors.
 */
package land.orna.mobile.playback

import com.google.gson.Gson
import com.google.gson.JsonParseException
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Implementing the function type lets an instance be called directly with a refresh token to get a
 * session.
 */
internal class NativeMobileRefreshTransport(
    apiOrigin: String,
    private val clientId: String,
    private val http: OkHttpClient = OkHttpClient.Builder()
        .cookieJar(CookieJar.NO_COOKIES)
        .followRedirects(false)
        .followSslRedirects(false)
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .writeTimeout(8, TimeUnit.SECONDS)
        .callTimeout(10, TimeUnit.SECONDS)
        .build(),
) : (String) -> NativeMobileSession {
    /**
     * The origin is checked once here, so an invalid origin throws IllegalArgumentException before
     * the object exists.
     */
    private val origin = parseApiOrigin(apiOrigin)
    private val gson = Gson()

    init {
        // The ID must be the literal prefix followed by exactly 32 lowercase hex digits, with
        // nothing else before or after.
        require(clientId matches Regex(ANDROID_CLIENT_ID)) { "Android installation ID is invalid" }
    }

    /**
     * The token length is checked before any request is sent. The exception is thrown only after
     * the response passes status, content type, size and field checks.
     */
    override fun invoke(refreshToken: String): NativeMobileSession {
        requireRefreshToken(refreshToken)
        val requestBody = gson.toJson(RefreshRequest(refreshToken, clientId)).toRequestBody(JSON_MEDIA_TYPE)
        val request = Request.Builder()
            .url(
                origin.newBuilder()
                    .addPathSegments("api/v1/auth/mobile/refresh")
                    .build(),
            )
            .header("Accept", "application/json")
            .header("Cache-Control", "no-store")
            .post(requestBody)
            .build()

        try {
            http.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    // Only this non-2xx path carries retry data: the sanitized Retry-After value
                    // and the Date header converted by nativeHttpDateEpochMs.
                    throw NativeRefreshTransportException(
                        response.code,
                        safeRetryAfter(response.header("Retry-After")),
                        nativeHttpDateEpochMs(response.header("Date")),
                    )
                }
                val contentType = response.header("Content-Type")
                // A 2xx other than 200, such as 204, is rejected too. The media type is compared
                // without parameters, so "application/json; charset=utf-8" passes. A missing
                // header yields false from the nullable equals, so it is rejected.
                if (response.code != 200 || contentType?.substringBefore(';')?.trim().equals("application/json", ignoreCase = true).not()) {
                    throw NativeRefreshTransportException(response.code, null, null)
                }
                val body = response.body ?: throw NativeRefreshTransportException(response.code, null, null)
                // contentLength is -1 when the length is unknown, so chunked bodies pass this
                // check and are caught by the buffer check below.
                if (body.contentLength() > MAX_RESPONSE_BYTES) throw NativeRefreshTransportException(response.code, null, null)
                val source = body.source()
                // Buffer one byte past the limit so an oversized body is detected before reading it.
                source.request((MAX_RESPONSE_BYTES + 1).toLong())
                // A body of 8193 bytes or more fills the buffer past the limit and is rejected. A
                // body of 8192 bytes or fewer leaves request returning false with the whole body
                // buffered.
                if (source.buffer.size > MAX_RESPONSE_BYTES) {
                    throw NativeRefreshTransportException(response.code, null, null)
                }
                val parsed = try {
                    // Gson returns null for an empty body, and toSession turns that null into a
                    // transport exception.
                    gson.fromJson(source.readUtf8(), RefreshResponse::class.java)
                } catch (e: JsonParseException) {
                    throw NativeRefreshTransportException(response.code, null, null)
                } catch (e: RuntimeException) {
                    // Other runtime failures during parsing map to the same status-only exception.
                    throw NativeRefreshTransportException(response.code, null, null)
                }
                return parsed.toSession(response.code)
            }
        } catch (error: NativeRefreshTransportException) {
            // Rethrown first so that, whatever its supertype, it is not converted into the
            // status-0 failure below.
            throw error
        } catch (error: IOException) {
            // Connection errors, timeouts and truncated reads all become status 0 with no retry
            // data.
            throw NativeRefreshTransportException(0, null, null)
        }
    }

    /**
     * Never returns false. Success requires a 200 JSON body whose status is exactly "logged_out",
     * and anything else throws.
     */
    fun logout(refreshToken: String): Boolean {
        requireRefreshToken(refreshToken)
        val requestBody = gson.toJson(RefreshRequest(refreshToken, clientId)).toRequestBody(JSON_MEDIA_TYPE)
        val request = Request.Builder()
            .url(origin.newBuilder().addPathSegments("api/v1/auth/mobile/logout").build())
            .header("Accept", "application/json")
            .header("Cache-Control", "no-store")
            .post(requestBody)
            .build()
        try {
            http.newCall(request).execute().use { response ->
                val contentType = response.header("Content-Type")
                // Unlike invoke, every rejection here, including a wrong content type or a non-200
                // 2xx, carries Retry-After and Date.
                if (response.code != 200 || contentType?.substringBefore(';')?.trim().equals("application/json", true).not()) {
                    throw NativeRefreshTransportException(
                        response.code,
                        safeRetryAfter(response.header("Retry-After")),
                        nativeHttpDateEpochMs(response.header("Date")),
                    )
                }
                val body = response.body ?: throw NativeRefreshTransportException(response.code, null, null)
                if (body.contentLength() > MAX_RESPONSE_BYTES) {
                    throw NativeRefreshTransportException(response.code, null, null)
                }
                val source = body.source()
                source.request((MAX_RESPONSE_BYTES + 1).toLong())
                if (source.buffer.size > MAX_RESPONSE_BYTES) {
                    throw NativeRefreshTransportException(response.code, null, null)
                }
                val parsed = try {
                    gson.fromJson(source.readUtf8(), LogoutResponse::class.java)
                } catch (e: JsonParseException) {
                    throw NativeRefreshTransportException(response.code, null, null)
                } catch (e: RuntimeException) {
                    throw NativeRefreshTransportException(response.code, null, null)
                }
                // Also covers an empty body, where parsed is null.
                if (parsed?.status != "logged_out") {
                    throw NativeRefreshTransportException(response.code, null, null)
                }
                return true
            }
        } catch (error: NativeRefreshTransportException) {
            throw error
        } catch (error: IOException) {
            throw NativeRefreshTransportException(0, null, null)
        }
    }

    private fun requireRefreshToken(token: String) {
        // The inclusive range 32..256 matches what toSession demands of the refresh token the
        // server returns. Violations throw IllegalArgumentException, not the transport exception.
        require(token.length in 32..256) { "Refresh session is invalid" }
    }

    /**
     * Every field is required. Each failure reports the HTTP status, which is 200 on this path.
     */
    private fun RefreshResponse?.toSession(status: Int): NativeMobileSession {
        val response = this ?: throw NativeRefreshTransportException(status, null, null)
        val access = response.access_token
            ?.takeIf { it.isNotBlank() && it.length <= MAX_ACCESS_TOKEN_LENGTH }
            ?: throw NativeRefreshTransportException(status, null, null)
        val refresh = response.refresh_token
            ?.takeIf { it.length in 32..256 }
            ?: throw NativeRefreshTransportException(status, null, null)
        // Must be 1 to 86400 seconds, so 0 or 86401 is rejected, as is a missing field that Gson
        // leaves null.
        val expires = response.expires_in
            ?.takeIf { it in 1..MAX_ACCESS_TTL_SECONDS }
            ?: throw NativeRefreshTransportException(status, null, null)
        val type = response.token_type
            ?.takeIf { it.equals("bearer", ignoreCase = true) }
            ?: throw NativeRefreshTransportException(status, null, null)
        // The token type is normalized, so "Bearer" is stored as "bearer".
        return NativeMobileSession(access, refresh, expires, type.lowercase())
    }

    /**
     * The value is kept only if it has at most 128 printable ASCII characters. A value containing
     * a tab or non-ASCII text becomes null.
     */
    private fun safeRetryAfter(value: String?): String? =
        value?.takeIf { it.length <= 128 && it.all { character -> character.code in 0x20..0x7e } }

    /**
     * Snake_case property names make Gson write exactly these JSON keys.
     */
    private data class RefreshRequest(
        val refresh_token: String,
        val client_id: String,
    )

    /**
     * Every field is nullable because Gson leaves absent keys null. toSession enforces presence.
     */
    private data class RefreshResponse(
        val access_token: String?,
        val refresh_token: String?,
        val expires_in: Long?,
        val token_type: String?,
    )

    private data class LogoutResponse(val status: String?)

    private companion object {
        const val MAX_RESPONSE_BYTES = 8192
        const val MAX_ACCESS_TOKEN_LENGTH = 8192
        const val MAX_ACCESS_TTL_SECONDS = 86_400L
        const val ANDROID_CLIENT_ID = "^orna-android-[0-9a-f]{32}$"
        val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
        val LOOPBACK_HOSTS = setOf("localhost", "127.0.0.1", "::1")

        fun parseApiOrigin(value: String): HttpUrl {
            val url = value.toHttpUrlOrNull() ?: throw IllegalArgumentException("API origin is invalid")
            require(url.username.isEmpty() && url.password.isEmpty()) { "API origin is invalid" }
            require(url.encodedPath == "/" && url.encodedQuery == null && url.encodedFragment == null) {
                "API origin must not include a path or query"
            }
            val secure = url.scheme == "https" || (url.scheme == "http" && url.host in LOOPBACK_HOSTS)
            require(secure) { "API origin must use HTTPS or loopback HTTP" }
            return url
        }
    }
}
