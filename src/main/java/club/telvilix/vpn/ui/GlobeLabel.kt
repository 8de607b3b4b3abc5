package club.telvilix.vpn.ui

// ── Labels ─────────────────────────────────────────────────────────────────

internal data class GlobeLabel(
    val lat:  Float,
    val lon:  Float,
    val text: String,
    val sizeWeight: Float = 1f,
)
