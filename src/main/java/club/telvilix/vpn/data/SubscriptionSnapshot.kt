/*
 * Subscription state: whether it is active, when it expires, and where it came from.
 */
package club.telvilix.vpn.data

data class SubscriptionSnapshot(
    val active: Boolean,
    val expireAt: Long,
    val source: String = "",
    val sourceId: String = ""
)
