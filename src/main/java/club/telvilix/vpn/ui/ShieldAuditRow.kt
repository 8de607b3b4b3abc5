package club.telvilix.vpn.ui

// ─── Audit ───────────────────────────────────────────────────────────────────

internal data class ShieldAuditRow(
    val time: String,
    val type: String,
    val target: String,
    val verdict: String,
    val reason: String,
    val tone: ShieldTone,
)
