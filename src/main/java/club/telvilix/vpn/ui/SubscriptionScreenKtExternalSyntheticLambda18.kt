/*
 * A no-argument function object that holds nine values fixed at construction and hands them, in
 * constructor order, to onSubscriptionAction whenever it is called, returning that call's result.
 */
package club.telvilix.vpn.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// Captures the screen's values and passes them on to onSubscriptionAction when invoked.
class SubscriptionScreenKtExternalSyntheticLambda18(
    val text: String,
    val language: AppLanguage,
    val scope: CoroutineScope,
    val firstState: MutableState<*>,
    val secondState: MutableState<*>,
    val thirdState: MutableState<*>,
    val fourthState: MutableState<*>,
    val fifthState: MutableState<*>,
    val context: Context,
) : () -> Any? {
    /**
     * Each call reads the same stored references, so repeated invocations pass identical
     * arguments.
     */
    override fun invoke(): Any? {
        return onSubscriptionAction(text, language, scope, firstState, secondState, thirdState, fourthState, fifthState, context)
    }
}
