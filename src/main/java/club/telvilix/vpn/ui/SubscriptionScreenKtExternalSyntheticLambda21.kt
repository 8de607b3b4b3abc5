/*
 * A no-argument function object that holds thirteen values fixed at construction, including a
 * Double amount and one read-only State, and forwards them to onSubscriptionAmountAction on each
 * call, returning that call's result.
 */
package club.telvilix.vpn.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope

// Captures the screen's values and passes them on to onSubscriptionAmountAction when invoked.
class SubscriptionScreenKtExternalSyntheticLambda21(
    val scope: CoroutineScope,
    val firstState: MutableState<*>,
    val secondState: MutableState<*>,
    val thirdState: MutableState<*>,
    val amount: Double,
    val fourthState: MutableState<*>,
    val fifthState: MutableState<*>,
    val readOnlyState: State<*>,
    val sixthState: MutableState<*>,
    val seventhState: MutableState<*>,
    val language: AppLanguage,
    val context: Context,
    val eighthState: MutableState<*>,
) : () -> Any? {
    override fun invoke(): Any? {
        // Arguments are passed in constructor order, with amount fifth and readOnlyState eighth,
        // so keep both lists aligned when changing either.
        return onSubscriptionAmountAction(scope, firstState, secondState, thirdState, amount, fourthState, fifthState, readOnlyState, sixthState, seventhState, language, context, eighthState)
    }
}
