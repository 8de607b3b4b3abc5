/*
 * Turns a per-entry key function into an index-based one by reading items[index].
 */
package club.telvilix.vpn.ui

private class SplitTunnelItemKey(
    private val key: (SplitTunnelAppEntry) -> Any,
    private val items: List<SplitTunnelAppEntry>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
