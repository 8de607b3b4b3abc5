/*
 * Shows one small line of secondary-coloured text listing the free plan's limits, with the wording
 * passed to pick in three fixed variants and chosen for appLanguage.
 */
package club.telvilix.vpn.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable fun FreePlanHint(appLanguage: AppLanguage) {
    // Only the text depends on appLanguage, while padding, colour, size and font stay the same for
    // every language.
    Text(pick(appLanguage,
        "Free plan: 1 DE location, up to 10 Mbit, 30 GB/mo, wallet-bound. No payment required.",
        "Бесплатный план: 1 локация DE, до 10 Мбит, 30 ГБ/мес, привязка к кошельку. Оплата не требуется.",
        "免费套餐：1 个 DE 节点、最高 10 Mbit、30 GB/月、钱包绑定。无需付款。"),
        modifier = Modifier.padding(14.dp), color = appTextSecondary,
        fontSize = 12.sp, fontFamily = SubExo2, fontWeight = FontWeight.Medium)
}
