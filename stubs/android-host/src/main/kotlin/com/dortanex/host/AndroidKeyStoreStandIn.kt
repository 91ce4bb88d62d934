// Stand-in of a device part for running under Robolectric: the "AndroidKeyStore" JCA provider,
// which Robolectric lacks. androidx.security.crypto (MasterKey, EncryptedSharedPreferences) and
// Tink's Android keystore client need it. Keys are plain AES keys held in memory for the life of
// the JVM; encryption itself runs in the JVM's own "AES/GCM/NoPadding" cipher.
package com.dortanex.host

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
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object AndroidKeyStoreStandIn {
    const val NAME = "AndroidKeyStore"

    // Shared by every KeyStore instance, as the device keystore is.
    internal val keys = ConcurrentHashMap<String, SecretKey>()

    /** Registers the provider; a second call changes nothing. */
    @Synchronized
    fun install() {
        val present = Security.getProvider(NAME)
        if (present is KeystoreProvider) return
        // A provider left by another Robolectric sandbox has classes of another class loader.
        if (present != null) Security.removeProvider(NAME)
        Security.addProvider(KeystoreProvider())
    }
}

class KeystoreProvider : Provider(AndroidKeyStoreStandIn.NAME, "1.0", "In-memory Android keystore stand-in") {
    init {
        put("KeyStore.${AndroidKeyStoreStandIn.NAME}", InMemoryKeyStoreSpi::class.java.name)
        put("KeyGenerator.AES", AesKeyGeneratorSpi::class.java.name)
    }
}

class InMemoryKeyStoreSpi : KeyStoreSpi() {
    private val keys get() = AndroidKeyStoreStandIn.keys

    override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
    override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
    override fun engineSize() = keys.size
    override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
    override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
    override fun engineIsCertificateEntry(alias: String) = false
    override fun engineGetCertificate(alias: String): Certificate? = null
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCertificateAlias(cert: Certificate?): String? = null
    override fun engineGetCreationDate(alias: String): Date? = if (keys.containsKey(alias)) Date() else null

    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
        require(key is SecretKey) { "Only secret keys are kept" }
        keys[alias] = key
    }

    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) {
        keys[alias] = SecretKeySpec(key, "AES")
    }

    override fun engineSetCertificateEntry(alias: String, cert: Certificate?) =
        throw UnsupportedOperationException("No certificates in this keystore")
}

/** AES key generator taking a KeyGenParameterSpec: the key is stored under its alias. */
class AesKeyGeneratorSpi : KeyGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null
    private var random: SecureRandom = SecureRandom()

    override fun engineInit(random: SecureRandom?) =
        throw UnsupportedOperationException("A KeyGenParameterSpec is required")

    override fun engineInit(keySize: Int, random: SecureRandom?) =
        throw UnsupportedOperationException("A KeyGenParameterSpec is required")

    override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
        require(params is KeyGenParameterSpec) { "Expected a KeyGenParameterSpec, got $params" }
        spec = params
        if (random != null) this.random = random
    }

    override fun engineGenerateKey(): SecretKey {
        val spec = checkNotNull(spec) { "Not initialized" }
        val size = if (spec.keySize > 0) spec.keySize else 256
        val bytes = ByteArray(size / 8).also(random::nextBytes)
        return SecretKeySpec(bytes, "AES").also { AndroidKeyStoreStandIn.keys[spec.keystoreAlias] = it }
    }
}
