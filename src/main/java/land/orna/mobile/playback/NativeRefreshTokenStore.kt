/*
 * Storage for the single refresh token used by NativeRefreshOwner.
 */
package land.orna.mobile.playback

interface NativeRefreshTokenStore {
    fun read(): String?
    fun write(token: String)
    fun clear()
}
