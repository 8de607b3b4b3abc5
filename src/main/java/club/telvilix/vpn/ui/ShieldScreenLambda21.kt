/*
 * Holds every argument of one ShieldScreenContent call, so Compose can run that call again as a
 * function of a Composer and an int.
 */
package club.telvilix.vpn.ui

import androidx.compose.runtime.Composer

import club.telvilix.vpn.data.ShieldClient

// Restart lambda that recomposes ShieldScreenContent with the captured arguments.
class ShieldScreenLambda21(val enabled: Boolean, val loading: Boolean, val title: String, val subtitle: String, val status: String, val onToggle: (Any) -> Unit, val onInspect: (Any) -> Unit, val onClose: (Any) -> Unit, val premium: Boolean, val busy: Boolean, val ready: Boolean, val primary: ShieldClient.InspectResult, val secondary: ShieldClient.InspectResult, val tertiary: ShieldClient.InspectResult, val onRetry: () -> Unit, val onDismiss: () -> Unit, val onConfirm: () -> Unit, val onReset: () -> Unit, val hint: String, val count: Int, val limit: Int) : (Composer, Int) -> Unit {
    /**
     * The captured fields are passed back in constructor order, then the composer and changed
     * flags; reordering the constructor without matching this call would swap same-typed
     * arguments, such as the three InspectResult values or count and limit.
     */
    override fun invoke(composer: Composer, changed: Int) {
        club.telvilix.vpn.ui.ShieldScreenContent(enabled, loading, title, subtitle, status, onToggle, onInspect, onClose, premium, busy, ready, primary, secondary, tertiary, onRetry, onDismiss, onConfirm, onReset, hint, count, limit, composer, changed)
        return
    }
}
