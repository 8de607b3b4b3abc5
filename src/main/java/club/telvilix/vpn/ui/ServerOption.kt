/*
 * Holds one server's display data, with English, Russian and Chinese variants of city, country and
 * badge passed in that order to AppLanguage.pick, plus transport and FEC tuning flags and optional
 * load figures. Latency and load labels are formatted here, and cached latency is looked up in
 * ServerPingProbe by host.
 */
package club.telvilix.vpn.ui

import androidx.compose.ui.graphics.Color
import club.telvilix.vpn.data.ServerPingProbe
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

data class ServerOption(
    val id: String,
    val flag: String,
    val cityEn: String,
    val cityRu: String,
    val cityZh: String,
    val countryEn: String,
    val countryRu: String,
    val countryZh: String,
    val badgeEn: String,
    val badgeRu: String,
    val badgeZh: String,
    val host: String,
    val fallbackLatencyMs: Int,
    val statusColor: Color,
    val disabledTransports: List<String> = emptyList(),
    val disablePq: Boolean = false,
    val enableFec: Boolean = false,
    val fecRedundancyPercent: Int = 30,
    val loadPercent: Double = -1.0,
    val activeConnections: Int = -1
) {
    /**
     * Load info counts as present when either field is non-negative, so the -1 defaults mark both
     * as unknown.
     */
    fun hasLoadInfo(): Boolean = loadPercent >= 0.0 || activeConnections >= 0

    /**
     * Negative loads print as 0%, and 42.6 rounds to 43%.
     */
    fun loadPercentLabel(): String = "${loadPercent.coerceAtLeast(0.0).roundToInt()}%"

    fun city(language: AppLanguage): String = language.pick(cityEn, cityRu, cityZh)

    fun country(language: AppLanguage): String = language.pick(countryEn, countryRu, countryZh)

    fun badge(language: AppLanguage): String = language.pick(badgeEn, badgeRu, badgeZh)

    fun pickerTitle(language: AppLanguage): String = city(language)

    // null means the latency has not been measured yet, a negative value means the probe failed
    fun latency(language: AppLanguage, measuredLatencyMs: Long?): String = when {
        measuredLatencyMs == null -> "..."
        measuredLatencyMs < 0L -> "—"
        else -> language.pick("$measuredLatencyMs ms", "$measuredLatencyMs мс", "$measuredLatencyMs 毫秒")
    }

    fun statusLine(language: AppLanguage): String = badge(language)

    fun displayName(language: AppLanguage): String = pickerTitle(language)

    /**
     * Looks up the cached latency by host, with fallbackLatencyMs passed as the fallback value.
     */
    fun cachedLatencyMs(): Long = ServerPingProbe.cachedLatencyOrFallback(host, fallbackLatencyMs)
}
