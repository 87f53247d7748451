/*
 * Failed authentication response, carrying the HTTP status and the Retry-After inputs.
 */
package land.orna.mobile.playback

class NativeRefreshTransportException internal constructor(
    val status: Int,
    val retryAfter: String? = null,
    val serverDateEpochMs: Long? = null,
) : IllegalStateException("Authentication service request failed")
