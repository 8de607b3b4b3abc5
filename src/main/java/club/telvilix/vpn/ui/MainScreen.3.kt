/*
 * Holds one-line read and write helpers over Compose MutableState values, plus two pieces of
 * main-screen logic that use them. resolveVpnState decides which VpnState to show by combining the
 * live state with three cached values: last connected flag, service state id and server name.
 * checkSubscriptionByKey turns a stored VLESS key into a server lookup and writes the result into
 * shared subscription states that other code reads. The internal writers can be called from other
 * files in the module, while the private ones serve only this file.
 */
package club.telvilix.vpn.ui

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import club.telvilix.vpn.data.ApiClient
import club.telvilix.vpn.data.VpnProfile
import club.telvilix.vpn.data.parseVlessUri
import club.telvilix.vpn.vpn.VpnRuntimeBridge
import club.telvilix.vpn.vpn.VpnState

/**
 * Going through .value keeps these snapshot-state reads, so a composable that calls a reader is
 * recomposed when the value changes, just as with a direct read.
 */
private fun readString18(state: MutableState<String>): String = state.value

private fun readString25(state: MutableState<String>): String = state.value

private fun readString29(state: MutableState<String>): String = state.value

private fun readBoolean33(state: MutableState<Boolean>): Boolean = state.value

private fun writeBoolean34(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Keeps the live state while it is active; otherwise restores the cached service state
// if the VPN process is still running.
private fun resolveVpnState(
    context: Context,
    state: State<VpnState>,
    cachedWasConnected: MutableState<Boolean>,
    cachedServiceStateId: MutableState<String>,
    cachedServerName: MutableState<String>,
): VpnState {
    val current = readVpnState(state)
    val lastKnownConnected = readBoolean33(cachedWasConnected)
    val lastKnownStateId = readString25(cachedServiceStateId)
    val lastKnownServerName = readString29(cachedServerName)
    // Branch order matters: any live Connected, Connecting or Disconnecting state wins over the
    // cache, so an in-progress change is never hidden by stale cached data. For example, if the
    // live state is none of those three, the cached flag is true, the id is anything other than
    // "DISCONNECTED" and the process is alive, the cached state is rebuilt. If that process has
    // died, the live state is returned even though the cache still says connected.
    return when {
        current is VpnState.Connected -> current
        current is VpnState.Connecting -> current
        current is VpnState.Disconnecting -> current
        // The process check comes last, so it only runs when both cached values point to an active
        // connection.
        lastKnownConnected && lastKnownStateId != "DISCONNECTED" && VpnRuntimeBridge.isVpnProcessAlive(context) -> {
            restoreCachedServiceState(lastKnownStateId, lastKnownServerName)
        }
        else -> current
    }
}

private fun readString53(state: MutableState<String>): String = state.value

private fun readBoolean57(state: MutableState<Boolean>): Boolean = state.value

private fun writeBoolean58(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readBoolean61(state: MutableState<Boolean>): Boolean = state.value

private fun writeBoolean62(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readBoolean65(state: MutableState<Boolean>): Boolean = state.value

/**
 * Internal so that code outside this file can set this flag.
 */
internal fun writeBoolean66(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readBoolean69(state: MutableState<Boolean>): Boolean = state.value

internal fun writeBoolean70(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readBoolean73(state: MutableState<Boolean>): Boolean = state.value

private fun writeBoolean74(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readString77(state: MutableState<String>): String = state.value

private fun readBoolean81(state: MutableState<Boolean>): Boolean = state.value

private fun writeBoolean82(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readString84(state: MutableState<String>): String = state.value

private fun readProfiles87(state: MutableState<List<VpnProfile>>): List<VpnProfile> = state.value

private fun readString91(state: MutableState<String>): String = state.value

private fun readLong98(state: MutableState<Long>): Long = state.value

/**
 * Also used by checkSubscriptionByKey to store the remaining subscription time.
 */
internal fun writeLong99(state: MutableState<Long>, value: Long) {
    state.value = value
}

/**
 * The nullable type lets null stand apart from false for the subscription flag this kind of state
 * holds.
 */
private fun readBoolean102(state: MutableState<Boolean?>): Boolean? = state.value

private fun readString106(state: MutableState<String>): String = state.value

private fun readBoolean110(state: MutableState<Boolean>): Boolean = state.value

internal fun writeBoolean111(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readBoolean114(state: MutableState<Boolean>): Boolean = state.value

internal fun writeBoolean115(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readBoolean118(state: MutableState<Boolean>): Boolean = state.value

private fun writeBoolean119(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readString122(state: MutableState<String>): String = state.value

private fun readString126(state: MutableState<String>): String = state.value

// Looks up the key's subscription on the server; failures are ignored.
private suspend fun checkSubscriptionByKey(
    hasValidSubscription: MutableState<Boolean?>,
    subscriptionTimeRemainingMs: MutableState<Long>,
    isTrial: MutableState<Boolean>,
    key: String,
) {
    try {
        // A key that does not parse ends the check before any network call, and no state is
        // touched.
        val parsed = parseVlessUri(key) ?: return
        val json = ApiClient.checkKey(parsed.uuid)
        // When "active" is false or absent, nothing is written, so all three states keep their
        // previous values rather than being reset.
        if (json.optBoolean("active", false)) {
            writeBoolean103(hasValidSubscription, true)
            // A missing "remaining_ms" field becomes 0, and a missing "is_trial" becomes false on
            // the next line.
            writeLong99(subscriptionTimeRemainingMs, json.optLong("remaining_ms", 0L))
            writeBoolean111(isTrial, json.optBoolean("is_trial", false))
        }
    } catch (_: Exception) {}
}
