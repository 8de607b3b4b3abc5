/*
 * Shows a dialog where the user types a domain and checks it against the shield's block rules
 * through ShieldClient.inspectDomain. Each check runs as a coroutine in the caller's scope and
 * writes its verdict or error message back into remembered Compose state. A generation counter
 * ties every coroutine to the input it started from. Editing the text or starting another check
 * bumps that counter, so a reply that arrives late is dropped instead of overwriting newer state.
 */
package club.telvilix.vpn.ui

import android.content.Context
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.BugReport
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import club.telvilix.vpn.data.ShieldClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun ShieldQuickInspectDialog(
    language: AppLanguage,
    scope: CoroutineScope,
    context: Context,
    onDismiss: () -> Unit,
) {
    var input by remember { mutableStateOf("") }
    var result by remember { mutableStateOf<ShieldClient.InspectResult?>(null) }
    var isChecking by remember { mutableStateOf(false) }
    // Monotonic token for the latest request: only the coroutine whose captured value still equals
    // it may publish result, errorMsg or clear isChecking.
    var generation by remember { mutableStateOf(0) }
    var errorMsg by remember { mutableStateOf("") }

    fun doCheck() {
        val target = input.trim()
        // Blank or whitespace-only input starts no coroutine and leaves the previous state shown.
        if (target.isEmpty()) return
        // Pre-increment captures the new value; e.g. clicks give gen 1 then 2, and if the reply
        // for 1 lands after 2 started, 1 != 2 so it is discarded.
        val gen = ++generation
        scope.launch {
            // These resets run unguarded, since this coroutine is the newest one at launch.
            isChecking = true
            errorMsg = ""
            result = null
            try {
                val r = ShieldClient.inspectDomain(target)
                if (gen == generation) result = r
            } catch (e: Exception) {
                // When the exception carries no message, a localized fallback is shown so the
                // error line is never blank.
                if (gen == generation) errorMsg = e.message ?: pick(language, "Check failed", "Ошибка проверки", "检查失败")
            } finally {
                // Guarded so an older check finishing late cannot clear the flag while a newer
                // check is still running.
                if (gen == generation) isChecking = false
            }
        }
    }

    Dialog(onDismissRequest = onDismiss) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(20.dp),
            color = appSurface1,
            border = BorderStroke(1.dp, appBorder),
        ) {
            Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                BasicText(
                    text = pick(language, "QUICK CHECK", "БЫСТРАЯ ПРОВЕРКА", "快速检查"),
                    style = TextStyle(
                        color = appAccent,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.ExtraBold,
                        fontFamily = appMonoFontFamily,
                        letterSpacing = 1.8.sp,
                    ),
                )
                SettingsTextField(
                    value = input,
                    onValueChange = { input = it; result = null; errorMsg = ""; generation++; isChecking = false },
                    hint = "example.com",
                    icon = Icons.Rounded.BugReport,
                    color = cBlue,
                )
                if (errorMsg.isNotEmpty()) {
                    BasicText(errorMsg, style = TextStyle(color = cPink, fontSize = 11.sp, fontFamily = appMonoFontFamily))
                }
                // The verdict card appears only after a successful reply from the current
                // generation.
                result?.let { r ->
                    val tint = if (r.isBlocked) cPink else cGreen
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(14.dp),
                        color = appSurface2,
                        border = BorderStroke(1.dp, tint.copy(alpha = 0.4f)),
                    ) {
                        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            BasicText(
                                text = r.domain.uppercase(),
                                style = TextStyle(color = appOnSurface, fontSize = 12.sp, fontWeight = FontWeight.Bold, fontFamily = appMonoFontFamily),
                            )
                            BasicText(
                                text = when {
                                    // Order matters because a custom-rule hit also has isBlocked
                                    // set; isBlocked=true with isCustom=true gets the custom
                                    // label, while isCustom=true with isBlocked=false falls
                                    // through to NOT BLOCKED.
                                    r.isBlocked && r.isCustom -> pick(language, "BLOCKED (custom rule)", "ЗАБЛОКИРОВАН (свое правило)", "已拦截（自定义规则）")
                                    r.isBlocked -> pick(language, "BLOCKED (Trillion list)", "ЗАБЛОКИРОВАН (список Trillion)", "已拦截（Trillion 列表）")
                                    else -> pick(language, "NOT BLOCKED", "НЕ ЗАБЛОКИРОВАН", "未拦截")
                                },
                                style = TextStyle(color = tint, fontSize = 11.sp, fontWeight = FontWeight.Bold, fontFamily = appMonoFontFamily),
                            )
                        }
                    }
                }
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
                    // Each click calls doCheck, so repeated clicks start new coroutines and the
                    // generation check keeps only the last one's outcome.
                    PrismText(
                        text = pick(language, "CHECK", "ПРОВЕРИТЬ", "检查"),
                        color = cGreen,
                        onClick = { doCheck() },
                    )
                }
            }
        }
    }
}
