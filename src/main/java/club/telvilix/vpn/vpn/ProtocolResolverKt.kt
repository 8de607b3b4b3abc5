/*
 * Serializes the multipath and shadowpath settings into org.json objects for the config builder.
 * Each property is written under a key that matches its own name. Every list row becomes its own
 * JSONObject inside a JSONArray, in list order, and an empty list yields an empty array rather
 * than a missing key. The JvmName annotation fixes the name of the generated Java class holding
 * these extensions.
 */
@file:JvmName("ProtocolResolverKt")

package club.telvilix.vpn.vpn

import club.telvilix.vpn.data.MultipathConfig
import club.telvilix.vpn.data.ShadowPathConfig
import org.json.JSONArray
import org.json.JSONObject

internal fun MultipathConfig.toJson(): JSONObject {
    return JSONObject().apply {
        put("enabled", enabled)
        put("max_interfaces", max_interfaces)
        put("scheduler_strategy", scheduler_strategy)
        put("reorder_window_packets", reorder_window_packets)
        put("stale_after_ms", stale_after_ms)
        // Interface rows keep their list order, and each carries its handle, activity flag, RTT,
        // bandwidth estimates and weight.
        put("interfaces", JSONArray().apply {
            interfaces.forEach { row ->
                put(JSONObject().apply {
                    put("id", row.id)
                    put("label", row.label)
                    put("kind", row.kind)
                    put("network_handle", row.network_handle)
                    put("active", row.active)
                    put("estimated_rtt_ms", row.estimated_rtt_ms)
                    put("downstream_kbps", row.downstream_kbps)
                    put("upstream_kbps", row.upstream_kbps)
                    put("weight", row.weight)
                })
            }
        })
    }
}

internal fun ShadowPathConfig.toJson(): JSONObject {
    return JSONObject().apply {
        put("enabled", enabled)
        put("max_active_backups", max_active_backups)
        put("cascade_strategy", cascade_strategy)
        // Backup pool rows are appended in list order, each with its host, port, priority, geo tag
        // and RTT estimate.
        put("backup_pool", JSONArray().apply {
            backup_pool.forEach { row ->
                put(JSONObject().apply {
                    put("id", row.id)
                    put("label", row.label)
                    put("host", row.host)
                    put("port", row.port)
                    put("priority", row.priority)
                    put("geo", row.geo)
                    put("estimated_rtt_ms", row.estimated_rtt_ms)
                })
            }
        })
    }
}
