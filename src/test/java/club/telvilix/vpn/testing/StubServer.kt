package club.telvilix.vpn.testing

import java.io.File
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.util.concurrent.TimeUnit

/**
 * Starts the stand-in back-end server (stubs/server/StubServer.java) in a JVM of its own, once per test JVM,
 * unless one already listens on 127.0.0.1:443. Surefire's argLine points the app's host names at it
 * (jdk.net.hosts.file) and trusts its certificate (javax.net.ssl.trustStore).
 */
object StubServer {
    private val certs = File(System.getProperty("javax.net.ssl.trustStore")).parentFile

    /** The catalogue the server serves while this file exists (its built-in one otherwise). */
    val catalogFile = File(certs.parentFile, "stub-catalog.json")

    @Synchronized
    fun ensureStarted() {
        if (listening()) return
        val log = File(certs.parentFile, "stub-server-test.log")
        val process = ProcessBuilder(
            File(System.getProperty("java.home"), "bin/java").path,
            "stubs/server/StubServer.java",
            "--keystore", File(certs, "server.jks").path, "--storepass", "stubpass",
            "--promo", "WELCOME30:30", "--catalog", catalogFile.path,
        ).redirectErrorStream(true).redirectOutput(log).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(60)
        while (!log.readText().contains(" READY")) {
            check(process.isAlive) { "stub server exited: " + log.readText() }
            check(System.nanoTime() < deadline) { "stub server not ready" }
            Thread.sleep(100)
        }
    }

    private fun listening(): Boolean = try {
        Socket().use { it.connect(InetSocketAddress("127.0.0.1", 443), 500) }
        true
    } catch (e: Exception) {
        false
    }

    /** Calls one of the server's own admin routes (/__stub/...), as a test's stand-in for a person or a bot. */
    fun admin(method: String, path: String, json: String? = null): String {
        val conn = URL("https://api.service.example$path").openConnection() as HttpURLConnection
        conn.requestMethod = method
        if (json != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(json.toByteArray()) }
        }
        val stream = if (conn.responseCode < 400) conn.inputStream else conn.errorStream
        return stream.bufferedReader().use { it.readText() }
    }
}
