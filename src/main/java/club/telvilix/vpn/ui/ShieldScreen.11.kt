package club.telvilix.vpn.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import club.telvilix.vpn.data.ShieldClient
import java.util.Locale

private val ShieldOrbitron: FontFamily = AppOrbitronFamily
private val ShieldExo2: FontFamily = AppExo2Family

// Manual inspect card: a titled input field with a button that starts an inspection and,
// when a result exists, shows its verdict.
@Composable
private fun ManualInspectCard(
    title: String,
    hint: String,
    value: String,
    onValueChange: (String) -> Unit,
    isInspecting: Boolean,
    enabled: Boolean,
    result: ShieldClient.InspectResult?,
    onInspect: () -> Unit,
    buttonLabel: String,
    singleLine: Boolean = true,
) {
    val L = localAppLanguage.current
    PGCard(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        16.dp, 18.dp,
    ) {
        Column {
            // Uppercasing with Locale.US keeps the title the same in every device language, as
            // some locales change how letters such as "i" are capitalized.
            Text(
                title.uppercase(Locale.US),
                color = ShieldTheme.textMuted, fontSize = 10.sp,
                fontWeight = FontWeight.Bold, fontFamily = ShieldOrbitron, letterSpacing = 1.8.sp,
            )
            Spacer(Modifier.height(10.dp))
            // In multi-line mode the field grows to at most four lines.
            OutlinedTextField(
                value = value, onValueChange = onValueChange,
                modifier = Modifier.fillMaxWidth(),
                singleLine = singleLine, maxLines = if (singleLine) 1 else 4, label = { Text(hint) },
            )
            Spacer(Modifier.height(10.dp))
            // The button stays off while the backend is unavailable, while an inspection is
            // running (so one value is never inspected twice at once), and for blank input, since
            // whitespace-only text counts as blank.
            val canInspect = enabled && !isInspecting && value.isNotBlank()
            Button(
                onClick = onInspect, modifier = Modifier.fillMaxWidth(), enabled = canInspect,
                shape = RoundedCornerShape(14.dp), colors = prismSecondaryButtonColors(),
            ) {
                // The spinner and the search icon are the same size, so the label does not move
                // when an inspection starts or ends.
                if (isInspecting) {
                    PrismSpinner(tint = ShieldTheme.accentCyan, size = 16.dp, strokeWidth = 2.dp, modifier = Modifier.size(16.dp))
                } else {
                    Icon(Icons.Default.Search, contentDescription = null, modifier = Modifier.size(16.dp))
                }
                Spacer(Modifier.width(7.dp))
                Text(buttonLabel, fontFamily = ShieldOrbitron, fontWeight = FontWeight.Bold, fontSize = 12.sp, letterSpacing = 1.3.sp)
            }
            // This note covers only the disabled-backend case; blank input disables the button
            // with no message.
            if (!enabled) {
                Text(pick(L,
                    "Enable Shield and wait for the backend to inspect.",
                    "Включите Shield и дождитесь backend для проверки.",
                    "启用 Shield 并等待后端可用以进行检查。"
                ), modifier = Modifier.padding(top = 6.dp),
                    color = ShieldTheme.textMuted, fontSize = 10.sp, fontFamily = ShieldExo2)
            }
            // An earlier result stays visible during a new inspection unless the caller sets it to
            // null.
            if (result != null) {
                Spacer(Modifier.height(12.dp))
                ManualVerdictCard(result)
            }
        }
    }
}
