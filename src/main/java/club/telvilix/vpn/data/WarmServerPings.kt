package club.telvilix.vpn.data

import android.content.Context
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

/** The id of the online server with the lowest ping; throws when none answers. */
suspend fun resolveFastestServerId(context: Context): String =
    measureCatalogLatencies()
        .filter { it.second >= 0L }
        .minByOrNull { it.second }
        ?.first
        ?: throw IllegalStateException("No server answered the ping")
