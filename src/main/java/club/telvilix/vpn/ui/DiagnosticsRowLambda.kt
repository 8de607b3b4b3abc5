/*
 * Wraps one diagnosticsRow call as a two-argument function object. The constructor captures every
 * row argument, and each invoke passes them on unchanged together with the two values supplied at
 * call time.
 */
package club.telvilix.vpn.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import kotlin.jvm.functions.Function2

class DiagnosticsRowLambda(
    private val title: String,
    private val label: String,
    private val value: String,
    private val color: Long,
    private val emphasized: Boolean,
    private val labelColor: Long,
    private val valueColor: Long,
    private val dimmed: Boolean,
    private val modifier: Modifier,
    private val changed: Int,
    private val changed1: Int,
) : Function2<Any?, Any?, Any?> {
    /**
     * The first argument is cast to Composer? and the second to Int?. Any other non-null type
     * throws ClassCastException, while null passes through as null, and diagnosticsRow's result is
     * returned as is.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? {
        return diagnosticsRow(
            title = title,
            label = label,
            value = value,
            color = color,
            emphasized = emphasized,
            labelColor = labelColor,
            valueColor = valueColor,
            dimmed = dimmed,
            modifier = modifier,
            changed = changed,
            changed1 = changed1,
            p0 = p1 as Composer?,
            p1 = p2 as Int?,
        )
    }
}
