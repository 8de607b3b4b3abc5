/*
 * Orders entries by label, ignoring case, by comparing lowercased copies with compareValues, so
 * "b" and "B" tie.
 */
package club.telvilix.vpn.ui

import kotlin.comparisons.compareValues

private class SplitTunnelLabelComparator : Comparator<SplitTunnelAppEntry> {
    override fun compare(a: SplitTunnelAppEntry, b: SplitTunnelAppEntry): Int =
        compareValues(a.label.lowercase(), b.label.lowercase())
}
