// Stand-in for Media3 (androidx.media3), which no registry here serves: only the members this
// project calls.
package androidx.media3.session

import android.content.ComponentName
import android.content.Context
import androidx.media3.common.Player
import java.util.concurrent.CopyOnWriteArrayList

/** Lets controllers that its callback accepts reach its player. */
class MediaSession private constructor(val player: Player, private val callback: Callback) {
  private val controllers = CopyOnWriteArrayList<ControllerInfo>()
  val connectedControllers: List<ControllerInfo> get() = controllers.toList()

  interface Callback {
    fun onConnect(session: MediaSession, controller: ControllerInfo): ConnectionResult = ConnectionResult(true)
  }

  class ConnectionResult internal constructor(internal val isAccepted: Boolean) {
    companion object {
      fun reject() = ConnectionResult(false)
    }
  }

  /** Who asks to connect: the app that controls, and whether the system vouches for it. */
  class ControllerInfo(val packageName: String, val isTrusted: Boolean)

  class Builder(@Suppress("UNUSED_PARAMETER") context: Context, private val player: Player) {
    private var callback: Callback = object : Callback {}

    fun setCallback(callback: Callback) = apply { this.callback = callback }

    fun build() = MediaSession(player, callback)
  }

  internal fun connect(controller: ControllerInfo): Boolean =
    callback.onConnect(this, controller).isAccepted && controllers.add(controller)

  internal fun disconnect(controller: ControllerInfo) {
    controllers.remove(controller)
  }

  fun release() {
    controllers.clear()
  }
}

/** Names the service whose session a controller connects to. */
class SessionToken(@Suppress("UNUSED_PARAMETER") context: Context, internal val componentName: ComponentName)
