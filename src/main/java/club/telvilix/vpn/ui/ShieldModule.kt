package club.telvilix.vpn.ui

// ─── Public models ───────────────────────────────────────────────────────────

/** One row in the module list. */
data class ShieldModule(
    val icon: String,
    val name: String,
    val summary: String,
    val details: String? = null,
    val status: ShieldTone,
    val statusLabel: String,
)
