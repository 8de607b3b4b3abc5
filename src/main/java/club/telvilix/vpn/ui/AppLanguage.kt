package club.telvilix.vpn.ui

/** UI language. */
enum class AppLanguage(val id: String) {
    EN("en"),
    RU("ru"),
    ZH("zh");

    companion object {
        /**
         * Case-insensitive. Unknown or empty ids fall back to EN, and so does "ru-RU".
         */
        fun fromId(id: String): AppLanguage = when (id.lowercase()) {
            "ru" -> RU
            "zh", "zh-cn", "cn" -> ZH
            else -> EN
        }
    }
}
