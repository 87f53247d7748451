package land.orna.mobile.playback

/**
 * A refresh was asked for while no refresh token is stored.
 */
class MissingNativeRefreshTokenException : IllegalStateException("No refresh token is stored")
