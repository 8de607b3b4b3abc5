package club.telvilix.vpn.data

/**
 * Acceleration presets: each one is a protocol plus a multipath setting (see
 * VpnPrefs.applyAccelProfile). CUSTOM has no targets and stands for any other pair.
 */
enum class AccelProfile(val targetProtocol: String?, val targetMultipath: Boolean?) {
    BALANCED("auto", false),
    TURBO("prism-bolt", true),
    GAMING("shadow-tls", false),
    CUSTOM(null, null);

    companion object {
        /** The preset whose targets match the saved protocol and multipath flag, else CUSTOM. */
        fun resolve(protocolId: String, multipath: Boolean): AccelProfile =
            entries.firstOrNull { it.targetProtocol == protocolId && it.targetMultipath == multipath } ?: CUSTOM
    }
}
