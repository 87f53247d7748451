package land.orna.mobile.playback

import java.util.concurrent.CompletionStage
import java.util.concurrent.Executor

/**
 * Starts playback only after the preflight allows it. Every request supersedes the ones before it,
 * so a preflight that a pause or a newer play overtook neither starts the player nor reports a
 * denial.
 */
internal class RemotePlayGate(
    private val callbackExecutor: Executor,
    private val preflight: () -> CompletionStage<Boolean>,
    private val authorized: () -> Unit,
    private val pause: () -> Unit,
    private val onDenied: () -> Unit,
) {
    private var request = 0L

    fun requestPlay() {
        val expected = ++request
        preflight().whenCompleteAsync({ allowed, error ->
            if (expected != request) return@whenCompleteAsync
            if (error == null && allowed == true) authorized() else onDenied()
        }, callbackExecutor)
    }

    fun requestPause() {
        request += 1
        pause()
    }
}
