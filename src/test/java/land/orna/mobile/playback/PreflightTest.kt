/*
 * Checks that play waits for a fresh grant when the loaded one is near expiry. Setup loads a 4 s
 * grant, then makes later grants last 300 s and starts observing, so each play runs a preflight
 * fetch. A successful fetch swaps the URL and plays, and a 403 reports
 * playback_authorization_denied and stays paused. A pause sent while the fetch is under way wins
 * over its late result.
 */
package land.orna.mobile.playback

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PreflightTest : ModuleFixture() {
  private val denied = mapOf(
    "generation" to 1L, "type" to "error", "errorCode" to "playback_authorization_denied", "phase" to "operation",
  )

  @Before
  fun loadAGrantNearItsExpiry() {
    api.grantLifetimeSeconds = 4
    loadSource()
    api.grantLifetimeSeconds = 300
    module.startObserving("onPlaybackEvent")
  }

  @Test
  fun playFetchesAFreshGrantBeforeThePlayerStarts() {
    val nearExpiry = player.currentMediaItem?.localConfiguration?.uri
    call("playPlayback").getOrThrow()
    device.pumpUntil { player.isPlaying }
    assertEquals(2, api.grantsIssued.get())
    assertNotEquals(nearExpiry, player.currentMediaItem?.localConfiguration?.uri)
  }

  @Test
  fun aDeniedPreflightReportsItAndLeavesThePlayerPaused() {
    api.failNext(403)
    call("playPlayback").getOrThrow()
    device.pumpUntil { denied in events }
    assertFalse(player.isPlaying)
    assertEquals(1, api.grantsIssued.get())
  }

  @Test
  fun aPauseWhileThePreflightIsPendingKeepsThePlayerPaused() {
    val play = module.callAsync("playPlayback")
    // Delivers the play intent so its preflight starts before the pause is sent.
    device.deliverServiceIntents()
    call("pausePlayback").getOrThrow()
    device.settle(play).getOrThrow()
    // Once the auth threads are done, the preflight's late result waits on the main looper.
    device.pumpUntil { api.grantsIssued.get() == 2 && Thread.getAllStackTraces().keys.none { it.name == "orna-native-auth" } }
    // One more pump runs the late preflight callback, which must neither start the player nor
    // report a denial.
    device.pumpUntil { true }
    assertFalse(player.isPlaying)
    assertFalse(denied in events)
    assertTrue(events.any { it["status"] == "paused" })
  }
}
