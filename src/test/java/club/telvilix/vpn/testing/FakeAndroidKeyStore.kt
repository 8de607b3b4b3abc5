/*
 * Registers a JCA provider named "AndroidKeyStore" whose KeyStore and AES KeyGenerator share one
 * in-memory map from alias to key, held in the companion object. A key made through AesGenerator
 * is stored under the alias read from its init spec, and Store returns it by that alias, so code
 * that generates a key and later loads it from the key store gets the same SecretKey. install()
 * must run before the provider is looked up. It adds the provider at most once per JVM, and keys
 * stay in the map for as long as the class stays loaded.
 */
package club.telvilix.vpn.testing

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
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

/**
 * Test stand-in for the device's "AndroidKeyStore" (Robolectric has none): AES keys made through
 * KeyGenerator("AES", "AndroidKeyStore") are kept in memory under their alias, so
 * EncryptedSharedPreferences (SecurePrefs) works in JVM tests.
 */
class FakeAndroidKeyStore : Provider("AndroidKeyStore", "1.0", "test stand-in") {
    /**
     * Each entry maps a service type and algorithm to the class name that implements it. The JCA
     * creates that class by reflection on each getInstance call, so both SPI classes need public
     * no-argument constructors.
     */
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", AesGenerator::class.java.name)
    }

    class Store : KeyStoreSpi() {
        /**
         * The password is ignored, and an alias that is not in the map gives null.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = keys[alias]?.let { Date() }
        /**
         * The cast makes any key that is not a SecretKey fail with ClassCastException. The
         * password and chain are dropped.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        /**
         * Enumerates a copied list of the aliases, so deleting entries while iterating does not
         * affect the enumeration.
         */
        override fun engineAliases() = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String) = alias in keys
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = alias in keys
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        /**
         * Load and store do nothing, so the shared map is the only storage and nothing is written
         * or read from a stream.
         */
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    class AesGenerator : KeyGeneratorSpi() {
        // A KeyGenParameterSpec, read by reflection: the provider is installed once per JVM and serves every
        // Robolectric sandbox, each with its own copy of the Android classes.
        private var spec: AlgorithmParameterSpec? = null
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException()
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) { spec = params }
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()
        /**
         * Needs an earlier engineInit with a spec, because spec!! throws NullPointerException when
         * there is none. The key size and alias are read by reflection. A key of that size comes
         * from KeyGenerator.getInstance("AES"), which resolves through the normal provider order.
         * The key is then stored under the alias, replacing any key already stored there.
         */
        override fun engineGenerateKey(): SecretKey {
            val s = spec!!
            val size = s.javaClass.getMethod("getKeySize").invoke(s) as Int
            val key = KeyGenerator.getInstance("AES").apply { init(size) }.generateKey()
            keys[s.javaClass.getMethod("getKeystoreAlias").invoke(s) as String] = key
            return key
        }
    }

    companion object {
        /**
         * Every Store and AesGenerator instance shares this map, and so does every sandbox in the
         * JVM. It is never cleared, so aliases carry over from one test to the next.
         */
        private val keys = mutableMapOf<String, SecretKey>()

        fun install() {
            // The lookup by name stops a second call from adding a duplicate. If any provider with
            // this name is already registered, nothing is added.
            if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(FakeAndroidKeyStore())
        }
    }
}
