package land.orna.mobile.playback

import java.security.SecureRandom

/**
 * Holds the command token of this process. The playback service obeys only its own actions that
 * carry exactly this token.
 */
internal class InternalPlaybackCommandAuthenticator {
    val token: String = ByteArray(TOKEN_BYTES)
        .also(SecureRandom()::nextBytes)
        .joinToString("") { "%02x".format(it) }

    fun authorizes(action: String?, token: String?): Boolean =
        action in ACTIONS && token == this.token

    // A loaded source keeps the service alive; an idle one stops after a command it refused.
    fun shouldStopServiceAfterUnauthorizedCommand(hasLoadedSource: Boolean): Boolean = !hasLoadedSource

    private companion object {
        const val TOKEN_BYTES = 32
        val ACTIONS = setOf(
            OrnaPlaybackService.ACTION_LOAD,
            OrnaPlaybackService.ACTION_PLAY,
            OrnaPlaybackService.ACTION_PAUSE,
            OrnaPlaybackService.ACTION_STOP,
            OrnaPlaybackService.ACTION_METADATA,
            OrnaPlaybackService.ACTION_SEEK,
        )
    }
}
