package land.orna.mobile.playback

import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor

class NativePlaybackAuthorizer(
    private val auth: NativeRefreshOwner,
    private val grants: NativePlaybackGrantRequester,
    private val ioExecutor: Executor,
) {
    // The auth epoch is checked before and after the grant request, so a grant
    // obtained while the session changed is rejected as stale.
    fun requestFreshGrant(sessionId: String): CompletableFuture<NativePlaybackGrant> {
        // Captured before any async work, so a session change during refresh or the grant request
        // makes the result stale.
        val epoch = auth.currentEpoch()
        // Without a refresh token, refresh is skipped and the grant is requested with a null
        // access token.
        if (!auth.hasRefreshToken()) {
            return CompletableFuture.supplyAsync({
                if (!auth.isCurrentEpoch(epoch)) throw StaleNativeAuthEpochException()
                grants.request(sessionId, null).also {
                    if (!auth.isCurrentEpoch(epoch)) throw StaleNativeAuthEpochException()
                }
            }, ioExecutor)
        }
        return auth.refresh().thenApplyAsync({ tokens ->
            if (!auth.isCurrentEpoch(epoch)) throw StaleNativeAuthEpochException()
            grants.request(sessionId, tokens.accessToken).also {
                if (!auth.isCurrentEpoch(epoch)) throw StaleNativeAuthEpochException()
            }
        }, ioExecutor)
    }
}
