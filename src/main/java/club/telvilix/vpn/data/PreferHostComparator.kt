/*
 * Orders locate endpoints so those whose download URL host equals the given host, ignoring case,
 * come first.
 */
package club.telvilix.vpn.data

import java.net.URI
import kotlin.comparisons.compareValues

/** Orders endpoints whose download host matches [host] first. */
public class PreferHostComparator public constructor(private val host: String) :
    Comparator<Ndt7Client.LocateEndpoint> {
    public override fun compare(a: Ndt7Client.LocateEndpoint, b: Ndt7Client.LocateEndpoint): Int {
        // Reversed arguments put matching endpoints before non-matching ones.
        return compareValues(matchesHost(b), matchesHost(a))
    }

    private fun matchesHost(endpoint: Ndt7Client.LocateEndpoint): Boolean {
        // Unparseable URLs or ones without a host count as non-matching.
        return runCatching { URI(endpoint.downloadUrl).host?.equals(host, ignoreCase = true) == true }.getOrDefault(
            false
        )
    }
}
