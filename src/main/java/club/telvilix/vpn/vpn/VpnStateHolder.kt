/*
 * Keeps process-wide StateFlows of the latest VPN runtime snapshot and of the state and telemetry
 * taken from it, fed both by runtime-update broadcasts and by direct reads through
 * VpnRuntimeBridge. Callers go through ensureSubscribed or current, which register the receiver
 * once on the application context and then refresh. applySnapshot writes all three flows one after
 * another from the same snapshot, so collectors see matching values.
 */
package club.telvilix.vpn.vpn

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.core.content.ContextCompat

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object VpnStateHolder {
    /**
     * Makes registration happen at most once per process, even when several threads call
     * ensureSubscribed at the same time.
     */
    private val receiverRegistered = AtomicBoolean(false)

    private val _snapshot = MutableStateFlow(VpnRuntimeSnapshot())
    val snapshot: StateFlow<VpnRuntimeSnapshot> = _snapshot.asStateFlow()

    private val _state = MutableStateFlow<VpnState>(VpnState.Idle)
    val state: StateFlow<VpnState> = _state.asStateFlow()

    private val _telemetry = MutableStateFlow(VpnTelemetry())
    val telemetry: StateFlow<VpnTelemetry> = _telemetry.asStateFlow()

    // Uses the snapshot carried in the broadcast when present, otherwise reads the stored one.
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            // A null intent or any other action is ignored.
            if (intent?.action != "club.telvilix.vpn.RUNTIME_UPDATE") return
            val liveSnapshot = intent.getStringExtra("payload")
                ?.takeIf { it.isNotBlank() }
                ?.let { VpnRuntimeBridge.readFromPayload(context, it) }
                ?: VpnRuntimeBridge.read(context)
            applySnapshot(liveSnapshot)
        }
    }

    fun ensureSubscribed(context: Context) {
        val app = context.applicationContext
        if (receiverRegistered.compareAndSet(false, true)) {
            ContextCompat.registerReceiver(
                app,
                receiver,
                IntentFilter("club.telvilix.vpn.RUNTIME_UPDATE"),
                ContextCompat.RECEIVER_NOT_EXPORTED,
            )
        }
        // Runs on every call, not only the one that registers, so each call re-reads the stored
        // snapshot.
        refresh(app)
    }

    fun refresh(context: Context): VpnRuntimeSnapshot {
        val snapshot = VpnRuntimeBridge.read(context.applicationContext)
        applySnapshot(snapshot)
        return snapshot
    }

    fun current(context: Context): VpnRuntimeSnapshot {
        val app = context.applicationContext
        ensureSubscribed(app)
        // A cached snapshot whose updatedAtMs is 0 counts as not yet loaded and triggers a direct
        // read; any other value is returned without reading again.
        return _snapshot.value.takeIf { it.updatedAtMs != 0L } ?: refresh(context.applicationContext)
    }

    private fun applySnapshot(snapshot: VpnRuntimeSnapshot) {
        _snapshot.value = snapshot
        _state.value = snapshot.state
        _telemetry.value = snapshot.telemetry
    }
}
