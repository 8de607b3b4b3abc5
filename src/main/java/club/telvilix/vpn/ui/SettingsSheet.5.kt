package club.telvilix.vpn.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// A row that lists one split-tunnel app with a checkbox; tapping the row flips the checkbox.
@Composable
fun SplitTunnelAppRow(
    app: SplitTunnelAppEntry,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit
) {
    // Background and clickable come before padding, so both the tint and the tap area cover the
    // padded edge.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                color = if (checked) appAccent.copy(alpha = 0.08f) else appSurface2,
                shape = RoundedCornerShape(12.dp)
            )
            .clickable { onCheckedChange(!checked) }
            .padding(horizontal = 6.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The parent owns the checked state. A tap on the box reports its new value here, and a
        // tap elsewhere on the row sends !checked.
        Checkbox(
            checked = checked,
            onCheckedChange = onCheckedChange,
            colors = CheckboxDefaults.colors(checkedColor = appAccent)
        )
        Spacer(Modifier.width(6.dp))
        // weight(1f) gives the texts only the width left after the checkbox, so long names
        // ellipsize instead of pushing past the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = app.label,
                color = appTextPrimary,
                fontSize = 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                text = app.packageName,
                color = appTextMuted,
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/** Pill-shaped toggle whose thumb position and track colour animate between states. */
@Composable
private fun PrismToggle(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    enabled: Boolean = true,
    activeColor: Color = appGreen
) {
    // The thumb is 20dp wide and the track 42dp, so start padding of 2dp (off) or 20dp (on) leaves
    // a 2dp gap at either end: 20 + 20 = 40, with 2dp spare.
    val thumbX by animateDpAsState(targetValue = if (checked) 20.dp else 2.dp, animationSpec = tween(200), label = "t")
    // Both animations use the same 200ms tween, so the colour change keeps pace with the thumb.
    val bgColor by animateColorAsState(
        targetValue = if (checked) activeColor else
            if (isNight()) Color(0x14FFFFFF) else Color(0x260C4A6E),
        animationSpec = tween(200), label = "bg"
    )
    // Remembered so the same source survives recomposition. With indication set to null, a tap
    // shows no ripple.
    val interactionSource = remember { MutableInteractionSource() }

    // Track: 42x24dp; dimmed when disabled
    Box(
        modifier = Modifier
            .size(42.dp, 24.dp)
            .background(bgColor, RoundedCornerShape(999.dp))
            .clickable(
                indication = null,
                interactionSource = interactionSource,
                onClick = { onCheckedChange(!checked) },
                enabled = enabled
            )
            .alpha(if (enabled) 1f else 0.45f)
    ) {
        // Padding comes before size, so thumbX shifts the whole thumb from the start edge.
        // CenterStart centres it vertically, leaving 2dp above and below in the 24dp track.
        Box(
            modifier = Modifier
                .padding(start = thumbX)
                .align(Alignment.CenterStart)
                .size(20.dp)
                .shadow(4.dp, CircleShape, clip = false)
                .background(Color.White, CircleShape)
        )
    }
}
