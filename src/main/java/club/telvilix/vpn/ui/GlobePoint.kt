/*
 * Pairs a latitude and a longitude, as floats, with a country string.
 */
package club.telvilix.vpn.ui

data class GlobePoint(
    val lat: Float,
    val lon: Float,
    val country: String
)
