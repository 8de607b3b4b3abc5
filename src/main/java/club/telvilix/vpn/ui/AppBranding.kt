/*
 * Maps the theme flag to a drawable resource id for the logo.
 */
package club.telvilix.vpn.ui

import club.telvilix.vpn.R

/** Логотип внутри приложения. */
object AppBranding {
    fun inAppLogo(isDarkTheme: Boolean): Int =
        if (isDarkTheme) R.drawable.logo_prism else R.drawable.logo_prism
}
