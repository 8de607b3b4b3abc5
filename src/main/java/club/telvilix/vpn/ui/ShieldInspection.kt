package club.telvilix.vpn.ui

import club.telvilix.vpn.data.ShieldClient

// ─── Inspection ──────────────────────────────────────────────────────────────

data class ShieldInspection(
    val id: Long,
    val time: String,
    val kind: String,
    val target: String,
    val verdict: ShieldClient.Verdict,
    val confidence: Int,
    val source: String,
    val reasons: List<String>,
    val tone: ShieldTone,
)
