package land.orna.mobile.playback

/**
 * A native command that failed with a code that JS may read, such as LOGOUT_FAILED.
 */
class NativeCommandException(
    val code: String,
    message: String,
) : IllegalStateException(message)
