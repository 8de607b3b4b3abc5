package club.telvilix.vpn.data

/**
 * Снэпшот выбранных в UI параметров подключения.
 */
data class ConnectSnapshot(
    val protocolId: String,
    val wrapperId: String,
    val routeId: String,
    val multipathEnabled: Boolean,
    val selectedServerId: String,
    val autoServer: Boolean
)
