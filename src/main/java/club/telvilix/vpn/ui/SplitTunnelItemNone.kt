/*
 * A function object that ignores its argument and always returns null.
 */
package club.telvilix.vpn.ui

private object SplitTunnelItemNone : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
