/*
 * Turns a per-entry contentType function into an index-based one by reading items[index].
 */
package club.telvilix.vpn.ui

private class SplitTunnelItemContentType(
    private val contentType: (SplitTunnelAppEntry) -> Any?,
    private val items: List<SplitTunnelAppEntry>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
