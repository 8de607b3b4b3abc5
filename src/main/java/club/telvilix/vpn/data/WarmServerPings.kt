package club.telvilix.vpn.data

import android.content.Context
import club.telvilix.vpn.wallet.SubscriptionGate
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/** Measures every online catalogue server (results land in ServerPingProbe's cache). */
private suspend fun measureCatalogLatencies(): List<Pair<String, Long>> = coroutineScope {
    RemoteServerCatalog.servers.value
        .filter { it.host.isNotBlank() && it.status == "online" }
        .map { entry -> async { entry.id to ServerPingProbe.measureServerLatency(entry.host) } }
        .awaitAll()
}

/** Refreshes the cached server pings the server list shows. */
suspend fun warmServerPings(context: Context) {
    measureCatalogLatencies()
}

/**
 * The id of the online server with the lowest ping; without an active subscription only the free
 * servers take part. Throws when none answers.
 */
suspend fun resolveFastestServerId(context: Context): String {
    val subscribed = SubscriptionGate.hasActiveSubscription(context)
    return measureCatalogLatencies()
        .filter { it.second >= 0L && (subscribed || it.first in SubscriptionGate.FREE_SERVER_IDS) }
        .minByOrNull { it.second }
        ?.first
        ?: throw IllegalStateException("No server answered the ping")
}
