/*
 * Draws the Shield quick-inspect dialog body from MutableState objects passed in by the caller, so
 * the caller can read the same values and they persist across recompositions. Editing the field
 * writes to input and clears any earlier result and error. The Check button passes the scope and
 * these states to doCheck. The error line and verdict card appear only while errorMsg is non-blank
 * or result is non-null.
 */
package club.telvilix.vpn.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import club.telvilix.vpn.data.ShieldClient

import kotlinx.coroutines.CoroutineScope

/**
 * Body of the Shield quick-inspect dialog: input field, verdict card and action buttons.
 */
class ShieldQuickInspectContent(
    private val language: AppLanguage,
    private val input: MutableState<String>,
    private val result: MutableState<ShieldClient.InspectResult?>,
    private val errorMsg: MutableState<String>,
    private val onDismiss: () -> Unit,
    private val scope: CoroutineScope,
    private val isChecking: MutableState<Boolean>,
) {
    @Composable
    fun Content() {
        Column(
            modifier = Modifier.padding(20.dp),
        ) {
            Text(
                pick(language, "Check address or site", "Проверить адрес или сайт", "检查地址或网站"),
                color = appTextPrimary, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, fontFamily = OrbitronFamily,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                pick(language, "Enter a dApp domain or Solana address to check.", "Введите домен dApp или адрес Solana для проверки.", "输入 dApp 域名或 Solana 地址以检查。"),
                color = appTextSecondary, fontSize = 12.sp, fontFamily = Exo2Family,
            )
            Spacer(Modifier.height(14.dp))

            // Delegating to input means reads here subscribe this composable to the state, and
            // writes in onValueChange update the caller's state directly.
            var inputValue by input
            // Each keystroke resets result to null and errorMsg to empty, so a verdict or error
            // from earlier text is never shown beside new text.
            OutlinedTextField(
                value = inputValue,
                onValueChange = {
                    inputValue = it
                    result.value = null
                    errorMsg.value = ""
                },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                label = { ShieldInputLabel(language) },
                placeholder = { Text("example.com", color = appTextMuted) },
                textStyle = MaterialTheme.typography.bodyMedium.copy(color = appTextPrimary),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = appAccent, unfocusedBorderColor = appBorder,
                ),
            )

            // isNotBlank hides the line for whitespace-only messages as well as the empty string
            // that onValueChange sets.
            if (errorMsg.value.isNotBlank()) {
                Spacer(Modifier.height(6.dp))
                Text(errorMsg.value, color = appRed, fontSize = 11.sp, fontFamily = Exo2Family)
            }

            // The card exists only while result holds a value, which is never true right after an
            // edit because editing sets it to null.
            result.value?.let { r ->
                Spacer(Modifier.height(10.dp))
                // As an expression, this when must cover every Verdict value. Each branch pairs
                // the card colour with the localized label, with UNKNOWN falling back to the muted
                // text colour.
                val (vc, vt) = when (r.verdict) {
                    ShieldClient.Verdict.ALLOW -> appGreen to pick(language, "ALLOW", "ALLOW", "允许")
                    ShieldClient.Verdict.WARN -> appAmber to pick(language, "WARN", "WARN", "警告")
                    ShieldClient.Verdict.BLOCK -> appRed to pick(language, "BLOCK", "BLOCK", "封锁")
                    ShieldClient.Verdict.UNKNOWN -> appTextMuted to pick(language, "UNKNOWN", "UNKNOWN", "未知")
                }
                // The fill uses the verdict colour at 12 percent opacity at night and 9 percent
                // otherwise, while the border keeps a fixed 30 percent in both themes.
                Surface(shape = RoundedCornerShape(12.dp), color = vc.copy(alpha = if (isNight()) 0.12f else 0.09f), border = BorderStroke(1.dp, vc.copy(alpha = 0.30f))) {
                    ShieldVerdictLabel(vt, vc, r)
                }
            }

            Spacer(Modifier.height(16.dp))
            // Both buttons take weight 1f, so they split the row width equally whatever their
            // label lengths.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Close only calls onDismiss. It leaves input, result and errorMsg as they are,
                // and those states belong to the caller.
                OutlinedButton(onDismiss, modifier = Modifier.weight(1f), shape = RoundedCornerShape(12.dp),
                    border = BorderStroke(1.dp, appBorder)) {
                    ShieldCloseLabel(language)
                }
                // The enabled rule trims first, so input such as three spaces keeps Check
                // disabled. Check also stays disabled while isChecking is true, which blocks a
                // second doCheck from being launched during a running one.
                Button(
                    onClick = {
                        doCheck(scope, input, language, isChecking, errorMsg, result)
                    },
                    modifier = Modifier.weight(1f),
                    enabled = inputValue.trim().isNotEmpty() && !isChecking.value,
                    shape = RoundedCornerShape(12.dp),
                    colors = prismPrimaryButtonColors(),
                ) {
                    // The label receives the isChecking state itself rather than its current
                    // value.
                    ShieldCheckLabel(language, isChecking)
                }
            }
        }
    }
}
