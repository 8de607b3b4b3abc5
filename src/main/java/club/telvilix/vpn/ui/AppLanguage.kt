/*
 * Defines the three UI languages and helpers that pick one of three literal strings for a
 * language. Screens read the active language from LocalAppLanguage and call pick or the label
 * helpers for home modes and acceleration profiles. resolveServerDisplayName builds the shown
 * server name: a specific remark is kept, and otherwise a location is looked up from the address
 * or SNI. LanguageSwitcher draws the EN · RU · 中文 row and saves a choice through VpnPrefs instead
 * of holding local state.
 */
package club.telvilix.vpn.ui

import androidx.compose.runtime.staticCompositionLocalOf
import club.telvilix.vpn.data.AccelProfile
import club.telvilix.vpn.data.VlessConfig
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.sp
import club.telvilix.vpn.data.VpnPrefs
import kotlinx.coroutines.launch
import androidx.compose.runtime.rememberCoroutineScope

/** UI language. */
enum class AppLanguage(val id: String) {
    EN("en"),
    RU("ru"),
    ZH("zh");

    companion object {
        /**
         * Matching lowercases but does not trim, so "RU" gives RU and "zh-CN" or "cn" give ZH,
         * while anything else, including blank or " ru", falls back to EN.
         */
        fun fromId(id: String): AppLanguage = when (id.lowercase()) {
            "ru" -> RU
            "zh", "zh-cn", "cn" -> ZH
            else -> EN
        }
    }
}

/**
 * Static local: EN applies when no provider is set, and providing a new value recomposes the whole
 * subtree under the provider.
 */
val LocalAppLanguage = staticCompositionLocalOf { AppLanguage.EN }

/** Локализация без Context */
fun tr(en: String, ru: String, zh: String): String =
    AppLocale.current.pick(en, ru, zh)

/**
 * The when is exhaustive over the enum, so adding a language stops this from compiling until a
 * branch is added, and every call site then needs a fourth string.
 */
fun AppLanguage.pick(en: String, ru: String, zh: String): String = when (this) {
    AppLanguage.EN -> en
    AppLanguage.RU -> ru
    AppLanguage.ZH -> zh
}

/** The same pick in the plain form the screens call: pick(lang, en, ru, zh). */
@JvmName("pickFor")
fun pick(lang: AppLanguage, en: String, ru: String, zh: String): String = lang.pick(en, ru, zh)

/**
 * Example: RU with HomeModePreset.BYPASS yields "Обход".
 */
fun AppLanguage.homeModeTitle(mode: HomeModePreset): String = when (mode) {
    HomeModePreset.AUTO -> pick("Auto", "Авто", "自动")
    HomeModePreset.BYPASS -> pick("Bypass", "Обход", "绕过")
    HomeModePreset.CUSTOM -> pick("Custom", "Кастомный", "自定义")
}

fun AppLanguage.accelProfileLabel(profile: AccelProfile): String = when (profile) {
    AccelProfile.BALANCED -> pick("Balanced", "Сбалансированный", "均衡")
    AccelProfile.TURBO -> pick("Turbo", "Турбо", "极速")
    AccelProfile.GAMING -> pick("Gaming", "Игровой", "游戏")
    AccelProfile.CUSTOM -> pick("Custom", "Кастомный", "自定义")
}

fun AppLanguage.accelProfileSubtitle(profile: AccelProfile): String = when (profile) {
    AccelProfile.BALANCED -> pick(
        "Auto transport · default settings",
        "Авто транспорт · стандартные настройки",
        "自动传输 · 默认设置",
    )
    // The Turbo and Gaming subtitles keep the PRISM names untranslated in every language.
    AccelProfile.TURBO -> pick(
        "PRISM Bolt · max throughput",
        "PRISM Bolt · максимальная скорость",
        "PRISM Bolt · 最大吞吐",
    )
    AccelProfile.GAMING -> pick(
        "PRISM Shadow · low latency",
        "PRISM Shadow · низкий пинг",
        "PRISM Shadow · 低延迟",
    )
    AccelProfile.CUSTOM -> pick(
        "Manual settings",
        "Ручные настройки",
        "手动设置",
    )
}

/** Локализованное название местоположения по адресу или SNI; null, если неизвестно */
private fun AppLanguage.localizedServerLocation(host: String): String? {
    // The host is trimmed and lowercased first, so every test below ignores case; a blank host
    // returns null, so the caller can try the SNI next.
    val h = host.trim().lowercase()
    if (h.isBlank()) return null
    // Checks run in order: fixed addresses, an .nl suffix or a place-name substring map to the
    // Netherlands, and the next group maps to Yandex Cloud in every language. Substring tests also
    // match any host that merely contains the word.
    return when {
        h == "203.0.113.10" ||
            h == "203.0.113.11" ||
            h.endsWith(".nl") ||
            "amsterdam" in h ||
            "netherlands" in h ->
            pick("Netherlands", "Нидерланды", "荷兰")
        h == "203.0.113.20" || "yandex" in h || "ya.ru" in h ->
            pick("Yandex Cloud", "Yandex Cloud", "Yandex Cloud")
        else -> null
    }
}

/**
 * A remark counts as generic when it is blank or contains one of the listed words anywhere,
 * ignoring case; "Admin 2" is generic, but "Trial server" is not, because "trial" must match
 * exactly.
 */
private fun String.isGenericServerRemark(): Boolean {
    val r = trim()
    if (r.isBlank()) return true
    return r.contains("ezclub", ignoreCase = true) ||
        r.contains("prism guard", ignoreCase = true) ||
        r.contains("prismguard", ignoreCase = true) ||
        r.contains("admin", ignoreCase = true) ||
        r.equals("EZclub VPN", ignoreCase = true) ||
        r.equals("Prism Guard", ignoreCase = true) ||
        r.equals("trial", ignoreCase = true)
}

/** Имя сервера с учётом языка UI */
fun AppLanguage.resolveServerDisplayName(config: VlessConfig?): String {
    // With no config, the name falls back to the Netherlands label.
    if (config == null) {
        return pick("Netherlands", "Нидерланды", "荷兰")
    }
    val remark = config.remark.trim()
    // The SNI is consulted only when the address gives no known location.
    val location = localizedServerLocation(config.address)
        ?: localizedServerLocation(config.sni)
    // Only generic remarks are replaced, by the first non-blank value in this order: known
    // location, raw address, raw SNI, then the Netherlands label.
    if (remark.isGenericServerRemark()) {
        return location
            ?: config.address.takeIf { it.isNotBlank() }
            ?: config.sni.takeIf { it.isNotBlank() }
            ?: pick("Netherlands", "Нидерланды", "荷兰")
    }
    // A specific remark is returned trimmed, even when the host maps to a known location.
    return remark
}

/** Переключатель языка EN | RU | 中文 */
@Composable
fun LanguageSwitcher() {
    val appLanguage = LocalAppLanguage.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    val languages = listOf(
        AppLanguage.EN to "EN",
        AppLanguage.RU to "RU",
        AppLanguage.ZH to "中文",
    )

    Row(
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Entries follow list order, and a muted separator precedes every entry except the first.
        languages.forEachIndexed { index, (lang, label) ->
            val selected = appLanguage == lang
            if (index > 0) {
                Text(
                    " · ",
                    color = AppColors.textMuted,
                    fontSize = 13.sp,
                    fontFamily = appExo2Family,
                )
            }
            // The selected language is drawn bold in accentLight, and the others in normal weight
            // and muted color.
            ClickableText(
                text = buildAnnotatedString {
                    withStyle(
                        SpanStyle(
                            color = if (selected) AppColors.accentLight else AppColors.textMuted,
                            fontSize = 13.sp,
                            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                            fontFamily = appExo2Family,
                        ),
                    ) { append(label) }
                },
                onClick = {
                    scope.launch {
                        // The save runs in the composition's coroutine scope, so it is cancelled
                        // if the switcher leaves composition first; the highlight moves only after
                        // LocalAppLanguage is provided with the new language.
                        VpnPrefs.setLanguage(context, lang.id)
                    }
                },
            )
        }
    }
}
