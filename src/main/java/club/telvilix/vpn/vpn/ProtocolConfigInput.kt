package club.telvilix.vpn.vpn

import club.telvilix.vpn.data.MultipathConfig
import club.telvilix.vpn.data.ShadowPathConfig

/**
 * Immutable set of connection and protocol parameters.
 */
data class ProtocolConfigInput(
    val serverAddr: String,
    val serverPort: Int,
    val uuid: String,
    val sni: String,
    val transport: String,
    val mieruUsername: String,
    val mieruPassword: String,
    val bypassRu: Boolean,
    val blockAds: Boolean,
    val cdnDomain: String,
    val warpEnabled: Boolean,
    val turnServer: String,
    val turnUsername: String,
    val turnPassword: String,
    val telemostJoinLink: String,
    val telemostDisplayName: String,
    val shadowTlsPassword: String,
    val quicObfsKey: String,
    val prism2ServerX25519Pubkey: String,
    val prism2ServerMlkemPubkey: String,
    val prism2TlsLanes: Int,
    val prism2QuicDatagramMode: Int,
    val prismBoltServerPublic: String,
    val xhttpLanes: Int,
    val enablePrismEdgeHybrid: Boolean,
    val enableShadowPath: Boolean,
    val shadowPathMinLanes: Int,
    val shadowPathConfig: ShadowPathConfig = ShadowPathConfig.default(),
    val multipathConfig: MultipathConfig = MultipathConfig.disabled(),
    val enableStorm: Boolean,
    val enableStormXhttp: Boolean,
    val stormProfile: String,
    val enableShield: Boolean,
    val shieldThreatApiKey: String,
    val shieldHeliusApiKey: String,
    val shieldCollectionId: String,
    val shieldClientTimeoutMs: Long,
    val httpTransportPath: String,
    val allowInsecure: Boolean,
    val useWsFrames: Boolean,
    val realityPubkey: String,
    val realityShortId: String,
    val congestionMode: String,
)
