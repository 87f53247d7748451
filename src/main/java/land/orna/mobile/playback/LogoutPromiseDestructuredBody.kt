package land.orna.mobile.playback

import expo.modules.kotlin.Promise
import java.util.concurrent.CompletableFuture
import java.util.function.BiConsumer

public class LogoutPromiseDestructuredBody() : (Array<Any?>) -> Any? {
  public override fun invoke(args: Array<Any?>): Any? {
    // Here the promise comes in as the first argument instead of a separate parameter. Anything
    // else in that slot throws ClassCastException.
    val promise: Promise = args[0] as Promise
    val future: CompletableFuture<Boolean> = NativePlaybackRuntime.logoutSession()
    val function: (Boolean?, Throwable?) -> Unit = LogoutResultCallback(promise = promise)
    val adapted: BiConsumer<in Boolean?, in Throwable?> = BiConsumer<Boolean?, Throwable?>(function)
    // Returns the stage from whenComplete. The promise is still settled by the callback.
    return future.whenComplete(adapted)
  }
}
