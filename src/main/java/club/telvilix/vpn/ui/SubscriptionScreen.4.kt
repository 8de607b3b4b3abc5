package club.telvilix.vpn.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ─── Typography constants ────────────────────────────────────────
private val SubOrbitron   = appOrbitronFamily
internal val SubExo2        = appExo2Family

/**
 * Digital-grotesque comparison table.
 *
 * Columns: Feature | FREE | BASIC
 */
@Composable
private fun SubComparisonTable(
    selectedTier:  String,
    onSelect:      (String) -> Unit,
    isNight:       Boolean,
    surfaceColor:  Color,
    borderColor:   Color,
) {
    val lang  = LocalAppLanguage.current
    // The selection tint is stronger at night (18% alpha against 12% by day) so it stays visible
    // on a dark surface.
    val selBg = appAccentLight.copy(alpha = if (isNight) 0.18f else 0.12f)

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape    = RoundedCornerShape(20.dp),
        color    = surfaceColor,
        border   = BorderStroke(1.dp, borderColor)
    ) {
        // The column has no horizontal padding so the row stripes span the full surface width;
        // each row adds its own inset.
        Column(modifier = Modifier.padding(horizontal = 0.dp, vertical = 8.dp)) {

            // ── Column headers: feature label | FREE | BASIC ────
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = 0.dp),
                verticalAlignment = Alignment.Bottom
            ) {
                // Empty feature-label column → 1.25× wider than tier columns
                Spacer(Modifier.weight(1.25f))

                // The header loop and the cells below must yield the same columns: each row draws
                // exactly "free" then "basic", so SUB_TIERS has to hold those two ids in that
                // order or headers and cells misalign.
                SUB_TIERS.forEach { tier ->
                    val isSelected = tier.id == selectedTier
                    // Modifier order matters: clip comes before clickable and background so the
                    // ripple and the selection fill stay inside the 12dp rounded corners, and
                    // padding comes last so it insets the text within the border.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(12.dp))
                            .clickable { onSelect(tier.id) }
                            .background(if (isSelected) selBg else Color.Transparent)
                            .border(
                                BorderStroke(
                                    if (isSelected) 2.dp else 1.dp,
                                    if (isSelected) appAccentLight else borderColor
                                ),
                                RoundedCornerShape(12.dp)
                            )
                            .padding(horizontal = 4.dp, vertical = 10.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // Tier name only
                        Text(
                            text          = tier.name(lang),
                            color         = if (isSelected) appAccentLight else appTextSecondary,
                            fontSize      = 13.sp,
                            fontWeight    = FontWeight.Bold,
                            fontFamily    = SubOrbitron,
                            textAlign     = TextAlign.Center
                        )
                    }
                }
            }

            // ── Gap ──────────────────────────────────────────────
            Spacer(Modifier.height(6.dp))

            // ── Feature rows — zebra striping ────────────────────
            SUB_FEATURE_ROWS.forEachIndexed { idx, row ->
                val zebraAlpha = if (idx % 2 == 1) 0.03f else 0f
                // Only odd-indexed rows are striped: rows 1, 3, 5… get 3% white at night or 3%
                // black by day, and even rows stay transparent.
                val rowBg = if (zebraAlpha > 0f)
                    (if (isNight) Color.White else Color.Black).copy(alpha = zebraAlpha)
                else Color.Transparent

                // Weights 1.25 : 1 : 1 split the width by 3.25, so the label takes about 38% and
                // each tier cell about 31%.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(rowBg)
                        .padding(horizontal = 12.dp, vertical = 9.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Feature label — wider (1.25×)
                    Text(
                        text       = row.label(lang),
                        modifier   = Modifier.weight(1.25f),
                        color      = appTextSecondary,
                        fontSize   = 12.sp,
                        fontWeight = FontWeight.Medium,
                        fontFamily = SubExo2,
                        overflow   = TextOverflow.Ellipsis,
                        maxLines   = 2
                    )

                    // Cell for FREE and BASIC only
                    listOf("free" to row.free, "basic" to row.basic).forEach { (tierId, cell) ->
                        val isSelected = tierId == selectedTier
                        Box(
                            modifier        = Modifier.weight(1f),
                            contentAlignment = Alignment.Center
                        ) {
                            // The cell is highlighted only when its tier id equals selectedTier,
                            // matching the header column above it.
                            SubTableCell(cell, isSelected, lang)
                        }
                    }
                }
            }
        }
    }
}
