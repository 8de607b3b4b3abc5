/*
 * Feeds a view's window attach and detach events into a Compose boolean state.
 */
package club.telvilix.vpn.ui

import android.view.View
import androidx.compose.runtime.MutableState

internal class GlobeAttachListener(
    private val composeView: View,
    private val viewVisible: MutableState<Boolean>
) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(v: View) { 
        // True only if both the attached view and composeView are currently shown.
        viewVisible.value = v.isShown && composeView.isShown
    }
    override fun onViewDetachedFromWindow(v: View) { 
        viewVisible.value = false
    }
}
