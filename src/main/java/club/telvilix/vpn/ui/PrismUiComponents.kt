/*
 * Shared Compose styling: a rounded card whose fill and border switch between faint translucent
 * white when dark and mostly opaque white with a light gray border otherwise, plus fixed color
 * sets for primary and secondary buttons. Callers supply the modifier and content lambda, and the
 * card layers its background, one-dp border and inner padding on top.
 */
package club.telvilix.vpn.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun PrismGlassCard(
    isDark: Boolean,
    modifier: Modifier = Modifier,
    cornerRadius: Dp = 18.dp,
    padding: Dp = 16.dp,
    content: @Composable () -> Unit
) {
    val shape = RoundedCornerShape(cornerRadius)
    val bg = if (isDark) Color.White.copy(alpha = 0.08f) else Color.White.copy(alpha = 0.86f)
    val border = if (isDark) Color.White.copy(alpha = 0.14f) else Color(0xFFE2E8F0)

    // Order matters here: background and border come before padding, so they span the whole box
    // while the padding only insets the content.
    Box(
        modifier = modifier
            .background(color = bg, shape = shape)
            .border(width = 1.dp, color = border, shape = shape)
            .padding(padding)
    ) {
        content()
    }
}

@Composable
fun prismPrimaryButtonColors(): ButtonColors = ButtonDefaults.buttonColors(
    containerColor = Color(0xFF2563EB),
    contentColor = Color.White,
    disabledContainerColor = Color(0xFF94A3B8),
    disabledContentColor = Color.White.copy(alpha = 0.72f)
)

@Composable
fun prismSecondaryButtonColors(): ButtonColors = ButtonDefaults.buttonColors(
    containerColor = Color(0xFFE2E8F0),
    contentColor = Color(0xFF0F172A),
    disabledContainerColor = Color(0xFFE2E8F0).copy(alpha = 0.52f),
    disabledContentColor = Color(0xFF64748B)
)
