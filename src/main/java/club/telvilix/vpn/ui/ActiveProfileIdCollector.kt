package club.telvilix.vpn.ui

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

// Сохраняет полученный ID активного профиля в состоянии
internal class ActiveProfileIdCollector(
    private val activeProfileId: MutableState<String>
) : FlowCollector<String> {
    /**
     * Every value overwrites the state, including an empty string. No filtering or deduplication
     * happens here.
     */
    override suspend fun emit(value: String) {
        // Обновляем состояние ID активного профиля
        activeProfileId.value = value
    }
}
