/*
 * Checks the auth commands end to end against OrnaApiStandIn. The tests cover the configuration
 * rules, encrypted storage that survives a runtime restart, token rotation on refresh and
 * Retry-After handling. They also cover dropping a refresh whose token was replaced, and a logout
 * that clears the token locally even when revocation fails. Each test starts from the fresh
 * runtime, API and device that ModuleFixture builds.
 */
package land.orna.mobile.playback

import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import land.orna.example.DeviceHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthTest : ModuleFixture() {
  @Test
  fun configureAuthChecksTheClientAndAcceptsOnlyOneConfiguration() {
    // A client id with a suffix that is not hex is refused.
    assertTrue(call("configureAuth", api.origin, "orna-android-NOT-HEX").isFailure)
    // A plain-http origin on a remote host is refused.
    assertTrue(call("configureAuth", "http://api.example.com/", CLIENT_ID).isFailure)
    assertTrue(call("configureAuth", api.origin, CLIENT_ID).isSuccess)
    // Repeating the same configuration succeeds; only a different client id afterwards fails, with
    // ERR_UNEXPECTED.
    assertTrue(call("configureAuth", api.origin, CLIENT_ID).isSuccess)
    val other = "orna-android-" + "f".repeat(32)
    assertEquals("ERR_UNEXPECTED", (call("configureAuth", api.origin, other).exceptionOrNull() as CodedException).code)
  }

  @Test
  fun refreshTokenIsEncryptedAtRestAndOutlivesTheRuntime() {
    val token = api.signIn(CLIENT_ID)
    call("writeRefreshToken", token).getOrThrow()
    assertEquals(token, call("readRefreshToken").getOrThrow())
    // Reads the raw preferences to show that the stored value is not empty and does not contain
    // the token text.
    val stored = device.app.getSharedPreferences("orna_native_auth", 0).all.values.joinToString()
    assertTrue(stored.isNotEmpty())
    assertFalse(stored.contains(token))

    // With the static runtime state cleared, the new module can find the token only by reading the
    // preferences and the keystore key back.
    restartRuntime()
    val restarted = DeviceHost().module
    assertEquals(true, device.settle(restarted.callAsync("hasRefreshToken")).getOrThrow())
    assertEquals(token, device.settle(restarted.callAsync("readRefreshToken")).getOrThrow())
    device.settle(restarted.callAsync("clearRefreshToken")).getOrThrow()
    assertEquals(false, device.settle(restarted.callAsync("hasRefreshToken")).getOrThrow())
    assertTrue(device.app.getSharedPreferences("orna_native_auth", 0).all.isEmpty())
  }

  @Test
  fun promiseBodyWritesTheTokenFromItsArgsAndResolves() {
    val token = api.signIn(CLIENT_ID)
    var settled: Any? = "unsettled"
    // Calls the promise body directly. resolve gets null on success, so settled starts as a
    // non-null marker and must end up null.
    WriteRefreshTokenPromiseBody()(arrayOf(token), object : Promise {
      override fun resolve(value: Any?) { settled = value }
      override fun reject(exception: CodedException) { settled = exception }
    })
    assertNull(settled)
    assertEquals(token, call("readRefreshToken").getOrThrow())
  }

  @Test
  fun refreshSessionStoresTheRotatedToken() {
    val first = signIn()
    val result = call("refreshSession").getOrThrow() as Map<*, *>
    assertEquals(true, result["ok"])
    val session = result["session"] as Map<*, *>
    assertEquals(900L, session["expires_in"])
    assertEquals("bearer", session["token_type"])
    val rotated = call("readRefreshToken").getOrThrow() as String
    assertNotEquals(first, rotated)
    // A refresh rotates the token: the server no longer accepts the old one, and the new one is
    // stored.
    assertFalse(api.isActive(first))
    assertTrue(api.isActive(rotated))
  }

  @Test
  fun refreshSessionReportsARefusedToken() {
    call("configureAuth", api.origin, CLIENT_ID).getOrThrow()
    call("writeRefreshToken", "x".repeat(43)).getOrThrow()
    // A refused token resolves with ok false and the HTTP status, not a rejection.
    assertEquals(mapOf("ok" to false, "status" to 401, "retryAfter" to null), call("refreshSession").getOrThrow())
  }

  @Test
  fun refreshSessionRetriesAfterRetryAfterAndGivesUpBeyondThirtySeconds() {
    signIn()
    // An HTTP-date Retry-After is measured against the server's Date: about 3 s, more than the 1 s fallback.
    api.failNext(503, DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC).plusSeconds(3)))
    api.failNext(429, retryAfter = "1")
    val started = System.nanoTime()
    assertEquals(true, (call("refreshSession").getOrThrow() as Map<*, *>)["ok"])
    // Both waits are spent in turn: about 3 s from the date and 1 s from the 429, so at least 4 s.
    assertTrue(System.nanoTime() - started >= 4_000_000_000L)

    // 120 s is beyond the 30 s limit, so the 503 and its Retry-After come back to the caller
    // without any wait.
    api.failNext(503, retryAfter = "120")
    assertEquals(mapOf("ok" to false, "status" to 503, "retryAfter" to "120"), call("refreshSession").getOrThrow())
  }

  @Test
  fun refreshOwnerWaitsOutRetryAfterWithItsDefaultScheduler() {
    val store = createAndroidRefreshTokenStore(device.app).apply { write(api.signIn(CLIENT_ID)) }
    // No scheduler is passed, so the 2 s Retry-After wait runs on the owner's default scheduler;
    // the executor only starts plain threads.
    val owner = NativeRefreshOwner(store, NativeMobileRefreshTransport(api.origin, CLIENT_ID), Executor { Thread(it).start() })
    api.failNext(429, retryAfter = "2")
    val started = System.nanoTime()
    assertEquals("bearer", owner.refresh().get(10, TimeUnit.SECONDS).tokenType)
    assertTrue(System.nanoTime() - started >= 2_000_000_000L)
  }

  @Test
  fun replacingTheTokenDropsARefreshUnderWay() {
    signIn()
    api.failNext(429, retryAfter = "1")
    // The 429 holds this refresh in its 1 s wait while the token is replaced. The pending call
    // then resolves with status 0, and the replacement token stays stored.
    val pending = module.callAsync("refreshSession")
    val replacement = api.signIn(CLIENT_ID)
    call("writeRefreshToken", replacement).getOrThrow()
    assertEquals(mapOf("ok" to false, "status" to 0, "retryAfter" to null), device.settle(pending).getOrThrow())
    assertEquals(replacement, call("readRefreshToken").getOrThrow())
  }

  @Test
  fun logoutSessionClearsTheTokenAndRevokesIt() {
    val token = signIn()
    assertTrue(call("logoutSession").isSuccess)
    assertEquals(false, call("hasRefreshToken").getOrThrow())
    assertFalse(api.isActive(token))
  }

  @Test
  fun logoutSessionLogsOutLocallyWhenTheServerFails() {
    val token = signIn()
    // Revocation fails with 500. Logout still succeeds and clears the stored token, but the server
    // still accepts the token.
    api.failNext(500)
    assertTrue(call("logoutSession").isSuccess)
    assertNull(call("readRefreshToken").getOrThrow())
    assertTrue(api.isActive(token))
  }
}
