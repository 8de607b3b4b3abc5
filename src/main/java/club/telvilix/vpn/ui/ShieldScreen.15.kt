package club.telvilix.vpn.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.ui.graphics.Color
import club.telvilix.vpn.data.ShieldClient
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

private fun formatShieldTime(epochSeconds: Long): String {
    // Zero or negative means no timestamp, so a placeholder is shown.
    if (epochSeconds <= 0L) return "--:--"
    // Seconds become milliseconds, so 1_000 becomes 1_000_000. The time is formatted in the
    // device's default time zone.
    return SimpleDateFormat("HH:mm", Locale.US).format(Date(epochSeconds * 1000L))
}

private fun shieldToneColor(tone: ShieldTone): Color = when (tone) {
    ShieldTone.OK -> ShieldTheme.ok
    ShieldTone.WARN -> ShieldTheme.warn
    ShieldTone.DANGER -> ShieldTheme.danger
    ShieldTone.INFO -> ShieldTheme.accentLight
    ShieldTone.OFF -> ShieldTheme.textMuted
}

/**
 * Only "missing" maps to DANGER. Null and any unrecognised status fall back to WARN rather than
 * OFF.
 */
private fun String?.toShieldTone(): ShieldTone = when (this?.lowercase(Locale.US)) {
    "ready" -> ShieldTone.OK
    "degraded" -> ShieldTone.WARN
    "missing" -> ShieldTone.DANGER
    else -> ShieldTone.WARN
}

private fun localizedShieldStatusLabel(
    status: String?,
    language: AppLanguage,
    unavailableLabel: String = pick(language, "Unavailable", "Недоступно", "不可用")
): String = when (status?.lowercase(Locale.US)) {
    "ready" -> pick(language, "Ready", "Готово", "就绪")
    "degraded" -> pick(language, "Degraded", "Ограничено", "降级")
    "missing" -> pick(language, "Missing", "Недоступно", "缺失")
    else -> unavailableLabel
}

private fun unavailableShieldModules(language: AppLanguage, healthError: String?): List<ShieldModule> {
    val unavailableLabel = localizedShieldStatusLabel(null, language)
    // A health error, when present, replaces the loading text as the summary.
    val unavailableSummary = healthError ?: pick(language, "Loading Shield health", "Загружаем состояние Shield", "正在加载 Shield 状态")
    return listOf(
        ShieldModule("⌖", "Malicious domain blocking", unavailableSummary, healthError, ShieldTone.WARN, unavailableLabel),
        ShieldModule("◎", "Recipient check", unavailableSummary, healthError, ShieldTone.WARN, unavailableLabel)
    )
}

private fun ShieldClient.HealthSnapshot.toUiModules(language: AppLanguage): List<ShieldModule> {
    // If two components share a name, associateBy keeps the last one.
    val mapped = components.associateBy { it.component }

    fun module(glyph: String, key: String, title: String): ShieldModule {
        val component = mapped[key]
        val status = component?.status
        return ShieldModule(
            glyph = glyph,
            title = title,
            summary = component?.summary?.takeIf { it.isNotBlank() } ?: pick(language, "Summary unavailable from live health response", "Summary недоступен в live health response", "实时健康响应未提供摘要"),
            line = component?.details,
            tone = status.toShieldTone(),
            badge = localizedShieldStatusLabel(status, language)
        )
    }

    // Only these two keys are shown and other components are dropped. A key absent from the
    // snapshot still yields a module, with a WARN tone and the "Unavailable" badge.
    return listOf(
        module("⌖", "DomainIntel", "Malicious domain blocking"),
        module("◎", "RecipientGuard", "Recipient check")
    )
}

fun requestShieldBatteryExemption(context: Context) {
    val powerManager = context.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return
    if (powerManager.isIgnoringBatteryOptimizations(context.packageName)) return
    val uri = Uri.parse("package:${context.packageName}")
    // NEW_TASK is needed because the context may not be an Activity.
    val requestIntent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, uri)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // If the direct request can't be shown, open the general battery optimization settings instead.
    runCatching { context.startActivity(requestIntent) }.onFailure {
        // Failures here are ignored, so the call never throws.
        runCatching {
            context.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}

fun setShieldForegroundService(context: Context, enabled: Boolean) = Unit

fun refreshShieldForegroundNotification(context: Context) = Unit

private fun formatShieldCount(value: Long?): String {
    // Null or negative counts show "--". With US grouping, 1234567 becomes "1,234,567".
    if (value == null || value < 0L) return "--"
    return DecimalFormat("#,##0", DecimalFormatSymbols(Locale.US)).format(value)
}
