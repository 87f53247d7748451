package land.orna.example

import android.app.Application
import android.os.Looper
import android.provider.Settings
import expo.modules.kotlin.ModuleHost
import java.util.concurrent.CompletableFuture
import land.orna.device.AndroidKeyStoreStandIn
import land.orna.mobile.playback.NativePlaybackGrantTransport
import land.orna.mobile.playback.NativePlaybackModule
import land.orna.mobile.playback.NativePlaybackSourceRecord
import land.orna.mobile.playback.OrnaPlaybackService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The phone around the module, under Robolectric: the keystore and boot count the device has, one
 * OrnaPlaybackService that the system hands each intent the runtime starts, and the Expo host that
 * creates the module with the application context and runs its OnCreate.
 */
class DeviceHost {
  val app: Application = RuntimeEnvironment.getApplication()
  val service = run {
    AndroidKeyStoreStandIn.install()
    Settings.Global.putInt(app.contentResolver, Settings.Global.BOOT_COUNT, 1)
    Robolectric.buildService(OrnaPlaybackService::class.java).create()
  }
  val module = ModuleHost(NativePlaybackModule(), app).create()
  private var startId = 0

  /** Hands the service each intent started since the last call, as the system does. */
  fun deliverServiceIntents() {
    while (true) {
      val intent = shadowOf(app).nextStartedService ?: return
      service.withIntent(intent).startCommand(0, ++startId)
    }
  }

  /** Runs the main looper and delivers intents until [done] holds. */
  fun pumpUntil(done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 15_000
    while (true) {
      shadowOf(Looper.getMainLooper()).idle()
      deliverServiceIntents()
      if (done()) return
      check(System.currentTimeMillis() < deadline) { "Timed out waiting for the module" }
      Thread.sleep(5)
    }
  }

  fun <T> settle(future: CompletableFuture<T>): Result<T> {
    pumpUntil(future::isDone)
    return runCatching { future.join() }.recoverCatching { throw it.cause ?: it }
  }

  /** Fetches a playback grant as the app does, on the module's clock, and passes it on as a source. */
  fun fetchSource(apiOrigin: String, sessionId: String, accessToken: String): NativePlaybackSourceRecord {
    val clock = { (module.call("playbackElapsedMillis") as Double).toLong() }
    val grant = NativePlaybackGrantTransport(apiOrigin, elapsedMillis = clock).request(sessionId, accessToken)
    return NativePlaybackSourceRecord().apply {
      this.sessionId = grant.sessionId
      streamUrl = grant.streamUrl
      expiresAtEpochMs = grant.expiresAtEpochMs
      refreshAfterSeconds = grant.refreshAfterSeconds
      issuedAtEpochMs = grant.issuedAtEpochMs
      requestStartedElapsedMs = grant.requestStartedElapsedMs
    }
  }
}
