/*
 * Drives the playback service through the module: loading and rejecting sources, player commands,
 * events that reach JS only while it observes, end of stream, player errors, grant renewal and its
 * failures, which controllers may connect, and the token that guards the service's intents. Events
 * are read from module.events through the fixture. Tests that wait on background work use
 * pumpUntil, which idles the main looper and delivers started service intents until the condition
 * holds.
 */
package land.orna.mobile.playback

import android.content.Intent
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.session.MediaSession
import expo.modules.kotlin.exception.CodedException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlaybackServiceTest : ModuleFixture() {
  /**
   * The newest status event's value; this throws if no status event has arrived yet.
   */
  private val lastStatus get() = events.last { it["type"] == "status" }["status"]

  @Test
  fun loadPlaybackLoadsAValidSourceAndRejectsAnInvalidOne() {
    module.startObserving("onPlaybackEvent")
    // Every event from this load carries generation 3, and a loaded source waits ready but paused.
    loadSource(generation = 3L)
    assertEquals(SESSION_ID, player.currentMediaItem?.mediaId)
    assertEquals(Player.STATE_READY, player.playbackState)
    assertEquals(mapOf("generation" to 3L, "type" to "status", "status" to "paused"), events.last())
    val loaded = player.currentMediaItem?.localConfiguration?.uri

    // A record with a stream URL that the API never issued. Loading it must fail and leave the
    // earlier item in place.
    val forged = NativePlaybackSourceRecord().apply {
      sessionId = SESSION_ID
      streamUrl = "http://media.example.net/stream.m3u8"
      expiresAtEpochMs = System.currentTimeMillis() + 60_000
      refreshAfterSeconds = 30
      issuedAtEpochMs = System.currentTimeMillis()
      requestStartedElapsedMs = 0
    }
    // The failed load still reports its own generation, 4, in the error event.
    val rejected = call("loadPlayback", forged, 0L, 4L).exceptionOrNull() as CodedException
    assertEquals("NATIVE_PLAYBACK_COMMAND_FAILED", rejected.code)
    assertEquals(
      mapOf("generation" to 4L, "type" to "error", "errorCode" to "playback_source_rejected", "phase" to "load"),
      events.last(),
    )
    assertEquals(loaded, player.currentMediaItem?.localConfiguration?.uri)
  }

  @Test
  fun commandsChangeThePlayerAndStopReleasesTheController() {
    module.startObserving("onPlaybackEvent")
    loadSource()
    // Loading connects one controller to the session, and stop must release it, which the last
    // line waits for.
    assertEquals(1, session.connectedControllers.size)
    call("playPlayback").getOrThrow()
    assertTrue(player.isPlaying)
    call("seekPlayback", 42_000L).getOrThrow()
    assertEquals(42_000L, player.currentPosition)
    call("setPlaybackMetadata", "Evening Set", null).getOrThrow()
    assertEquals("Evening Set", player.currentMediaItem?.mediaMetadata?.title)
    assertNull(player.currentMediaItem?.mediaMetadata?.artist)
    call("pausePlayback").getOrThrow()
    assertFalse(player.isPlaying)
    assertEquals("paused", lastStatus)
    call("stopPlayback").getOrThrow()
    assertNull(player.currentMediaItem)
    assertEquals("idle", lastStatus)
    device.pumpUntil { session.connectedControllers.isEmpty() }
  }

  @Test
  fun eventsReachJsOnlyWhileItObserves() {
    loadSource()
    assertTrue(events.isEmpty())
    module.startObserving("onPlaybackEvent")
    call("playPlayback").getOrThrow()
    assertEquals("playing", lastStatus)
    // A noisy-audio event pauses playback and reports a pause user intent.
    exoPlayer.becomeNoisy()
    assertTrue(events.contains(mapOf("generation" to 1L, "type" to "user-intent", "intent" to "pause")))
    assertEquals("paused", lastStatus)
    // From here on, playback still changes, but no events are added.
    module.stopObserving("onPlaybackEvent")
    val seen = events.size
    call("playPlayback").getOrThrow()
    assertTrue(player.isPlaying)
    assertEquals(seen, events.size)
  }

  @Test
  fun theEndOfTheStreamReportsProgressEndedAndIdle() {
    loadSource()
    call("seekPlayback", 5_000L).getOrThrow()
    call("playPlayback").getOrThrow()
    // Observing starts only now, so the first two events come from the end of stream: progress at
    // the 5 s seek position with a null duration, then ended. Idle follows after them.
    module.startObserving("onPlaybackEvent")
    exoPlayer.endOfStream()
    assertEquals(
      listOf(
        mapOf("generation" to 1L, "type" to "progress", "positionSeconds" to 5.0, "durationSeconds" to null),
        mapOf("generation" to 1L, "type" to "status", "status" to "ended"),
      ),
      events.take(2),
    )
    assertEquals("idle", lastStatus)
    assertNull(player.currentMediaItem)
    device.pumpUntil { session.connectedControllers.isEmpty() }
  }

  @Test
  fun aPlaybackErrorPausesAndAPlayPreparesTheSourceAgain() {
    loadSource()
    call("playPlayback").getOrThrow()
    module.startObserving("onPlaybackEvent")
    // The error pauses playback and is reported as native_playback_failed. The next play prepares
    // again, which clears playerError.
    exoPlayer.fail(PlaybackException("decoder failed"))
    assertFalse(player.isPlaying)
    assertTrue(events.contains(mapOf("generation" to 1L, "type" to "error", "errorCode" to "native_playback_failed", "phase" to "native_status")))
    call("playPlayback").getOrThrow()
    assertTrue(player.isPlaying)
    assertNull(player.playerError)
  }

  @Test
  fun theGrantIsRenewedWhilePlayingAndRetriedAfterAServerError() {
    // With renewal due after 10 s, idling 10 s fetches a second grant and swaps the stream URL
    // while playback goes on.
    api.grantRefreshAfterSeconds = 10
    loadSource()
    call("playPlayback").getOrThrow()
    val firstUrl = player.currentMediaItem?.localConfiguration?.uri
    idleFor(10)
    device.pumpUntil { api.grantsIssued.get() == 2 && player.currentMediaItem?.localConfiguration?.uri != firstUrl }
    assertTrue(player.isPlaying)

    module.startObserving("onPlaybackEvent")
    // A 500 on the next renewal shows loading and pauses. One more second brings a retry that
    // issues the third grant and resumes playback.
    api.failNext(500)
    idleFor(10)
    device.pumpUntil { events.any { it["type"] == "status" } }
    assertEquals("loading", lastStatus)
    assertFalse(player.isPlaying)
    idleFor(1)
    device.pumpUntil { player.isPlaying }
    assertEquals(3, api.grantsIssued.get())
  }

  @Test
  fun aRenewalThatFailsForGoodStopsPlayback() {
    api.grantRefreshAfterSeconds = 10
    loadSource()
    call("playPlayback").getOrThrow()
    module.startObserving("onPlaybackEvent")
    // A 403 on renewal is terminal: an error event with terminal true, then the item is cleared
    // and playback stops.
    api.failNext(403)
    idleFor(10)
    val terminal = mapOf(
      "generation" to 1L, "type" to "error", "terminal" to true,
      "errorCode" to "native_renewal_failed", "phase" to "operation",
    )
    device.pumpUntil { terminal in events }
    assertNull(player.currentMediaItem)
    assertFalse(player.isPlaying)
  }

  @Test
  fun onlyTrustedControllersOrTheAppConnectAndTheirPlayIsGated() {
    val service = device.service.get()
    // com.example.other is refused with null, while the car controller connects.
    assertNull(service.connectController(MediaSession.ControllerInfo("com.example.other", false)))
    val car = service.connectController(MediaSession.ControllerInfo("com.example.car", true))!!

    // The first grant lasts only 4 s, so the car's play first reports a play intent and stays
    // paused. It starts only after a fresh 300 s grant, the second one issued.
    api.grantLifetimeSeconds = 4
    loadSource()
    api.grantLifetimeSeconds = 300
    module.startObserving("onPlaybackEvent")
    car.play()
    assertEquals(mapOf("generation" to 1L, "type" to "user-intent", "intent" to "play"), events.first())
    assertFalse(player.isPlaying)
    device.pumpUntil { player.isPlaying }
    assertEquals(2, api.grantsIssued.get())
  }

  @Test
  fun theServiceObeysOnlyCommandsCarryingTheRuntimeToken() {
    val service = device.service
    val forged = Intent(device.app, OrnaPlaybackService::class.java).setAction(OrnaPlaybackService.ACTION_PLAY)
    // An intent with no command_auth extra is refused. With nothing loaded, the service stops
    // itself with start id 7.
    service.withIntent(forged).startCommand(0, 7)
    assertEquals(7, shadowOf(service.get()).stopSelfResultId)

    loadSource()
    call("playPlayback").getOrThrow()
    // A 64-character token with the wrong value is refused too. With a source loaded the service
    // keeps running, so stopSelfResultId stays 7 and playback continues.
    service.withIntent(Intent(forged).setAction(OrnaPlaybackService.ACTION_STOP).putExtra("command_auth", "f".repeat(64)))
      .startCommand(0, 8)
    assertEquals(7, shadowOf(service.get()).stopSelfResultId)
    assertTrue(player.isPlaying)
  }
}
