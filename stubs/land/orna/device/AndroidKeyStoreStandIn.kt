// Stand-in for the device's AndroidKeyStore JCA provider, which Robolectric lacks. The host
// installs it; the module's own keystore code stays what it is on a phone.
package land.orna.device

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/** Keeps AES keys by alias for the life of the process, as the device keeps them in its keystore. */
class AndroidKeyStoreStandIn private constructor() : Provider(NAME, "1.0", "Stand-in for the device keystore") {
  init {
    put("KeyStore.$NAME", Store::class.java.name)
    put("KeyGenerator.AES", AesGenerator::class.java.name)
  }

  class Store : KeyStoreSpi() {
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}

    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]

    override fun engineContainsAlias(alias: String) = keys.containsKey(alias)

    override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)

    override fun engineDeleteEntry(alias: String) {
      keys.remove(alias)
    }

    override fun engineAliases() = Collections.enumeration(keys.keys.toList())

    override fun engineSize() = keys.size

    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null

    override fun engineGetCertificate(alias: String): Certificate? = null

    override fun engineGetCreationDate(alias: String): Date? = null

    override fun engineIsCertificateEntry(alias: String) = false

    override fun engineGetCertificateAlias(cert: Certificate): String? = null

    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) =
      throw UnsupportedOperationException("Keys are made inside the keystore")

    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) =
      throw UnsupportedOperationException("Keys are made inside the keystore")

    override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
      throw UnsupportedOperationException("The keystore holds no certificates")

    override fun engineStore(stream: OutputStream?, password: CharArray?) =
      throw UnsupportedOperationException("The keystore is not exported")
  }

  class AesGenerator : KeyGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null
    private var random = SecureRandom()

    override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
      spec = params as KeyGenParameterSpec
      random?.let { this.random = it }
    }

    override fun engineInit(random: SecureRandom?) =
      throw UnsupportedOperationException("A KeyGenParameterSpec names the key")

    override fun engineInit(keysize: Int, random: SecureRandom?) =
      throw UnsupportedOperationException("A KeyGenParameterSpec names the key")

    override fun engineGenerateKey(): SecretKey {
      val spec = checkNotNull(spec) { "A KeyGenParameterSpec names the key" }
      // Only the spec's alias and key size are used, and purposes, modes and auth rules are
      // ignored. The key's bytes can also be read, unlike a device keystore key, whose encoded
      // form is null.
      val key = SecretKeySpec(ByteArray(spec.keySize / 8).also(random::nextBytes), "AES")
      keys[spec.keystoreAlias] = key
      return key
    }
  }

  companion object {
    private const val NAME = "AndroidKeyStore"
    /**
     * Keys are held in memory and vanish with the process, while the device keystore keeps them
     * across restarts.
     */
    private val keys = ConcurrentHashMap<String, SecretKey>()

    /** Installs the provider, as the device has it from boot. */
    fun install() {
      Security.removeProvider(NAME)
      Security.addProvider(AndroidKeyStoreStandIn())
    }
  }
}
