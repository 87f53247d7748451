/*
 * Walks the module through one app session in order: configure auth, store a refresh token from
 * the API, refresh to get an access token, fetch a playback grant with it, then load, play, seek,
 * set metadata, pause, stop and log out. Each step settles its future by pumping the device,
 * prints the result or the rejection message, then prints only the playback events that arrived
 * since the previous step.
 */
package land.orna.example

import java.util.concurrent.CompletableFuture
import land.orna.api.OrnaApiStandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Calls the module as an app does, against the Orna API stand-in on loopback, and prints each
 * result and each playback event. Run it with the command in the README.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleApp {
  @Test
  fun run() {
    val device = DeviceHost()
    val module = device.module
    // Counts the events already printed, so each step prints only the new ones.
    var shown = 0
    fun step(name: String, call: CompletableFuture<Any?>): Any? {
      val result = device.settle(call)
      println("$name -> ${result.getOrElse { "rejected: ${it.message}" }}")
      module.events.drop(shown).forEach { (event, body) -> println("  $event $body") }
      shown = module.events.size
      return result.getOrNull()
    }

    OrnaApiStandIn().use { api ->
      val clientId = "orna-android-" + "5f0c3a9e".repeat(4)
      // Without observing, module.events stays empty, as PlaybackServiceTest shows.
      module.startObserving("onPlaybackEvent")
      step("configureAuth", module.callAsync("configureAuth", api.origin, clientId))
      step("writeRefreshToken", module.callAsync("writeRefreshToken", api.signIn(clientId)))
      val session = (step("refreshSession", module.callAsync("refreshSession")) as Map<*, *>)["session"] as Map<*, *>
      val source = device.fetchSource(api.origin, "3f2b8c1d-4e5f-4a6b-8c7d-9e0f1a2b3c4d", session["access_token"] as String)
      // The last argument, 1, is the generation that every event from this load carries.
      step("loadPlayback", module.callAsync("loadPlayback", source, 0L, 1L))
      step("playPlayback", module.callAsync("playPlayback"))
      step("seekPlayback", module.callAsync("seekPlayback", 30_000L))
      step("setPlaybackMetadata", module.callAsync("setPlaybackMetadata", "Evening Set", null))
      step("pausePlayback", module.callAsync("pausePlayback"))
      step("stopPlayback", module.callAsync("stopPlayback"))
      step("logoutSession", module.callAsync("logoutSession"))
    }
  }
}
