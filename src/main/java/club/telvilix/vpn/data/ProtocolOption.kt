package club.telvilix.vpn.data

/**
 * Equality compares all four fields, including the wrapper list contents.
 */
data class ProtocolOption(
    val id: String,
    val name: String,
    val desc: String,
    /** Wrapper IDs this option can run on. */
    val supportedWrappers: List<String>,
)
