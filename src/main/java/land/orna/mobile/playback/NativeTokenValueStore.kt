/*
 * Read, write and clear for one stored string value.
 */
package land.orna.mobile.playback

internal interface NativeTokenValueStore {
    fun read(): String?
    fun write(value: String)
    fun clear()
}
