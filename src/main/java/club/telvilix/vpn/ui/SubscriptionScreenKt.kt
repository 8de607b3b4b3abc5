package club.telvilix.vpn.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import club.telvilix.vpn.data.ShieldClient
import club.telvilix.vpn.data.ShieldClient.Verdict

private val SubOrbitron = appOrbitronFamily
val SubExo2 = appExo2Family

/**
 * Modal summary of a Shield inspection result: the verdict sets the accent colour, icon, title and
 * subtitle, followed by source, confidence and reasons. The caller decides what Continue and
 * Cancel do.
 */
@Composable
private fun ShieldTxReviewDialog(
    language: AppLanguage,
    result: ShieldClient.InspectResult,
    onContinue: () -> Unit,
    onCancel: () -> Unit,
) {
    // Chooses the surface colour the background gradient fades into, the app surface in dark mode
    // and white otherwise.
    val dark = AppColors.isDark()
    // Each when over the verdict is an exhaustive expression, so adding a Verdict value fails to
    // compile here and in the title, subtitle and icon blocks until all four are updated. UNKNOWN
    // shares the WARN amber.
    val accentColor = when (result.verdict) {
        Verdict.BLOCK   -> appRed
        Verdict.WARN    -> appAmber
        Verdict.UNKNOWN -> appAmber
        Verdict.ALLOW   -> appGreen
    }
    val title = when (result.verdict) {
        // Every pick call in this file passes English, Russian, then Chinese; keep that order when
        // adding strings.
        Verdict.BLOCK   -> language.pick("TRANSACTION BLOCKED", "ТРАНЗАКЦИЯ ЗАБЛОКИРОВАНА", "交易被拦截")
        Verdict.WARN    -> language.pick("SUSPICIOUS TRANSACTION", "ПОДОЗРИТЕЛЬНАЯ ТРАНЗАКЦИЯ", "可疑交易")
        Verdict.UNKNOWN -> language.pick("CHECK UNAVAILABLE", "ПРОВЕРКА НЕДОСТУПНА", "检查不可用")
        Verdict.ALLOW   -> language.pick("TRANSACTION SAFE", "ТРАНЗАКЦИЯ БЕЗОПАСНА", "交易安全")
    }
    val subtitle = when (result.verdict) {
        Verdict.BLOCK   -> language.pick(
            "Shield flagged this payment transaction as dangerous.",
            "Shield пометил эту транзакцию как опасную.",
            "Shield 将此支付交易标记为危险。"
        )
        Verdict.WARN    -> language.pick(
            "Shield flagged concerns with this transaction.",
            "Shield обнаружил проблемы с транзакцией.",
            "Shield 对此交易发出警告。"
        )
        Verdict.UNKNOWN -> language.pick(
            "Shield inspection is currently unavailable. You can proceed at your own risk.",
            "Проверка Shield временно недоступна. Можно продолжить на свой риск.",
            "Shield 检查暂不可用。您可以自行决定是否继续。"
        )
        Verdict.ALLOW   -> language.pick(
            "No issues detected with this transaction.",
            "Проблем с транзакцией не обнаружено.",
            "未检测到此交易存在问题。"
        )
    }

    // Dismissing with back or an outside tap calls onCancel, so leaving the dialog without a
    // button press never counts as continuing.
    Dialog(onDismissRequest = onCancel) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(24.dp))
                .background(
                    Brush.radialGradient(
                        colors      = listOf(accentColor.copy(alpha = 0.14f), if (dark) appSurface1 else Color.White),
                        radius      = 800f,
                    )
                )
                .border(1.dp, accentColor.copy(alpha = 0.35f), RoundedCornerShape(24.dp))
        ) {
            Column {
                // ── Header ────────────────────────────────────────────────────
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(
                            Brush.verticalGradient(
                                listOf(accentColor.copy(alpha = 0.12f), Color.Transparent)
                            )
                        )
                        .padding(horizontal = 20.dp, vertical = 20.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Box(
                            modifier = Modifier
                                .size(64.dp)
                                .clip(CircleShape)
                                .background(accentColor.copy(alpha = 0.14f))
                                .border(1.5.dp, accentColor, CircleShape),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                when (result.verdict) {
                                    Verdict.BLOCK   -> "✕"
                                    Verdict.WARN    -> "⚠"
                                    Verdict.UNKNOWN -> "?"
                                    Verdict.ALLOW   -> "✓"
                                },
                                color = accentColor,
                                fontSize = 26.sp,
                                fontWeight = FontWeight.Bold,
                                fontFamily = SubExo2,
                            )
                        }
                        Spacer(Modifier.height(12.dp))
                        Text(
                            title,
                            color = accentColor,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.ExtraBold,
                            fontFamily = SubOrbitron,
                            letterSpacing = 0.8.sp,
                            textAlign = TextAlign.Center,
                        )
                        Spacer(Modifier.height(6.dp))
                        Text(
                            subtitle,
                            color = appTextSecondary,
                            fontSize = 12.sp,
                            fontFamily = SubExo2,
                            textAlign = TextAlign.Center,
                            lineHeight = 17.sp,
                        )
                    }
                }

                // Thin divider tinted with the accent, separating the header from the details.
                Box(Modifier.fillMaxWidth().height(1.dp).background(accentColor.copy(alpha = 0.20f)))

                // ── Reasons + actions ─────────────────────────────────────────
                Column(
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Source and confidence
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .background(accentColor.copy(alpha = 0.08f))
                            .border(1.dp, accentColor.copy(alpha = 0.18f), RoundedCornerShape(12.dp))
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            // The Shield label stays the same in every language, matching the
                            // subtitles, which keep the name untranslated.
                            Text("Shield", color = appTextPrimary, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, fontFamily = SubOrbitron)
                            // A blank source is skipped entirely rather than leaving an empty gap
                            // under the label.
                            if (result.source.isNotBlank()) {
                                Text(result.source, color = accentColor, fontSize = 10.sp, fontFamily = SubExo2, modifier = Modifier.padding(top = 2.dp))
                            }
                        }
                        // Confidence is printed as given with a percent sign appended, e.g. 87
                        // becomes "87%"; nothing here clamps or rounds it.
                        Text("${result.confidence}%", color = accentColor, fontSize = 13.sp, fontWeight = FontWeight.Bold, fontFamily = SubOrbitron)
                    }

                    // Reasons
                    val reasonsOnly = result.reasons.filter(String::isNotBlank)
                    // Blank reasons are dropped first, so an empty list or one holding only blank
                    // strings hides the DETAILS header as well as the bullets.
                    if (reasonsOnly.isNotEmpty()) {
                        Spacer(Modifier.height(12.dp))
                        Text(
                            language.pick("DETAILS", "ПОДРОБНОСТИ", "详情"),
                            color = appTextMuted,
                            fontSize = 9.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = SubOrbitron,
                            letterSpacing = 1.5.sp,
                        )
                        Spacer(Modifier.height(6.dp))
                        reasonsOnly.forEach { reason ->
                            Row(
                                modifier = Modifier.padding(bottom = 6.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                // The 5 dp top padding centres the 5 dp dot on the first text
                                // line: 5 + 2.5 = 7.5 dp, close to half of the 16 sp line height.
                                Box(
                                    Modifier
                                        .padding(top = 5.dp)
                                        .size(5.dp)
                                        .background(accentColor, CircleShape)
                                )
                                Spacer(Modifier.width(8.dp))
                                Text(
                                    reason,
                                    color = appTextSecondary,
                                    fontSize = 11.sp,
                                    fontFamily = SubExo2,
                                    lineHeight = 16.sp,
                                )
                            }
                        }
                    }

                    Spacer(Modifier.height(14.dp))

                    // One Continue button is shown for all four verdicts; only its container
                    // colour follows the verdict.
                    Button(
                        onClick = onContinue,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(48.dp),
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = accentColor,
                            contentColor   = Color.White,
                        )
                    ) {
                        Text(language.pick("CONTINUE", "ПРОДОЛЖИТЬ", "继续"), fontFamily = SubOrbitron)
                    }
                    Spacer(Modifier.height(8.dp))
                    OutlinedButton(
                        onClick = onCancel,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(44.dp),
                        shape = RoundedCornerShape(14.dp),
                        border = BorderStroke(1.dp, appTextMuted.copy(alpha = 0.40f)),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = appTextSecondary)
                    ) {
                        Text(language.pick("CANCEL", "ОТМЕНА", "取消"), fontFamily = SubOrbitron)
                    }
                }
            }
        }
    }
}
