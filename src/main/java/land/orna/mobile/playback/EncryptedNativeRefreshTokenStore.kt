/*
 * Stores the refresh token encrypted. createAndroidRefreshTokenStore binds
 * EncryptedNativeRefreshTokenStore to the private preferences file orna_native_auth. write
 * encrypts with AES-GCM under a keystore key and saves Base64 of the IV plus the ciphertext, and
 * read reverses these steps. The key is created on first use under a fixed alias and reused
 * afterwards, so a token written before a restart still decrypts.
 */
package land.orna.mobile.playback

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * The refresh token in the app's private preferences, a file that the module's backup and
 * data-extraction rules keep on the device.
 */
internal fun createAndroidRefreshTokenStore(context: Context): EncryptedNativeRefreshTokenStore =
    EncryptedNativeRefreshTokenStore(
        SharedPreferencesTokenValueStore(
            context.getSharedPreferences("orna_native_auth", Context.MODE_PRIVATE),
        ),
    )

/**
 * Seals the token with AES-GCM under a key that the Android keystore holds, so the stored value
 * is the random IV followed by the ciphertext, never the token itself.
 */
internal class EncryptedNativeRefreshTokenStore(
    private val values: NativeTokenValueStore,
) : NativeRefreshTokenStore {
    override fun read(): String? {
        // Nothing stored returns null before the keystore is touched; NO_WRAP matches the encoding
        // that write uses.
        val sealed = Base64.decode(values.read() ?: return null, Base64.NO_WRAP)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // The first 12 bytes are the IV that write put in front, and the 128-bit tag length must
        // match encryption. A changed value or a different key makes doFinal throw instead of
        // returning text.
        cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(TAG_BITS, sealed, 0, IV_BYTES))
        return String(cipher.doFinal(sealed, IV_BYTES, sealed.size - IV_BYTES), Charsets.UTF_8)
    }

    override fun write(token: String) {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key())
        // The cipher picks a fresh random IV on init and it is kept in front of the ciphertext.
        // Example: a 20-byte token gives 12 + 20 + 16 tag bytes = 48 bytes before Base64.
        val sealed = cipher.iv + cipher.doFinal(token.toByteArray(Charsets.UTF_8))
        values.write(Base64.encodeToString(sealed, Base64.NO_WRAP))
    }

    override fun clear() = values.clear()

    // Returns the key under the alias if there is one and generates a key only when none exists; a
    // new key on every call would leave earlier tokens unreadable.
    private fun key(): SecretKey {
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as SecretKey?)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        generator.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build(),
        )
        return generator.generateKey()
    }

    private companion object {
        const val ANDROID_KEYSTORE = "AndroidKeyStore"
        const val KEY_ALIAS = "orna_native_refresh_token"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val IV_BYTES = 12
        const val TAG_BITS = 128
    }
}

private class SharedPreferencesTokenValueStore(
    private val preferences: SharedPreferences,
) : NativeTokenValueStore {
    override fun read(): String? = preferences.getString(TOKEN_KEY, null)

    override fun write(value: String) {
        // commit writes synchronously, so the value is saved when write returns.
        preferences.edit().putString(TOKEN_KEY, value).commit()
    }

    override fun clear() {
        preferences.edit().remove(TOKEN_KEY).commit()
    }

    private companion object {
        const val TOKEN_KEY = "refresh_token"
    }
}
