package club.telvilix.vpn.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import club.telvilix.vpn.data.ShieldClient

/**
 * Every label in this panel uses this one font family, so changing it restyles all of them.
 */
val ShieldExo2 = appExo2Family

/**
 * Stateless panel: field values, inspecting flags and results all come from the caller, which must
 * feed each on...Change back into the matching value or typed text will not appear.
 */
@Composable
private fun ManualInspectPanel(
    canInspect: Boolean,
    busy: Boolean,
    domain: String,
    recipient: String,
    transaction: String,
    onDomainChange: (String) -> Unit,
    onRecipientChange: (String) -> Unit,
    onTransactionChange: (String) -> Unit,
    domainInspecting: Boolean,
    recipientInspecting: Boolean,
    transactionInspecting: Boolean,
    domainResult: ShieldClient.InspectResult?,
    recipientResult: ShieldClient.InspectResult?,
    transactionResult: ShieldClient.InspectResult?,
    onInspectDomain: () -> Unit,
    onInspectRecipient: () -> Unit,
    onInspectTransaction: () -> Unit,
    onRefreshHealth: () -> Unit,
    healthError: String?,
) {
    // Read once so every pick() below uses the same language; pick takes the English, Russian and
    // Chinese text in that order.
    val lang = LocalAppLanguage.current
    Column {
        // Backend health warning with a retry action
        if (!busy && healthError != null) {
            PGCard(Modifier.fillMaxWidth().padding(horizontal = 16.dp), radius = 12.dp, padding = 14.dp) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(pick(lang, "Backend unavailable", "Backend недоступен", "后端不可用"), color = ShieldTheme.warn, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, fontFamily = ShieldExo2)
                        // The null check above smart-casts healthError to String here.
                        Text(healthError, Modifier.padding(top = 2.dp), color = ShieldTheme.textSec, fontSize = 10.5f.sp, fontFamily = ShieldExo2)
                    }
                    // Retry only calls onRefreshHealth; the warning stays until the caller clears
                    // healthError.
                    TextButton(onClick = onRefreshHealth) {
                        HealthRetryLabel(lang)
                    }
                }
            }
            // Inside the if, so this gap exists only while the warning is shown.
            Spacer(Modifier.height(12.dp))
        }
        // The three cards share one layout and differ only in texts, their own state and
        // callbacks, so one card's result never shows under another.
        ManualInspectCard(
            title = pick(lang, "Domain", "Домен", "域名"),
            hint = pick(lang, "dApp domain, e.g. app.example.io", "Домен dApp, напр. app.example.io", "dApp 域名，例如 app.example.io"),
            value = domain,
            onValueChange = onDomainChange,
            inspecting = domainInspecting,
            canInspect = canInspect && busy,
            result = domainResult,
            onInspect = onInspectDomain,
            inspectLabel = pick(lang, "Inspect domain", "Проверить домен", "检查域名"),
        )
        Spacer(Modifier.height(12.dp))
        ManualInspectCard(
            title = pick(lang, "Recipient", "Получатель", "收款方"),
            hint = pick(lang, "Recipient address to send to", "Адрес получателя для отправки", "要转账的收款地址"),
            value = recipient,
            onValueChange = onRecipientChange,
            inspecting = recipientInspecting,
            canInspect = canInspect && busy,
            result = recipientResult,
            onInspect = onInspectRecipient,
            inspectLabel = pick(lang, "Inspect recipient", "Проверить получателя", "检查收款方"),
        )
        Spacer(Modifier.height(12.dp))
        ManualInspectCard(
            title = pick(lang, "Transaction", "Транзакция", "交易"),
            hint = pick(lang, "base64 transaction the wallet is about to sign", "base64-транзакция перед подписью", "钱包即将签名的 base64 交易"),
            value = transaction,
            onValueChange = onTransactionChange,
            inspecting = transactionInspecting,
            canInspect = canInspect && busy,
            result = transactionResult,
            onInspect = onInspectTransaction,
            inspectLabel = pick(lang, "Inspect transaction", "Проверить транзакцию", "检查交易"),
            false,
        )
    }
}
