/*
 * Keeps this process's current VpnState and VpnTelemetry in two StateFlows, starting at Idle and
 * empty telemetry. Collectors see read-only views, while the set, update and reset methods replace
 * the values.
 */
package club.telvilix.vpn.vpn

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object VpnRuntimeStore {
    private val _state = MutableStateFlow<VpnState>(VpnState.Idle)
    val state: StateFlow<VpnState> = _state.asStateFlow()

    private val _telemetry = MutableStateFlow(VpnTelemetry())
    val telemetry: StateFlow<VpnTelemetry> = _telemetry.asStateFlow()

    fun setState(state: VpnState) {
        _state.value = state
    }

    /**
     * Stores transform applied to the current value; a result equal to the current value emits
     * nothing, because StateFlow skips equal values.
     */
    fun updateState(transform: (VpnState) -> VpnState) {
        _state.value = transform(_state.value)
    }

    fun setTelemetry(telemetry: VpnTelemetry) {
        _telemetry.value = telemetry
    }

    fun updateTelemetry(transform: (VpnTelemetry) -> VpnTelemetry) {
        _telemetry.value = transform(_telemetry.value)
    }

    fun reset() {
        _state.value = VpnState.Idle
        _telemetry.value = VpnTelemetry()
    }
}
