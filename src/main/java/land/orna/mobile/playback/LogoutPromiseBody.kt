package land.orna.mobile.playback

import expo.modules.kotlin.Promise
import java.util.concurrent.CompletableFuture
import java.util.function.BiConsumer

public class LogoutPromiseBody() : (Array<Any?>, Promise) -> Unit {
  public override fun invoke(args: Array<Any?>, promise: Promise) {
    val future: CompletableFuture<Boolean> = NativePlaybackRuntime.logoutSession()
    val function: (Boolean?, Throwable?) -> Unit = LogoutResultCallback(promise = promise)
    val adapted: BiConsumer<in Boolean?, in Throwable?> = BiConsumer<Boolean?, Throwable?>(function)
    // The promise settles only inside the completion callback, once the logout future finishes.
    // The args are never read.
    future.whenComplete(adapted)
  }
}
