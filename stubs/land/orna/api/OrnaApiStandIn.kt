// Stand-in for the Orna API, the sign-in and grant service, which can't be had here: a plain HTTP
// server on loopback for the three endpoints the module calls. Every token and grant is made
// fresh from what it is sent; none is canned.
package land.orna.api

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.HttpUrl

class OrnaApiStandIn : AutoCloseable {
  private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
  private val random = SecureRandom()
  private val gson = Gson()
  private val refreshTokens = ConcurrentHashMap<String, String>()
  private val accessTokens = ConcurrentHashMap.newKeySet<String>()
  private val failures = ConcurrentLinkedQueue<Failure>()

  /** How long each new grant lasts, and after how long the client should renew it. */
  @Volatile var grantLifetimeSeconds = 300L

  @Volatile var grantRefreshAfterSeconds = 240L
  val grantsIssued = AtomicInteger()

  /** Where the API answers, for configureAuth. */
  val origin: String

  init {
    server.createContext("/api/v1/", ::handle)
    server.start()
    origin = HttpUrl.Builder().scheme("http").host(server.address.hostString).port(server.address.port).build().toString()
  }

  /** The app's sign-in, which is not the module's: a first refresh token for this client. */
  fun signIn(clientId: String): String = newToken().also { refreshTokens[it] = clientId }

  fun isActive(refreshToken: String) = refreshTokens.containsKey(refreshToken)

  /**
   * Makes the next answer fail with this status, and this Retry-After if given. Its Date is the
   * server's own clock, which the JDK server always writes.
   */
  fun failNext(status: Int, retryAfter: String? = null) {
    failures += Failure(status, retryAfter)
  }

  override fun close() = server.stop(0)

  private fun handle(exchange: HttpExchange) = exchange.use {
    val failure = failures.poll()
    val path = exchange.requestURI.path
    val grantSession = GRANTS.matchEntire(path)?.groupValues?.get(1)
    when {
      failure != null -> {
        failure.retryAfter?.let { exchange.responseHeaders.set("Retry-After", it) }
        respond(exchange, failure.status, mapOf("error" to "unavailable"))
      }
      exchange.requestMethod != "POST" -> respond(exchange, 405, mapOf("error" to "method_not_allowed"))
      path == "/api/v1/auth/mobile/refresh" -> refresh(exchange, read(exchange))
      path == "/api/v1/auth/mobile/logout" -> {
        refreshTokens.remove(read(exchange).refresh_token ?: "")
        respond(exchange, 200, mapOf("status" to "logged_out"))
      }
      grantSession != null -> grant(exchange, grantSession)
      else -> respond(exchange, 404, mapOf("error" to "not_found"))
    }
  }

  private fun refresh(exchange: HttpExchange, request: TokenRequest) {
    val clientId = request.client_id
    if (request.refresh_token == null || clientId == null || !refreshTokens.remove(request.refresh_token, clientId)) {
      return respond(exchange, 401, mapOf("error" to "invalid_grant"))
    }
    val accessToken = newToken().also(accessTokens::add)
    respond(
      exchange,
      200,
      mapOf(
        "access_token" to accessToken,
        "refresh_token" to signIn(clientId),
        "expires_in" to ACCESS_TOKEN_SECONDS,
        "token_type" to "Bearer",
      ),
    )
  }

  private fun grant(exchange: HttpExchange, sessionId: String) {
    val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
    if (bearer == null || bearer !in accessTokens) return respond(exchange, 401, mapOf("error" to "unauthorized"))
    val issuedAt = Instant.now().truncatedTo(ChronoUnit.MILLIS)
    grantsIssued.incrementAndGet()
    respond(
      exchange,
      200,
      mapOf(
        "session_id" to sessionId,
        "status" to "ready",
        "stream_url" to "/api/v1/sessions/$sessionId/stream?grant=${newToken()}",
        "expires_at" to issuedAt.plusSeconds(grantLifetimeSeconds).toString(),
        "issued_at" to issuedAt.toString(),
        "refresh_after_seconds" to grantRefreshAfterSeconds,
      ),
    )
  }

  private fun read(exchange: HttpExchange): TokenRequest =
    gson.fromJson(exchange.requestBody.readBytes().decodeToString(), TokenRequest::class.java) ?: TokenRequest(null, null)

  private fun respond(exchange: HttpExchange, status: Int, body: Map<String, Any?>) {
    val bytes = gson.toJson(body).toByteArray()
    exchange.responseHeaders.set("Content-Type", "application/json")
    exchange.sendResponseHeaders(status, bytes.size.toLong())
    exchange.responseBody.write(bytes)
  }

  private fun newToken(): String =
    Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))

  private class Failure(val status: Int, val retryAfter: String?)

  @Suppress("PropertyName")
  private class TokenRequest(val refresh_token: String?, val client_id: String?)

  private companion object {
    val GRANTS = Regex("/api/v1/sessions/([^/]+)/playback-grants")
    const val ACCESS_TOKEN_SECONDS = 900
  }
}
