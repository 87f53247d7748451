package land.orna.mobile.playback

/**
 * The auth epoch moved (the token was replaced, cleared or logged out) while a request was under way.
 */
class StaleNativeAuthEpochException : IllegalStateException("Native authentication changed")
