/*
 * Keeps an in-memory, timestamped journal of connection events capped at 500 lines, mirrors each
 * line to Logcat and notifies one listener after every append or clear; step, ok, fail and warn
 * only add a symbol prefix before calling log.
 */
package club.telvilix.vpn.data

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Ограниченный по размеру буфер логов подключения.
 */
object ConnectionLog {
    private const val TAG = "ConnLog"
    private const val MAX_ENTRIES = 500

    private val entries = CopyOnWriteArrayList<String>()
    private val sdf = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)

    /** Колбэк, вызываемый при каждом изменении журнала */
    @Volatile
    var onChange: (() -> Unit)? = null

    fun log(msg: String) {
        // SimpleDateFormat is not thread-safe, so the shared instance is used under a lock.
        val ts = synchronized(sdf) { sdf.format(Date()) }
        val entry = "[$ts] $msg"
        entries.add(entry)
        // Drops the oldest line once the 501st is added, keeping the buffer at 500.
        if (entries.size > MAX_ENTRIES) {
            entries.removeAt(0)
        }
        Log.i(TAG, entry)
        onChange?.invoke()
    }

    fun step(phase: String, detail: String) = log("▸ $phase: $detail")
    fun ok(phase: String, detail: String = "OK") = log("✓ $phase: $detail")
    fun fail(phase: String, detail: String) = log("✗ $phase: $detail")
    fun warn(phase: String, detail: String) = log("⚠ $phase: $detail")

    fun getAll(): List<String> = entries.toList()

    fun getText(): String {
        // An empty buffer yields a placeholder message instead of a bare header.
        if (entries.isEmpty()) return "Нет логов подключения"
        val sb = StringBuilder()
        sb.appendLine("═══ PrismGuard Connection Log ═══")
        sb.appendLine("Time: ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())}")
        sb.appendLine("─────────────────────────────────")
        entries.forEach { sb.appendLine(it) }
        return sb.toString()
    }

    fun clear() {
        entries.clear()
        onChange?.invoke()
    }
}
