/*
 * Shares VPN status between the processes of one app. publish stamps a snapshot with the current
 * time, saves it as JSON in a file under filesDir, and broadcasts the same JSON to the app's own
 * package. Readers take either the broadcast payload or the file, decode it leniently, and pass it
 * through sanitize. Sanitize drops a running claim once the process named package plus ":vpn" is
 * no longer running. Writes within one process are serialized by a lock, and clear removes the
 * file.
 */
package club.telvilix.vpn.vpn

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.os.Process
import java.io.File
import kotlin.io.readText
import kotlin.io.writeText
import org.json.JSONObject

object VpnRuntimeBridge {
    const val ACTION_RUNTIME_UPDATE = "club.telvilix.vpn.RUNTIME_UPDATE"

    private const val SNAPSHOT_FILE = "vpn_runtime_snapshot.json"
    /**
     * Serializes writeSnapshot within this process only; writers in other processes are kept apart
     * by the pid in the temp file name.
     */
    private val snapshotWriteLock = Any()
    /**
     * Key under which publish stores the encoded JSON string, which readFromPayload expects to
     * receive back unchanged.
     */
    const val EXTRA_PAYLOAD = "payload"
    /**
     * Appended to the package name to form the VPN process name; for package a.b that name is
     * a.b:vpn.
     */
    private const val VPN_PROCESS_SUFFIX = ":vpn"

    fun publish(context: Context, snapshot: VpnRuntimeSnapshot) {
        // The caller's updatedAtMs is always replaced, so the stored time is the moment of
        // publishing, which sanitize keeps when it resets a stale snapshot.
        val normalized = snapshot.copy(updatedAtMs = System.currentTimeMillis())
        // The file is written before the broadcast, so a receiver that calls read instead of using
        // the payload already finds this snapshot, unless the write failed silently.
        writeSnapshot(context.applicationContext, normalized)

        val intent = Intent(ACTION_RUNTIME_UPDATE)
            .setPackage(context.packageName)
            .putExtra(EXTRA_PAYLOAD, encode(normalized))
        context.applicationContext.sendBroadcast(intent)
    }

    fun readFromPayload(context: Context, payload: String): VpnRuntimeSnapshot =
        sanitize(
            context.applicationContext,
            runCatching { decode(payload) }.getOrElse { VpnRuntimeSnapshot() },
        )

    fun read(context: Context): VpnRuntimeSnapshot {
        // A missing or unreadable file gives a default snapshot rather than an exception.
        val raw = runCatching { snapshotFile(context.applicationContext).readText() }.getOrNull()
            ?: return sanitize(context.applicationContext, VpnRuntimeSnapshot())
        return readFromPayload(context.applicationContext, raw)
    }

    // A snapshot that claims to be running is stale once the VPN process is gone.
    private fun sanitize(context: Context, snapshot: VpnRuntimeSnapshot): VpnRuntimeSnapshot {
        // Only a snapshot with isRunning true triggers the process lookup, and it is kept as is
        // when the VPN process is found.
        if (!snapshot.isRunning || isVpnProcessAlive(context)) return snapshot
        // Example: a running Connected snapshot with updatedAtMs 1000 and no live VPN process
        // comes back as Idle, not running, with empty telemetry and updatedAtMs 1000.
        return VpnRuntimeSnapshot(updatedAtMs = snapshot.updatedAtMs)
    }

    fun isVpnProcessAlive(context: Context): Boolean {
        val activityManager = context.applicationContext
            .getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            ?: return false
        val processName = context.packageName + VPN_PROCESS_SUFFIX
        // A null process list counts as not alive; a match needs the exact process name and a
        // positive pid.
        return activityManager.runningAppProcesses?.any {
            it.processName == processName && it.pid > 0
        } == true
    }

    private fun writeSnapshot(context: Context, snapshot: VpnRuntimeSnapshot) {
        synchronized(snapshotWriteLock) {
            // Any I/O error is swallowed, so publish still broadcasts even when the file was not
            // updated.
            runCatching {
                val target = snapshotFile(context)
                // Write to a temp file and rename it over the target; fall back to a direct write.
                val temp = File(
                    target.parentFile,
                    "${target.name}.${Process.myPid()}-${Thread.currentThread().id}.tmp",
                )
                temp.writeText(encode(snapshot))
                // renameTo reports failure by returning false rather than throwing; in that case
                // the JSON is written straight to the target and the temp file is removed.
                if (!temp.renameTo(target)) {
                    target.writeText(encode(snapshot))
                    temp.delete()
                }
            }
        }
    }

    /** Deletes the status file, so that no earlier session reads as running. */
    fun clear(context: Context) {
        // Runs outside snapshotWriteLock and ignores the delete result; a later read then returns
        // a default snapshot.
        snapshotFile(context).delete()
    }

    /**
     * Lives in the app-private filesDir, which every process of the app shares.
     */
    private fun snapshotFile(context: Context): File = File(context.filesDir, SNAPSHOT_FILE)

    private fun encode(snapshot: VpnRuntimeSnapshot): String {
        val state = JSONObject().apply {
            // Each state becomes an object with a "type" tag plus only that variant's fields;
            // decode switches on the same tags.
            when (val current = snapshot.state) {
                VpnState.Idle -> put("type", "idle")
                is VpnState.Connecting -> {
                    put("type", "connecting")
                    put("protocol", current.protocol)
                    put("transport", current.transport)
                    put("server", current.server)
                }
                is VpnState.Connected -> {
                    put("type", "connected")
                    put("protocol", current.protocol)
                    put("transport", current.transport)
                    put("server", current.server)
                    put("publicIp", current.publicIp)
                    // Stored as a number; decode falls back to -1 when the key is absent.
                    put("pingMs", current.pingMs)
                }
                is VpnState.Error -> {
                    put("type", "error")
                    put("message", current.msg)
                }
                VpnState.Disconnecting -> put("type", "disconnecting")
            }
        }

        val telemetry = JSONObject().apply {
            put("connectedAt", snapshot.telemetry.connectedAt)
            put("durationSeconds", snapshot.telemetry.durationSeconds)
            put("downBytesPerSecond", snapshot.telemetry.downBytesPerSecond)
            put("upBytesPerSecond", snapshot.telemetry.upBytesPerSecond)
            put("totalDownBytes", snapshot.telemetry.totalDownBytes)
            put("totalUpBytes", snapshot.telemetry.totalUpBytes)
            put("ipv4Enabled", snapshot.telemetry.ipv4Enabled)
            put("ipv6Enabled", snapshot.telemetry.ipv6Enabled)
            put("dnsLabel", snapshot.telemetry.dnsLabel)
            put("dnsServer", snapshot.telemetry.dnsServer)
            put("multipathEnabled", snapshot.telemetry.multipathEnabled)
            put("multipathActive", snapshot.telemetry.multipathActive)
            put("wifiDownBytesPerSecond", snapshot.telemetry.wifiDownBytesPerSecond)
            put("wifiUpBytesPerSecond", snapshot.telemetry.wifiUpBytesPerSecond)
            put("cellularDownBytesPerSecond", snapshot.telemetry.cellularDownBytesPerSecond)
            put("cellularUpBytesPerSecond", snapshot.telemetry.cellularUpBytesPerSecond)
            put("multipathTotalDownBytesPerSecond", snapshot.telemetry.multipathTotalDownBytesPerSecond)
            put("multipathTotalUpBytesPerSecond", snapshot.telemetry.multipathTotalUpBytesPerSecond)
        }

        // Top level holds the flags, labels and timestamp, with state and telemetry nested as
        // objects.
        return JSONObject().apply {
            put("isRunning", snapshot.isRunning)
            put("currentTransport", snapshot.currentTransport)
            put("modeLabel", snapshot.modeLabel)
            put("updatedAtMs", snapshot.updatedAtMs)
            put("state", state)
            put("telemetry", telemetry)
        }.toString()
    }

    private fun decode(payload: String): VpnRuntimeSnapshot {
        val root = JSONObject(payload)
        // Missing nested objects are replaced by empty ones, so every field below falls back to
        // its default.
        val stateObject = root.optJSONObject("state") ?: JSONObject()
        val telemetryObject = root.optJSONObject("telemetry") ?: JSONObject()

        // A missing or unknown type, including "idle", maps to Idle.
        val state = when (stateObject.optString("type")) {
            "connecting" -> VpnState.Connecting(
                protocol = stateObject.optString("protocol"),
                transport = stateObject.optString("transport"),
                server = stateObject.optString("server"),
            )
            "connected" -> VpnState.Connected(
                protocol = stateObject.optString("protocol"),
                transport = stateObject.optString("transport"),
                server = stateObject.optString("server"),
                publicIp = stateObject.optString("publicIp"),
                pingMs = stateObject.optLong("pingMs", -1L),
            )
            "error" -> VpnState.Error(stateObject.optString("message"))
            "disconnecting" -> VpnState.Disconnecting
            else -> VpnState.Idle
        }

        // Absent telemetry numbers read as 0, booleans as false and strings as empty.
        val telemetry = VpnTelemetry(
            connectedAt = telemetryObject.optLong("connectedAt", 0L),
            durationSeconds = telemetryObject.optLong("durationSeconds", 0L),
            downBytesPerSecond = telemetryObject.optLong("downBytesPerSecond", 0L),
            upBytesPerSecond = telemetryObject.optLong("upBytesPerSecond", 0L),
            totalDownBytes = telemetryObject.optLong("totalDownBytes", 0L),
            totalUpBytes = telemetryObject.optLong("totalUpBytes", 0L),
            ipv4Enabled = telemetryObject.optBoolean("ipv4Enabled", false),
            ipv6Enabled = telemetryObject.optBoolean("ipv6Enabled", false),
            dnsLabel = telemetryObject.optString("dnsLabel"),
            dnsServer = telemetryObject.optString("dnsServer"),
            multipathEnabled = telemetryObject.optBoolean("multipathEnabled", false),
            multipathActive = telemetryObject.optBoolean("multipathActive", false),
            wifiDownBytesPerSecond = telemetryObject.optLong("wifiDownBytesPerSecond", 0L),
            wifiUpBytesPerSecond = telemetryObject.optLong("wifiUpBytesPerSecond", 0L),
            cellularDownBytesPerSecond = telemetryObject.optLong("cellularDownBytesPerSecond", 0L),
            cellularUpBytesPerSecond = telemetryObject.optLong("cellularUpBytesPerSecond", 0L),
            multipathTotalDownBytesPerSecond = telemetryObject.optLong("multipathTotalDownBytesPerSecond", 0L),
            multipathTotalUpBytesPerSecond = telemetryObject.optLong("multipathTotalUpBytesPerSecond", 0L),
        )

        return VpnRuntimeSnapshot(
            state = state,
            telemetry = telemetry,
            isRunning = root.optBoolean("isRunning", false),
            currentTransport = root.optString("currentTransport"),
            modeLabel = root.optString("modeLabel"),
            updatedAtMs = root.optLong("updatedAtMs", 0L),
        )
    }
}
