/*
 * Turns connection settings into the JSON config string and the human-readable mode label.
 * ProtocolResolver holds no state, and its three functions are independent of each other.
 * buildConfigJson copies ProtocolConfigInput into one mostly flat JSONObject. It nests the
 * shadowpath and multipath objects through the toJson extensions in this package, plus an inline
 * shield object. resolveModeLabel maps a transport id, and for some transports the protocol id or
 * route, to a display name with optional Auto and WARP markers.
 */
package club.telvilix.vpn.vpn

import club.telvilix.vpn.data.TransportCatalog
import org.json.JSONObject

class ProtocolResolver {
    fun resolvePrismCongestionMode(rawMode: String?, defaultMode: String): String {
        // The mode is trimmed, and defaultMode is used when rawMode is null or blank, e.g. "  bbr
        // " gives "bbr" while "   " gives defaultMode.
        return rawMode?.trim()?.takeIf { it.isNotEmpty() } ?: defaultMode
    }

    fun buildConfigJson(input: ProtocolConfigInput): String {
        // org.json drops a key when put is given a null value, so a null field leaves its key out
        // of the output instead of writing null.
        val ob = JSONObject()

        // --- Core Connectivity ---
        ob.put("server",           input.serverAddr)
        ob.put("server_port",      input.serverPort)
        ob.put("uuid",             input.uuid)
        ob.put("sni",              input.sni)
        ob.put("transport",        input.transport)
        ob.put("mieru_username",   input.mieruUsername)
        ob.put("mieru_password",   input.mieruPassword)
        ob.put("bypass_ru",        input.bypassRu)
        ob.put("block_ads",        input.blockAds)

        // --- Routing ---
        ob.put("cdn_domain",       input.cdnDomain)
        // Unlike the other flags, warp is written as the string "true" or "false", not as a JSON
        // boolean.
        ob.put("warp",             if (input.warpEnabled) "true" else "false")

        // --- TURN / Telemost ---
        ob.put("turn_server",           input.turnServer)
        ob.put("turn_username",         input.turnUsername)
        ob.put("turn_password",         input.turnPassword)
        ob.put("telemost_join_link",    input.telemostJoinLink)
        ob.put("telemost_display_name", input.telemostDisplayName)

        ob.put("shadow_tls_password",          input.shadowTlsPassword)
        ob.put("quic_obfs_key",                input.quicObfsKey)
        ob.put("prism2_server_x25519_pubkey",  input.prism2ServerX25519Pubkey)
        ob.put("prism2_server_mlkem_pubkey",   input.prism2ServerMlkemPubkey)
        ob.put("prism2_tls_lanes",             input.prism2TlsLanes)
        ob.put("prism2_quic_datagram_mode",    input.prism2QuicDatagramMode)
        ob.put("prism_bolt_server_public",     input.prismBoltServerPublic)

        // --- PRISM Air (XHTTP) ---
        ob.put("xhttp_lanes", input.xhttpLanes)
        
        ob.put("enable_prism_edge_hybrid", input.enablePrismEdgeHybrid)
        ob.put("enable_shadowpath", input.enableShadowPath)
        ob.put("shadowpath_min_lanes", input.shadowPathMinLanes)
        ob.put("shadowpath_config", input.shadowPathConfig.toJson())
        ob.put("multipath_config", input.multipathConfig.toJson())
        ob.put("enable_storm", input.enableStorm)
        ob.put("enable_storm_xhttp", input.enableStormXhttp)
        ob.put("storm_profile", input.stormProfile)
        ob.put("enable_shield", input.enableShield)
        ob.put("shield_config", JSONObject().apply {
            put("threat_api_key", input.shieldThreatApiKey)
            put("helius_api_key", input.shieldHeliusApiKey)
            put("collection_id", input.shieldCollectionId)
            put("client_timeout_ms", input.shieldClientTimeoutMs)
        })
        
        ob.put("http_path",        input.httpTransportPath)
        // allow_insecure appears only when enabled, as the string "true", while use_ws_frames is
        // written as a boolean; when either flag is off, its key is absent.
        if (input.allowInsecure) ob.put("allow_insecure", "true")
        if (input.useWsFrames) ob.put("use_ws_frames", true)

        // --- PRISM Mirror (REALITY) ---
        if (input.congestionMode.isNotEmpty()) ob.put("congestion_mode", input.congestionMode)
        // The reality keys are written only as a pair, so a public key without a short id, or the
        // reverse, is left out entirely.
        if (input.realityPubkey.isNotEmpty() && input.realityShortId.isNotEmpty()) {
            ob.put("reality_pubkey", input.realityPubkey)
            ob.put("reality_short_id", input.realityShortId)
        }

        return ob.toString()
    }


    fun resolveModeLabel(userProtocol: String, transport: String, transportProtocolId: String, routeId: String, cdnDomain: String, warpEnabled: Boolean): String {
        // Example: transport "ws" with routeId "cf" gives "Cloudflare WS"; with any other route
        // and a non-empty cdnDomain it gives "CDN"; otherwise "WebSocket".
        val base = when (transport) {
            "quic"        -> "EZ 1.0"
            "quic-direct" -> "PRISM Flux"
            "ws"          -> {
                if (routeId == "cf") "Cloudflare WS"
                else if (cdnDomain.isNotEmpty()) "CDN"
                else "WebSocket"
            }
            "reality",
            "tcp-reality-direct" -> "PRISM Mirror"
            "tcp-reality" -> when (transportProtocolId) {
                "ssh-tunnel" -> if (routeId == "old") "SSH Tunnel (TCP fallback)" else "PRISM Mirror"
                "redshield"  -> "RedShield"
                else -> "PRISM Mirror"
            }
            "shadow-tls"  -> "PRISM Shadow"
            "xhttp"       -> "PRISM Air"
            "prism-bolt"  -> when (transportProtocolId) {
                "camo" -> "PRISM Camo"
                else   -> "PRISM Bolt"
            }
            "sc-poll"     -> "PRISM Beacon"
            "reality-bolt" -> "PRISM Fusion"
            "vk-turn"     -> "VK TURN"
            "ws-http"     -> "DPI Stealth"
            "prism-ssh"   -> "PRISM Shell"
            "telemost-turn" -> "Telemost TURN"
            "quic-obfs"   -> "PRISM Flux"
            "quic-reality" -> "PRISM Mirror"
            "external-socks" -> "PRISM Tunnel"
            else          -> transport.uppercase()
        }
        val warpTag = if (warpEnabled) " + WARP" else ""
        // Example: a userProtocol equal to the auto protocol id, transport "xhttp" and warpEnabled
        // true give "Auto • PRISM Air + WARP".
        val prefix  = if (userProtocol == TransportCatalog.protocol("auto").id) "Auto \u2022 $base" else base
        return "$prefix$warpTag"
    }

}
