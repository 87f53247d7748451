// Stand-in for Media3 (androidx.media3), which no registry here serves: only the members this
// project calls, and the system's part of binding a controller to a running service.
package androidx.media3.session

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder

abstract class MediaSessionService : Service() {
  abstract fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession?

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

  override fun onCreate() {
    super.onCreate()
    synchronized(running) {
      running[javaClass.name] = this
      waiting.remove(javaClass.name)
    }?.forEach { (handler, connect) -> handler.post { connect(this) } }
  }

  override fun onDestroy() {
    synchronized(running) { running.remove(javaClass.name, this) }
    super.onDestroy()
  }

  /**
   * Connects a controller as binding to this service would: null when it has no session or the
   * session's callback refuses the controller.
   */
  fun connectController(controllerInfo: MediaSession.ControllerInfo): MediaController? {
    val session = onGetSession(controllerInfo) ?: return null
    return if (session.connect(controllerInfo)) MediaController(session, controllerInfo) else null
  }

  internal companion object {
    private val running = HashMap<String, MediaSessionService>()
    private val waiting = HashMap<String, MutableList<Pair<Handler, (MediaSessionService) -> Unit>>>()

    /** Runs [connect] on the handler once the named service is created, as binding creates it. */
    fun whenRunning(className: String, handler: Handler, connect: (MediaSessionService) -> Unit) {
      val service = synchronized(running) {
        running[className] ?: run {
          waiting.getOrPut(className, ::mutableListOf) += handler to connect
          null
        }
      } ?: return
      handler.post { connect(service) }
    }
  }
}
