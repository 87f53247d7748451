// Stand-in for Media3 (androidx.media3), which no registry here serves: only the members this
// project calls.
package androidx.media3.session

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.media3.common.ForwardingPlayer
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture
import java.util.concurrent.Future

/** Commands a session's player while connected. */
class MediaController internal constructor(
  private val session: MediaSession,
  private val controllerInfo: MediaSession.ControllerInfo,
) : ForwardingPlayer(session.player) {
  val isConnected get() = controllerInfo in session.connectedControllers

  override fun release() = session.disconnect(controllerInfo)

  class Builder(private val context: Context, private val token: SessionToken) {
    private var applicationLooper = Looper.myLooper() ?: Looper.getMainLooper()

    fun setApplicationLooper(looper: Looper) = apply { applicationLooper = looper }

    /** Connects as this app once the token's service runs; fails when its session refuses. */
    fun buildAsync(): ListenableFuture<MediaController> {
      val future = SettableFuture.create<MediaController>()
      MediaSessionService.whenRunning(token.componentName.className, Handler(applicationLooper)) { service ->
        val controller = service.connectController(MediaSession.ControllerInfo(context.packageName, false))
        if (controller != null) future.set(controller) else future.setException(SecurityException("Session refused the controller"))
      }
      return future
    }
  }

  companion object {
    /** Releases the controller once connected, or gives up a connection still under way. */
    fun releaseFuture(controllerFuture: Future<out MediaController>) {
      if (controllerFuture.cancel(false)) return
      runCatching { controllerFuture.get() }.getOrNull()?.release()
    }
  }
}
