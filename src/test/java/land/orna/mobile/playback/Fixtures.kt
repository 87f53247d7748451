/*
 * Shared setup for the module tests. Before each test it resets the runtime's static state and
 * starts a fresh OrnaApiStandIn and DeviceHost, and after each test it shuts both down. The
 * helpers call module functions through the device's pump, sign in, and load a source as the app
 * does. Others reach the service's session, its player and the simulated player under it.
 */
package land.orna.mobile.playback

import android.os.Looper
import androidx.media3.exoplayer.SimulatedExoPlayer
import androidx.media3.session.MediaSession
import java.lang.reflect.Modifier
import java.time.Duration
import land.orna.api.OrnaApiStandIn
import land.orna.example.DeviceHost
import org.junit.After
import org.junit.Before
import org.robolectric.Shadows.shadowOf

const val CLIENT_ID = "orna-android-0123456789abcdef0123456789abcdef"
const val SESSION_ID = "3f2b8c1d-4e5f-4a6b-8c7d-9e0f1a2b3c4d"

/** Each test is a fresh app process: the runtime holds nothing from the test before. */
fun restartRuntime() {
  // Sets every static field that is not final to null by reflection; final fields keep their
  // values.
  NativePlaybackRuntime::class.java.declaredFields
    .filter { Modifier.isStatic(it.modifiers) && !Modifier.isFinal(it.modifiers) }
    .forEach { it.isAccessible = true; it.set(null, null) }
}

abstract class ModuleFixture {
  lateinit var api: OrnaApiStandIn
  lateinit var device: DeviceHost
  val module get() = device.module
  /**
   * The !! makes this getter throw if any event has a null body.
   */
  val events get() = module.events.map { it.second!! }

  @Before
  fun startApp() {
    restartRuntime()
    api = OrnaApiStandIn()
    device = DeviceHost()
  }

  @After
  fun stopApp() {
    device.service.destroy()
    api.close()
  }

  fun call(name: String, vararg args: Any?) = device.settle(module.callAsync(name, *args))

  fun signIn(): String = api.signIn(CLIENT_ID).also {
    call("configureAuth", api.origin, CLIENT_ID).getOrThrow()
    call("writeRefreshToken", it).getOrThrow()
  }

  /** Signs in, then loads a grant for SESSION_ID as the app does. */
  fun loadSource(generation: Long = 1L) {
    signIn()
    val session = (call("refreshSession").getOrThrow() as Map<*, *>)["session"] as Map<*, *>
    val source = device.fetchSource(api.origin, SESSION_ID, session["access_token"] as String)
    call("loadPlayback", source, 0L, generation).getOrThrow()
  }

  val session get() = device.service.get().onGetSession(MediaSession.ControllerInfo("", false))!!
  val player get() = session.player as PreflightPlayer
  /**
   * These casts throw unless the session's player is a PreflightPlayer that wraps a
   * SimulatedExoPlayer.
   */
  val exoPlayer get() = player.wrappedPlayer as SimulatedExoPlayer

  fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
}
