package land.orna.mobile.playback

/**
 * Session tokens issued by the mobile refresh endpoint.
 */
internal data class NativeMobileSession(
    val accessToken: String,
    val refreshToken: String,
    val expiresIn: Long,
    val tokenType: String,
)
