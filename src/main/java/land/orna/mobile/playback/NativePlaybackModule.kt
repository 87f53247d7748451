/*
 * Bridges a JavaScript layer to native playback and session handling by registering functions,
 * constants and one event stream on an Expo module. Auth calls and playback commands are handed to
 * NativePlaybackRuntime, and the futures it returns are turned into promise resolutions or coded
 * rejections. Playback commands share dispatchPlayback, which pairs an action string with a lambda
 * that fills in that action's intent extras. Events are forwarded only between the start and stop
 * of observation, and OnCreate hands the runtime the application context.
 */
package land.orna.mobile.playback

import android.content.Intent
import android.os.SystemClock
import android.provider.Settings
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class NativePlaybackModule : Module() {
  override fun definition() =
    ModuleDefinition {
      Name("OrnaNativePlayback")

      Constants(
        "nativeGrantRenewal" to true,
        "nativeGrantClockVersion" to 1,
      )

      Function("playbackElapsedMillis") {
        elapsedMillis()
      }

      // Returns the boot count with elapsedRealtime so a caller can tell a reboot apart from time
      // passing, since elapsedRealtime restarts at each boot. getInt without a default throws when
      // the setting is absent, and a missing React context raises CLOCK_UNAVAILABLE.
      Function("privateStateClock") {
        val context = appContext.reactContext
          ?: throw CodedException("CLOCK_UNAVAILABLE", "Private clock unavailable", null)
        mapOf(
          "bootId" to Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT),
          "elapsedMs" to SystemClock.elapsedRealtime().toDouble(),
        )
      }

      Events("onPlaybackEvent")

      AsyncFunction("configureAuth") { apiBaseUrl: String, clientId: String ->
        NativePlaybackRuntime.configureAuth(apiBaseUrl, clientId)
      }

      AsyncFunction("readRefreshToken") {
        NativePlaybackRuntime.readRefreshToken()
      }

      AsyncFunction("writeRefreshToken") { token: String ->
        NativePlaybackRuntime.writeRefreshToken(token)
      }

      AsyncFunction("clearRefreshToken") {
        NativePlaybackRuntime.clearRefreshToken()
      }

      AsyncFunction("hasRefreshToken") {
        NativePlaybackRuntime.hasRefreshToken()
      }

      // The session may be null; the result and any error both go to refreshCompleted, which
      // settles the promise.
      AsyncFunction("refreshSession") { promise: Promise ->
        NativePlaybackRuntime.refreshSession().whenComplete { result, error ->
          result.refreshCompleted(promise, error)
        }
      }

      AsyncFunction("logoutSession") { promise: Promise ->
        NativePlaybackRuntime.logoutSession().whenComplete { _, error ->
          if (error == null) {
            promise.resolve(null)
            return@whenComplete
          }
          // The failure is matched on its innermost cause, because the error can arrive wrapped.
          // Only LOGOUT_FAILED is kept as its own code; every other failure becomes
          // NATIVE_AUTH_REQUEST_FAILED, and neither rejection carries the underlying message.
          val root = rootCause(error)
          if (root is NativeCommandException && root.code == "LOGOUT_FAILED") {
            promise.reject(
              CodedException("LOGOUT_FAILED", "Server logout could not be confirmed", null)
            )
          } else {
            promise.reject(
              CodedException("NATIVE_AUTH_REQUEST_FAILED", "Native auth request could not be completed", null)
            )
          }
        }
      }

      // Position and generation travel with the source in the load intent's extras.
      AsyncFunction("loadPlayback") { source: NativePlaybackSourceRecord, positionMs: Long, generation: Long, promise: Promise ->
        dispatchPlayback(OrnaPlaybackService.ACTION_LOAD, promise) {
          loadExtras(this, source, positionMs, generation)
        }
      }

      AsyncFunction("playPlayback") { promise: Promise ->
        dispatchPlayback(OrnaPlaybackService.ACTION_PLAY, promise)
      }

      AsyncFunction("pausePlayback") { promise: Promise ->
        dispatchPlayback(OrnaPlaybackService.ACTION_PAUSE, promise)
      }

      AsyncFunction("stopPlayback") { promise: Promise ->
        dispatchPlayback(OrnaPlaybackService.ACTION_STOP, promise)
      }

      AsyncFunction("seekPlayback") { toMs: Long, promise: Promise ->
        dispatchPlayback(OrnaPlaybackService.ACTION_SEEK, promise) {
          seekExtras(this, toMs)
        }
      }

      AsyncFunction("setPlaybackMetadata") { title: String?, artworkUrl: String?, promise: Promise ->
        dispatchPlayback(OrnaPlaybackService.ACTION_METADATA, promise) {
          metadataExtras(this, title, artworkUrl)
        }
      }

      OnStartObserving("onPlaybackEvent") {
        // The sink forwards runtime events only while JavaScript is listening; clearing it on stop
        // keeps events from being sent with no observer.
        NativePlaybackRuntime.setPlaybackEventSink { event ->
          sendEvent("onPlaybackEvent", event)
        }
      }

      OnStopObserving("onPlaybackEvent") {
        NativePlaybackRuntime.setPlaybackEventSink(null)
      }

      // Both lookups throw instead of initializing the runtime without a context.
      OnCreate {
        val context = appContext.reactContext
          ?: throw IllegalStateException("Android application context is unavailable")
        val application = context.applicationContext
          ?: throw IllegalStateException("Android application context is unavailable")
        NativePlaybackRuntime.initialize(application)
      }
    }

  // Follows the cause chain down to the innermost throwable.
  internal fun rootCause(error: Throwable?): Throwable? {
    var root = error
    // A null input returns null; otherwise the last throwable whose cause is null is returned.
    while (root?.cause != null) {
      root = root.cause
    }
    return root
  }

  private fun elapsedMillis() = NativePlaybackElapsedRealtimeFunction()(emptyArray())

  private fun loadExtras(intent: Intent, source: NativePlaybackSourceRecord, positionMs: Long, generation: Long) =
    PlaybackSourceExtras(source, positionMs, generation)(intent)

  private fun seekExtras(intent: Intent, positionMs: Long) = PlaybackPositionExtras(positionMs)(intent)

  private fun metadataExtras(intent: Intent, title: String?, artworkUrl: String?) =
    PlaybackTitleExtras(title, artworkUrl)(intent)

  private fun NativeMobileSession?.refreshCompleted(promise: Promise, error: Throwable?) =
    SessionResultCallback(promise, this@NativePlaybackModule)(this, error)

  /**
   * The extras default to a no-op for actions that carry no payload. Any failure rejects with the
   * single NATIVE_PLAYBACK_COMMAND_FAILED code, and the original error is not passed on.
   */
  private fun dispatchPlayback(
    action: String,
    promise: Promise,
    extras: Intent.() -> Unit = {},
  ) {
    NativePlaybackRuntime.dispatchPlaybackCommand(action, extras).whenComplete { _, error ->
      if (error == null) {
        promise.resolve(null)
      } else {
        promise.reject(
          CodedException("NATIVE_PLAYBACK_COMMAND_FAILED", "Native playback command could not be completed", null)
        )
      }
    }
  }

}
