/*
 * Checks what a started module exposes before any command: its name, its constants and two clocks
 * that read SystemClock.elapsedRealtime. It also checks the CLOCK_UNAVAILABLE error from a host
 * with no context.
 */
package land.orna.mobile.playback

import android.os.SystemClock
import expo.modules.kotlin.ModuleHost
import expo.modules.kotlin.exception.CodedException
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModuleStartTest : ModuleFixture() {
  @Test
  fun startedModuleAnswersItsNameConstantsAndClocks() {
    assertEquals("OrnaNativePlayback", module.name)
    assertEquals(mapOf("nativeGrantRenewal" to true, "nativeGrantClockVersion" to 1), module.constants)
    assertEquals(SystemClock.elapsedRealtime().toDouble(), module.call("playbackElapsedMillis"))
    // bootId 1 is the BOOT_COUNT that DeviceHost writes into Settings.Global.
    assertEquals(
      mapOf("bootId" to 1, "elapsedMs" to SystemClock.elapsedRealtime().toDouble()),
      module.call("privateStateClock"),
    )
  }

  @Test
  fun privateStateClockIsUnavailableWithoutAContext() {
    val module = ModuleHost(NativePlaybackModule(), null)
    val error = runCatching { module.call("privateStateClock") }.exceptionOrNull() as CodedException
    assertEquals("CLOCK_UNAVAILABLE", error.code)
  }
}
