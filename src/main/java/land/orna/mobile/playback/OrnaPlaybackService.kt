/*
 * Media3 playback service. App commands arrive as authorized intents in onStartCommand and are
 * applied to an ExoPlayer, and each state change is sent out as a map event tagged with the source
 * generation. Controllers reach the player only through PreflightPlayer, whose play path calls
 * preflightPlay to fetch a fresh grant when the current one is close to expiry.
 * NativePlaybackRenewalOwner swaps in renewed grants during playback through applyRenewedGrant.
 * generation, commandEpoch and the session id are saved before asynchronous work and compared
 * afterwards, so results for an older source or command are dropped. callbackExecutor and
 * mainHandler bring asynchronous callbacks back to the main thread.
 */
package land.orna.mobile.playback

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.media3.common.AudioAttributes
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor

/**
 * Returns the first status that matches: not loaded, then player error, then actually playing,
 * then buffering, then an explicit pause, then ready. So a loaded, paused player that is buffering
 * reports "loading", not "paused", and a loaded player in STATE_IDLE that was not paused also
 * falls through to "loading".
 */
internal fun nativePlaybackStatus(
    hasLoaded: Boolean,
    playbackState: Int,
    isPlaying: Boolean,
    wasPaused: Boolean,
    hasPlayerError: Boolean,
): String = when {
    !hasLoaded -> "idle"
    hasPlayerError -> "error"
    isPlaying -> "playing"
    playbackState == Player.STATE_BUFFERING -> "loading"
    wasPaused -> "paused"
    playbackState == Player.STATE_READY -> "ready"
    else -> "loading"
}

class OrnaPlaybackService : MediaSessionService() {
  private lateinit var player: ExoPlayer
  private lateinit var gatedPlayer: PreflightPlayer
  private lateinit var renewalOwner: NativePlaybackRenewalOwner
  private var mediaSession: MediaSession? = null
  private val mainHandler = Handler(Looper.getMainLooper())
  // Runs inline on the main thread, otherwise hops onto it.
  private val callbackExecutor = Executor { runnable ->
    if (Looper.myLooper() === Looper.getMainLooper()) {
      runnable.run()
    } else {
      mainHandler.post(runnable)
    }
  }
  /**
   * Set only by load, which rejects a smaller value, so it never decreases. Every event carries it
   * so listeners can ignore events from an older source.
   */
  private var generation = 0L
  /**
   * Raised on load, pause and stop. preflightPlay compares it after its asynchronous fetch and
   * discards the fetched grant if any of these happened in between.
   */
  private var commandEpoch = 0L
  private var hasLoaded = false
  /**
   * Starts true and becomes false only when a play is authorized or the player actually starts
   * playing.
   */
  private var wasPaused = true
  private var activeGrant: NativePlaybackGrant? = null
  private var activeSessionId: String? = null
  private var title: String? = null
  private var artist: String? = null
  /**
   * Emits progress every 500 ms and reposts itself only while playing, so the loop ends by itself
   * when playback stops or nothing is loaded.
   */
  private val progressTask = object : Runnable {
    override fun run() {
      if (!hasLoaded) return
      if (player.isPlaying) {
        emitProgress()
        mainHandler.postDelayed(this, PROGRESS_INTERVAL_MS)
      }
    }
  }
  private val playerListener = object : Player.Listener {
    override fun onPlaybackStateChanged(playbackState: Int) {
      emitStatus()
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
      if (isPlaying) {
        wasPaused = false
        // The pending run is removed before posting, so two playing transitions cannot start two
        // progress loops.
        mainHandler.removeCallbacks(progressTask)
        mainHandler.post(progressTask)
      } else {
        mainHandler.removeCallbacks(progressTask)
      }
      emitStatus()
    }

    override fun onPlayerError(error: PlaybackException) {
      // The pause goes through the gate, so the next play runs preflight again, and preflightPlay
      // re-prepares when a player error is present.
      gatedPlayer.pauseFromApp()
      emit(
        mapOf(
          "generation" to generation,
          "type" to "error",
          "errorCode" to "native_playback_failed",
          "phase" to "native_status",
        ),
      )
    }

    override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
      // Audio focus loss or headphones unplugging is sent through the gate, so wasPaused,
      // commandEpoch and the renewal owner see it like any other pause. It is reported as a user
      // pause only while a source is loaded.
      if (!playWhenReady && (reason == Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_FOCUS_LOSS || reason == Player.PLAY_WHEN_READY_CHANGE_REASON_AUDIO_BECOMING_NOISY)) {
        gatedPlayer.pauseFromApp()
        if (hasLoaded) {
          emit(
            mapOf(
              "generation" to generation,
              "type" to "user-intent",
              "intent" to "pause",
            ),
          )
        }
      }
    }
  }

  override fun onCreate() {
    super.onCreate()
    player = ExoPlayer.Builder(this)
      .setAudioAttributes(AudioAttributes.DEFAULT, true)
      .setHandleAudioBecomingNoisy(true)
      .build()
    // The scheduler returns a cancel action that removes the posted task. nowMillis uses
    // elapsedRealtime, the same clock preflightPlay compares expiresAtElapsedMs against.
    renewalOwner = NativePlaybackRenewalOwner(
      scheduler = NativePlaybackRenewalScheduler { delayMs, task ->
        mainHandler.postDelayed(task, delayMs)
        return@NativePlaybackRenewalScheduler { mainHandler.removeCallbacks(task) }
      },
      callbackExecutor = callbackExecutor,
      nowMillis = { SystemClock.elapsedRealtime() },
      requestGrant = NativePlaybackRuntime::requestFreshGrant,
      onRenewed = ::applyRenewedGrant,
      onWaiting = {
        if (hasLoaded) {
          // Pauses the raw player rather than the gate, so wasPaused stays false and
          // applyRenewedGrant can still resume once a grant arrives.
          player.pause()
          emit(
            mapOf(
              "generation" to generation,
              "type" to "status",
              "status" to "loading",
            ),
          )
        }
      },
      onFailure = ::failNativeRenewal,
    )
    // onPauseRequested raises commandEpoch, which makes any preflight fetch still running resolve
    // false instead of swapping the source.
    gatedPlayer = PreflightPlayer(
      player = player,
      callbackExecutor = callbackExecutor,
      preflight = ::preflightPlay,
      onDenied = {
        emit(
          mapOf(
            "generation" to generation,
            "type" to "error",
            "errorCode" to "playback_authorization_denied",
            "phase" to "operation",
          ),
        )
      },
      onPauseRequested = {
        commandEpoch += 1
        wasPaused = true
        renewalOwner.pause()
        emitStatus()
      },
      onUserIntent = { intent ->
        if (hasLoaded) {
          emit(
            mapOf(
              "generation" to generation,
              "type" to "user-intent",
              "intent" to intent,
            ),
          )
        }
      },
      onPlayAuthorized = {
        wasPaused = false
        renewalOwner.play()
      },
      onStopRequested = ::stopPlayback,
    )
    player.addListener(playerListener)
    val callback = object : MediaSession.Callback {
      override fun onConnect(
        session: MediaSession,
        controller: MediaSession.ControllerInfo,
      ): MediaSession.ConnectionResult {
        // Only trusted controllers or this app itself may connect.
        if (!controller.isTrusted && controller.packageName != packageName) {
          return MediaSession.ConnectionResult.reject()
        }
        return super.onConnect(session, controller)
      }
    }
    // The session is built on gatedPlayer, so every connected controller's play and pause pass
    // through the preflight gate.
    mediaSession = MediaSession.Builder(this, gatedPlayer).setCallback(callback).build()
  }

  override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? =
    mediaSession

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    if (!NativePlaybackRuntime.authorizesPlaybackCommand(
        intent?.action,
        intent?.getStringExtra(EXTRA_COMMAND_AUTH),
      )
    ) {
      // An unauthorized command is ignored. The service stops only when NativePlaybackRuntime
      // decides so from hasLoaded.
      if (NativePlaybackRuntime.shouldStopPlaybackServiceAfterUnauthorizedCommand(hasLoaded)) {
        stopSelfResult(startId)
      }
      return START_NOT_STICKY
    }
    // A missing extra gives 0, and 0 means no caller is waiting for completion.
    val commandId = intent?.getLongExtra(EXTRA_COMMAND_ID, 0L) ?: 0L
    try {
      when (intent?.action) {
        ACTION_LOAD -> load(intent)
        ACTION_PLAY -> gatedPlayer.playFromApp()
        ACTION_PAUSE -> gatedPlayer.pauseFromApp()
        ACTION_STOP -> stopPlayback()
        ACTION_METADATA -> setMetadata(
          intent.getStringExtra(EXTRA_TITLE),
          intent.getStringExtra(EXTRA_ARTIST),
        )
        ACTION_SEEK -> {
          val position = intent.getLongExtra(EXTRA_POSITION_MS, -1L)
          // A missing position reads as -1 and is ignored, as is any negative value.
          if (position >= 0L) player.seekTo(position)
        }
      }
      if (commandId > 0L) NativePlaybackRuntime.completePlaybackCommand(commandId)
    } catch (error: Exception) {
      // Only a failed load sends an event; the generation is clamped at 0. Other failures are
      // reported through command completion alone.
      if (intent?.action == ACTION_LOAD) {
        emit(
          mapOf(
            "generation" to intent.getLongExtra(EXTRA_GENERATION, 0L).coerceAtLeast(0L),
            "type" to "error",
            "errorCode" to "playback_source_rejected",
            "phase" to "load",
          ),
        )
      }
      if (commandId > 0L) NativePlaybackRuntime.completePlaybackCommand(commandId, error)
    }
    return super.onStartCommand(intent, flags, startId)
  }

  /**
   * The generation and both grant checks run before any state changes, so a rejected load throws
   * to onStartCommand and leaves the current source and grant in place. The same generation may be
   * loaded again.
   */
  private fun load(intent: Intent) {
    val nextGeneration = intent.getLongExtra(EXTRA_GENERATION, -1L)
    val sessionId = intent.getStringExtra(EXTRA_SESSION_ID)
    val url = intent.getStringExtra(EXTRA_STREAM_URL)
    val expiresAt = intent.getLongExtra(EXTRA_EXPIRES_AT, 0L)
    val refreshAfter = intent.getLongExtra(EXTRA_REFRESH_AFTER, 0L)
    val issuedAt = intent.getLongExtra(EXTRA_ISSUED_AT, -1L)
    val requestStartedElapsed = intent.getLongExtra(EXTRA_REQUEST_STARTED, -1L)
    val positionMs = intent.getLongExtra(EXTRA_POSITION_MS, 0L)
    require(
      nextGeneration >= generation &&
        nextGeneration >= 0L &&
        sessionId != null &&
        url != null,
    ) {
      "Playback source is invalid"
    }
    val grant = NativePlaybackRuntime.validatePlaybackGrant(
      sessionId,
      url,
      expiresAt,
      refreshAfter,
      issuedAt,
      requestStartedElapsed,
    )
    // The pause through the gate and the epoch increment run first, so the old source stops and
    // any pending preflight is discarded before the new source is set.
    gatedPlayer.pauseFromApp()
    commandEpoch += 1
    generation = nextGeneration
    activeGrant = grant
    activeSessionId = sessionId
    hasLoaded = true
    wasPaused = true
    renewalOwner.load(grant, generation)
    // Set on the raw ExoPlayer, so PreflightPlayer's pause on source change does not apply here;
    // the gate pause above does that job.
    player.setMediaItem(mediaItem(grant), positionMs)
    player.prepare()
    emitStatus()
  }

  // Resolves true when playback may start, fetching a fresh grant if the current one is about to expire.
  private fun preflightPlay(): CompletableFuture<Boolean> {
    val current = activeGrant ?: return CompletableFuture.completedFuture(false)
    val sessionId = activeSessionId ?: return CompletableFuture.completedFuture(false)
    // Example: with expiry at elapsed 100_000, a play at 94_000 passes at once, since 99_000 <
    // 100_000, but a play at 96_000 fetches a new grant first.
    if (current.expiresAtElapsedMs > SystemClock.elapsedRealtime() + PREFLIGHT_EXPIRY_SKEW_MS) {
      if (player.playerError != null) player.prepare()
      return CompletableFuture.completedFuture(true)
    }
    // Saved so the callback can detect a pause, load or stop, or a change of source, that happened
    // during the fetch.
    val epoch = commandEpoch
    val expectedGeneration = generation
    val result = CompletableFuture<Boolean>()
    NativePlaybackRuntime.requestFreshGrant(sessionId).whenComplete { grant, error ->
      callbackExecutor.execute {
        if (
          error != null ||
          epoch != commandEpoch ||
          expectedGeneration != generation ||
          activeSessionId != sessionId
        ) {
          result.complete(false)
          return@execute
        }
        try {
          val validated = NativePlaybackRuntime.validatePlaybackGrant(
            grant.sessionId,
            grant.streamUrl,
            grant.expiresAtEpochMs,
            grant.refreshAfterSeconds,
            grant.issuedAtEpochMs,
            grant.requestStartedElapsedMs,
          )
          // Read before setMediaItem so the new grant's stream resumes at the same point.
          val position = player.currentPosition.coerceAtLeast(0L)
          activeGrant = validated
          renewalOwner.load(validated, generation)
          player.setMediaItem(mediaItem(validated), position)
          player.prepare()
          result.complete(true)
        } catch (_: Exception) {
          result.complete(false)
        }
      }
    }
    return result
  }

  private fun mediaItem(grant: NativePlaybackGrant): MediaItem =
    MediaItem.Builder()
      .setMediaId(grant.sessionId)
      .setUri(grant.streamUrl)
      .setMediaMetadata(
        MediaMetadata.Builder()
          .setTitle(title)
          .setArtist(artist)
          .build(),
      )
      .build()

  /**
   * Returns false when the grant no longer applies: nothing loaded, the user paused, the
   * generation or session changed, or the track ended. An exception from validation propagates to
   * the renewal owner.
   */
  private fun applyRenewedGrant(
    grant: NativePlaybackGrant,
    expectedGeneration: Long,
  ): Boolean {
    if (!hasLoaded || wasPaused || generation != expectedGeneration ||
      activeSessionId != grant.sessionId
    ) {
      return false
    }
    if (player.playbackState == Player.STATE_ENDED) return false
    val validated = NativePlaybackRuntime.validatePlaybackGrant(
      grant.sessionId,
      grant.streamUrl,
      grant.expiresAtEpochMs,
      grant.refreshAfterSeconds,
      grant.issuedAtEpochMs,
      grant.requestStartedElapsedMs,
    )
    val position = player.currentPosition.coerceAtLeast(0L)
    // The raw player is paused while the source is swapped, and play() resumes it after prepare.
    player.pause()
    // The checks are repeated in case the listener's handlers stopped playback or changed the
    // source while the pause was reported.
    if (!hasLoaded || wasPaused || generation != expectedGeneration) return false
    activeGrant = validated
    player.setMediaItem(mediaItem(validated), position)
    player.prepare()
    player.play()
    return true
  }

  private fun failNativeRenewal(expectedGeneration: Long, error: Throwable) {
    // A failure reported for an older generation or after stop is ignored.
    if (!hasLoaded || generation != expectedGeneration) return
    // Emitted before stopPlayback clears the source, so the last position reported is the real
    // one.
    emitProgress()
    stopPlayback()
    NativePlaybackRuntime.releaseCompletedPlaybackSession(expectedGeneration)
    // A grant error with status 403 is reported as an authorization denial; any other error is a
    // general renewal failure.
    val code =
      if (error is NativePlaybackGrantException && error.status == 403) {
        "playback_authorization_denied"
      } else {
        "native_renewal_failed"
      }
    emit(
      mapOf(
        "generation" to expectedGeneration,
        "type" to "error",
        "terminal" to true,
        "errorCode" to code,
        "phase" to "operation",
      ),
    )
  }

  private fun setMetadata(nextTitle: String?, nextArtist: String?) {
    // A value over 256 characters is dropped, not truncated. The stored values also go into every
    // later mediaItem() build, so they survive grant swaps.
    title = nextTitle?.takeIf { it.length <= MAX_METADATA_LENGTH }
    artist = nextArtist?.takeIf { it.length <= MAX_METADATA_LENGTH }
    val index = player.currentMediaItemIndex
    // With no current item, the metadata is only stored for the next load.
    val item = player.currentMediaItem ?: return
    player.replaceMediaItem(
      index,
      item
        .buildUpon()
        .setMediaMetadata(
          MediaMetadata.Builder()
            .setTitle(title)
            .setArtist(artist)
            .build(),
        )
        .build(),
    )
  }

  /**
   * State is reset before the pause through the gate, so the emitStatus it triggers sees nothing
   * loaded. generation is left unchanged, so the idle event still names the source that was
   * stopped.
   */
  private fun stopPlayback() {
    commandEpoch += 1
    renewalOwner.clear()
    hasLoaded = false
    activeGrant = null
    activeSessionId = null
    title = null
    artist = null
    mainHandler.removeCallbacks(progressTask)
    gatedPlayer.pauseFromApp()
    player.clearMediaItems()
    emit(
      mapOf(
        "generation" to generation,
        "type" to "status",
        "status" to "idle",
      ),
    )
    stopSelf()
  }

  private fun emitStatus() {
    // Reaching the end reports final progress and "ended", then stops the service and releases
    // that generation's session, so nothing further is reported for it.
    if (hasLoaded && player.playbackState == Player.STATE_ENDED) {
      emitProgress()
      emit(mapOf("generation" to generation, "type" to "status", "status" to "ended"))
      val finishedGeneration = generation
      stopPlayback()
      NativePlaybackRuntime.releaseCompletedPlaybackSession(finishedGeneration)
      return
    }
    val status = nativePlaybackStatus(
      hasLoaded = hasLoaded,
      playbackState = player.playbackState,
      isPlaying = player.isPlaying,
      wasPaused = wasPaused,
      hasPlayerError = player.playerError != null,
    )
    emit(
      mapOf(
        "generation" to generation,
        "type" to "status",
        "status" to status,
      ),
    )
  }

  private fun emitProgress() {
    // An unknown duration is negative in Media3 and is sent as null. Positions go out in seconds,
    // so 1_500 ms becomes 1.5.
    val duration = player.duration.takeIf { it >= 0L }
    emit(
      mapOf(
        "generation" to generation,
        "type" to "progress",
        "positionSeconds" to player.currentPosition.coerceAtLeast(0L) / 1_000.0,
        "durationSeconds" to duration?.div(1_000.0),
      ),
    )
  }

  private fun emit(event: Map<String, Any?>) {
    NativePlaybackRuntime.emitPlaybackEvent(event)
  }

  override fun onDestroy() {
    // Scheduled renewal and progress tasks are cancelled before the player is released, so none of
    // them can touch a released player.
    renewalOwner.clear()
    mainHandler.removeCallbacks(progressTask)
    // Commands still waiting on this service are failed, so their callers do not wait forever.
    NativePlaybackRuntime.failPendingPlaybackCommands()
    player.removeListener(playerListener)
    mediaSession?.release()
    mediaSession = null
    player.release()
    super.onDestroy()
  }

  companion object {
    const val ACTION_LOAD = "land.orna.mobile.playback.LOAD"
    const val ACTION_PLAY = "land.orna.mobile.playback.PLAY"
    const val ACTION_PAUSE = "land.orna.mobile.playback.PAUSE"
    const val ACTION_STOP = "land.orna.mobile.playback.STOP"
    const val ACTION_METADATA = "land.orna.mobile.playback.METADATA"
    const val ACTION_SEEK = "land.orna.mobile.playback.SEEK"

    /**
     * Intent extra keys shared with the senders of the command intents.
     */
    const val EXTRA_SESSION_ID = "session_id"
    const val EXTRA_STREAM_URL = "stream_url"
    const val EXTRA_EXPIRES_AT = "expires_at_ms"
    const val EXTRA_REFRESH_AFTER = "refresh_after_seconds"
    const val EXTRA_REQUEST_STARTED = "request_started_elapsed_ms"
    const val EXTRA_ISSUED_AT = "issued_at_ms"
    const val EXTRA_POSITION_MS = "position_ms"
    const val EXTRA_GENERATION = "generation"
    const val EXTRA_COMMAND_ID = "command_id"
    const val EXTRA_COMMAND_AUTH = "command_auth"
    const val EXTRA_TITLE = "title"
    const val EXTRA_ARTIST = "artist"
    private const val MAX_METADATA_LENGTH = 256
    private const val PROGRESS_INTERVAL_MS = 500L
    /**
     * A grant must outlive the current time by more than this for play to skip fetching a fresh
     * grant.
     */
    private const val PREFLIGHT_EXPIRY_SKEW_MS = 5_000L
  }
}
