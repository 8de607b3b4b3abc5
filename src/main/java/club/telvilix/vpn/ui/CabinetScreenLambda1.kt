/*
 * Wraps a no-argument callback that passes its seven captured values, in declaration order, to
 * cabinetScreenAction and returns that call's result.
 */
package club.telvilix.vpn.ui

import android.app.Activity

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

private class CabinetScreenLambda1(
    val activity: Activity,
    val scope: CoroutineScope,
    val busyState: MutableState<Boolean>,
    val okState: MutableState<Boolean>,
    val code: String,
    val language: AppLanguage,
    val messageState: MutableState<String>,
) : () -> Any? {
    /**
     * The states are passed as holders rather than read values, so the callee works with their
     * contents at call time.
     */
    override fun invoke(): Any? = cabinetScreenAction(
        activity,
        scope,
        busyState,
        okState,
        code,
        language,
        messageState,
    )
}
