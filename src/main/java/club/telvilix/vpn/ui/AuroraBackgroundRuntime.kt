/*
 * Keeps one process-wide AuroraRuntimeState in a StateFlow that others collect read-only. pause
 * and resume copy the state with active set false or true, so StateFlow emits nothing when active
 * already has that value. releaseCache increments cacheEpoch, so every call yields a new distinct
 * value.
 */
package club.telvilix.vpn.ui

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object AuroraBackgroundRuntime {
    private val stateFlow = MutableStateFlow(AuroraRuntimeState())
    val state: StateFlow<AuroraRuntimeState> = stateFlow

    fun pause() {
        stateFlow.value = stateFlow.value.copy(active = false)
    }

    fun resume() {
        stateFlow.value = stateFlow.value.copy(active = true)
    }

    fun releaseCache() {
        stateFlow.value = stateFlow.value.copy(cacheEpoch = stateFlow.value.cacheEpoch + 1)
    }
}
