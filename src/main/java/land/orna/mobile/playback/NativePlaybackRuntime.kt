/*
 * Holds process-wide native auth and playback state and routes calls to it. initialize must run
 * first so a token store exists. configureAuth then builds the refresh owner, grant transport and
 * authorizer; until then, refresh, logout and grant requests return failed futures. Playback
 * commands go to OrnaPlaybackService as intents carrying an id and an auth token, and each
 * returned future settles when completePlaybackCommand or failPendingPlaybackCommands is called
 * for that id. Load commands first bind a shared MediaController, and stop or completed-session
 * calls release it on the main thread once playbackBinding allows that generation to go.
 */
package land.orna.mobile.playback

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

object NativePlaybackRuntime {
  /**
   * Guards the mutable fields and playbackBinding; values are read under it and then used outside
   * it.
   */
  private val lock = Any()
  private val commandIds = AtomicLong()
  /**
   * Futures for commands sent but not yet acknowledged, keyed by the id placed in each intent.
   */
  private val pendingCommands = ConcurrentHashMap<Long, CompletableFuture<Unit>>()
  private val commandAuthenticator = InternalPlaybackCommandAuthenticator()
  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * Runs tasks on the main thread, where controller listeners and releases happen.
   */
  private val mainExecutor = Executor { command -> mainHandler.post(command) }
  private var applicationContext: Context? = null
  private var tokenStore: EncryptedNativeRefreshTokenStore? = null
  private var refreshOwner: NativeRefreshOwner? = null
  private var authorizer: NativePlaybackAuthorizer? = null
  private var grantTransport: NativePlaybackGrantTransport? = null
  private var configuredOrigin: String? = null
  private var configuredClientId: String? = null
  private var playbackControllerFuture: ListenableFuture<MediaController>? = null
  private var playbackEventSink: ((Map<String, Any?>) -> Unit)? = null
  /**
   * Starts a new daemon thread for each task, so no task waits behind another.
   */
  private val ioExecutor = Executor { command ->
    Thread(command, "orna-native-auth")
      .apply { isDaemon = true }
      .start()
  }
  private val playbackBinding = PlaybackBindingState()

  fun initialize(context: Context) {
    synchronized(lock) {
      applicationContext = context.applicationContext
      // The store is created once; later calls only replace the context.
      if (tokenStore == null) {
        tokenStore = createAndroidRefreshTokenStore(context.applicationContext)
      }
    }
  }

  fun configureAuth(apiOrigin: String, clientId: String) {
    // Built before taking the lock, so a repeated matching call creates and then drops one unused
    // transport.
    val transport = NativeMobileRefreshTransport(apiOrigin, clientId)
    synchronized(lock) {
      // A second configuration is only accepted when it matches the first one.
      if (refreshOwner != null) {
        if (configuredOrigin != apiOrigin || configuredClientId != clientId) {
          throw IllegalStateException("Native authentication is already configured")
        }
        return
      }
      val store = requiredStore()
      configuredOrigin = apiOrigin
      configuredClientId = clientId
      val owner = NativeRefreshOwner(
        tokenStore = store,
        transport = transport,
        ioExecutor = ioExecutor,
        logoutTransport = transport::logout,
        retryScheduler = NativeRetryScheduler { delayMs, task ->
          CompletableFuture.delayedExecutor(
            delayMs,
            TimeUnit.MILLISECONDS,
            ioExecutor,
          ).execute(task)
        },
      )
      val newGrantTransport =
        NativePlaybackGrantTransport(apiOrigin, elapsedMillis = SystemClock::elapsedRealtime)
      refreshOwner = owner
      grantTransport = newGrantTransport
      authorizer = NativePlaybackAuthorizer(owner, newGrantTransport, ioExecutor)
    }
  }

  fun readRefreshToken(): String? = requiredStore().read()

  fun writeRefreshToken(token: String) {
    // Once auth is configured, writes go through the owner instead of straight to the store.
    val owner = synchronized(lock) { refreshOwner }
    if (owner != null) {
      owner.replaceRefreshToken(token)
      return
    }
    requiredStore().write(token)
  }

  fun clearRefreshToken() {
    val owner = synchronized(lock) { refreshOwner }
    if (owner != null) {
      owner.clear()
      return
    }
    requiredStore().clear()
  }

  fun hasRefreshToken(): Boolean = readRefreshToken() != null

  /**
   * Returns a failed future rather than throwing when configureAuth has not run.
   */
  internal fun refreshSession() =
    synchronized(lock) { refreshOwner }?.refresh() ?: failedFuture(
      IllegalStateException("Native authentication is not configured"),
    )

  fun logoutSession() =
    synchronized(lock) { refreshOwner }?.logout() ?: failedFuture(
      IllegalStateException("Native authentication is not configured"),
    )

  fun requestFreshGrant(sessionId: String) =
    synchronized(lock) { authorizer }?.requestFreshGrant(sessionId) ?: failedFuture(
      IllegalStateException("Native authentication is not configured"),
    )

  /**
   * Unlike the future-returning calls, this throws synchronously when auth is not configured.
   */
  fun validatePlaybackGrant(
    sessionId: String,
    streamUrl: String,
    expiresAtEpochMs: Long,
    refreshAfterSeconds: Long,
    issuedAtEpochMs: Long,
    requestStartedElapsedMs: Long,
  ): NativePlaybackGrant =
    synchronized(lock) { grantTransport }?.validate(
      sessionId = sessionId,
      streamUrl = streamUrl,
      expiresAtEpochMs = expiresAtEpochMs,
      refreshAfterSeconds = refreshAfterSeconds,
      issuedAtEpochMs = issuedAtEpochMs,
      requestStartedElapsedMs = requestStartedElapsedMs,
    ) ?: throw IllegalStateException("Native playback is not configured")

  fun setPlaybackEventSink(sink: ((Map<String, Any?>) -> Unit)?) {
    synchronized(lock) { playbackEventSink = sink }
  }

  fun emitPlaybackEvent(event: Map<String, Any?>) {
    // The sink runs outside the lock, so a slow sink does not block other callers.
    synchronized(lock) { playbackEventSink }?.invoke(event)
  }

  fun dispatchPlaybackCommand(
    action: String,
    configureIntent: Intent.() -> Unit = {},
  ): CompletableFuture<Unit> {
    val context = synchronized(lock) { applicationContext }
      ?: return failedFuture(IllegalStateException("Android application context is unavailable"))
    // The future is registered before the service starts, so an early completion still finds it.
    val commandId = commandIds.incrementAndGet()
    val future = CompletableFuture<Unit>()
    pendingCommands[commandId] = future
    val intent = Intent(context, OrnaPlaybackService::class.java)
      .setAction(action)
      .putExtra(OrnaPlaybackService.EXTRA_COMMAND_ID, commandId)
      .putExtra(OrnaPlaybackService.EXTRA_COMMAND_AUTH, commandAuthenticator.token)
      .apply(configureIntent)
    // Loading a source keeps a media controller bound for that source generation.
    val controllerBinding = when (action) {
      OrnaPlaybackService.ACTION_LOAD -> synchronized(lock) {
        // A missing generation extra is retained as -1; the controller is bound under the same
        // lock as the retain.
        playbackBinding.retain(intent.getLongExtra(OrnaPlaybackService.EXTRA_GENERATION, -1L)) to
          ensurePlaybackControllerBound(context)
      }
      else -> null
    }
    // Stop asks playbackBinding which generation to release; the controller is released only if
    // the command succeeds.
    val releaseGeneration = if (action == OrnaPlaybackService.ACTION_STOP) {
      synchronized(lock) { playbackBinding.stop() }
    } else {
      null
    }
    future.whenComplete { _, error ->
      if (error == null && releaseGeneration != null) {
        releasePlaybackControllerIfUnused(releaseGeneration)
      }
    }
    // A failure to start the service completes this command exceptionally instead of throwing.
    fun startService() = try {
      context.startService(intent)
    } catch (error: Exception) {
      completePlaybackCommand(commandId, error)
    }
    if (controllerBinding != null) {
      val (loadGeneration, controllerFuture) = controllerBinding
      controllerFuture.addListener(
        {
          // Only start the service if this load still owns the current controller.
          val stillCurrent = synchronized(lock) {
            // Identity check: a controller rebuilt after a failed bind makes this load stale.
            playbackBinding.isCurrent(loadGeneration) &&
              playbackControllerFuture === controllerFuture
          }
          if (!stillCurrent) {
            completePlaybackCommand(
              commandId,
              IllegalStateException("Playback source was superseded"),
            )
            return@addListener
          }
          try {
            // get rethrows a bind failure, which fails the command and lets this generation's
            // controller be released.
            controllerFuture.get()
            startService()
          } catch (error: Exception) {
            completePlaybackCommand(commandId, error)
            releasePlaybackControllerIfUnused(loadGeneration)
          }
        },
        mainExecutor,
      )
    } else {
      startService()
    }
    return future
  }

  /**
   * Callers must hold lock; an in-flight or already bound controller future is reused.
   */
  private fun ensurePlaybackControllerBound(
    context: Context,
  ): ListenableFuture<MediaController> {
    playbackControllerFuture?.let { return it }
    val token = SessionToken(
      context,
      ComponentName(context, OrnaPlaybackService::class.java),
    )
    val future = MediaController.Builder(context, token)
      .setApplicationLooper(Looper.getMainLooper())
      .buildAsync()
    playbackControllerFuture = future
    // A failed bind clears the cached future so the next load retries, unless a newer future has
    // already replaced it.
    future.addListener(
      {
        try {
          future.get()
        } catch (_: Exception) {
          synchronized(lock) {
            if (playbackControllerFuture === future) {
              playbackControllerFuture = null
            }
          }
        }
      },
      mainExecutor,
    )
    return future
  }

  private fun releasePlaybackControllerIfUnused(expectedGeneration: Long) {
    // Re-posts itself to the main thread, since releases happen only there.
    if (Looper.myLooper() != Looper.getMainLooper()) {
      mainExecutor.execute { releasePlaybackControllerIfUnused(expectedGeneration) }
      return
    }
    val future = synchronized(lock) {
      if (!playbackBinding.canRelease(expectedGeneration)) {
        // Returns from the whole function, leaving the controller bound.
        return
      }
      // Takes and clears the future in one step, so only one caller releases it.
      playbackControllerFuture.also { playbackControllerFuture = null }
    } ?: return
    MediaController.releaseFuture(future)
  }

  fun releaseCompletedPlaybackSession(sourceGeneration: Long) {
    // A generation returned by end triggers a release attempt; null means there is nothing to
    // release.
    synchronized(lock) { playbackBinding.end(sourceGeneration) }?.let { generation ->
      mainExecutor.execute { releasePlaybackControllerIfUnused(generation) }
    }
  }

  fun authorizesPlaybackCommand(action: String?, token: String?): Boolean =
    commandAuthenticator.authorizes(action, token)

  fun shouldStopPlaybackServiceAfterUnauthorizedCommand(hasLoadedSource: Boolean): Boolean =
    commandAuthenticator.shouldStopServiceAfterUnauthorizedCommand(hasLoadedSource)

  fun completePlaybackCommand(commandId: Long, error: Throwable? = null) {
    // Removal makes completion one-shot; unknown or already completed ids are ignored.
    val future = pendingCommands.remove(commandId) ?: return
    if (error == null) {
      future.complete(Unit)
    } else {
      future.completeExceptionally(error)
    }
  }

  fun failPendingPlaybackCommands() {
    // Keys are copied first because each completion removes its entry.
    pendingCommands.keys.toList().forEach { commandId ->
      completePlaybackCommand(
        commandId,
        IllegalStateException("Native playback service stopped"),
      )
    }
  }

  private fun requiredStore(): EncryptedNativeRefreshTokenStore =
    synchronized(lock) { tokenStore }
      ?: throw IllegalStateException("Native token store is unavailable")

  private fun <T> failedFuture(error: Throwable): CompletableFuture<T> =
    CompletableFuture<T>().apply {
      completeExceptionally(error)
    }
}
