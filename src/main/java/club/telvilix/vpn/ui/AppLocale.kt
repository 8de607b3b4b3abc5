package club.telvilix.vpn.ui

/** Текущий язык, доступный вне Compose */
object AppLocale {
    /**
     * Volatile, so a language set on one thread is seen by tr() on others.
     */
    @Volatile
    var current: AppLanguage = AppLanguage.EN
}
