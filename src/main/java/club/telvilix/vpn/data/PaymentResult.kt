/*
 * Holds the identifiers, redirect URL and amount returned by createPayment.
 */
package club.telvilix.vpn.data

data class PaymentResult(
    val paymentId: String,
    val paymentUrl: String,
    val amount: Int,
)
