/*
 * Payment status with an optional VPN key; the expiry defaults to 0.
 */
package club.telvilix.vpn.data

data class PaymentStatus(
    val status: String,
    val vpnKey: String? = null,
    val expireAt: Long = 0,
)
