/*
 * Immutable alert record carrying time, tone, module, title, detail and a transaction signature.
 */
package club.telvilix.vpn.ui

data class ShieldAlert(
    val id: Long,
    val time: String,
    val tone: ShieldTone,
    val module: String,
    val title: String,
    val detail: String,
    val txSignature: String
)
