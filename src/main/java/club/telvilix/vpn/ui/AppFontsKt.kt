/*
 * Builds the two font families used by the interface, each from a single font resource registered
 * under four weights. Normal, Medium, SemiBold and Bold therefore all resolve to the same file
 * within a family. Public getters expose the private families, so callers never construct a
 * FontFamily themselves.
 */
package club.telvilix.vpn.ui

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import club.telvilix.vpn.R

private val AppOrbitronFamily = FontFamily(
    Font(R.font.orbitron, FontWeight.Normal),
    Font(R.font.orbitron, FontWeight.Medium),
    Font(R.font.orbitron, FontWeight.SemiBold),
    Font(R.font.orbitron, FontWeight.Bold),
)

private val AppExo2Family = FontFamily(
    Font(R.font.exo2, FontWeight.Normal),
    Font(R.font.exo2, FontWeight.Medium),
    Font(R.font.exo2, FontWeight.SemiBold),
    Font(R.font.exo2, FontWeight.Bold),
)

/** Заголовки, бренд, подписи секций. */
val appOrbitronFamily: FontFamily get() = AppOrbitronFamily

/** Основной текст интерфейса. */
val appExo2Family: FontFamily get() = AppExo2Family
