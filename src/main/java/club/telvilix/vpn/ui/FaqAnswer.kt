/*
 * Shows an FAQ answer as 13 sp secondary text in the app font; its AnimatedVisibilityScope
 * receiver means it can only be called inside an AnimatedVisibility content block.
 */
package club.telvilix.vpn.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun AnimatedVisibilityScope.FaqAnswer(answer: String) {
    Text(
        answer,
        modifier = Modifier.padding(top = 8.dp),
        color = appTextSecondary,
        fontSize = 13.sp,
        fontFamily = appExo2Family,
        lineHeight = 18.sp
    )
}
