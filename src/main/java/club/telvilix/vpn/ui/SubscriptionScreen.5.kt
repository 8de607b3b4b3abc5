package club.telvilix.vpn.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

/**
 * Every cell in this file uses this font family, so changing appExo2Family restyles the whole
 * table.
 */
private val SubExo2 = appExo2Family

// Renders one cell of the plan comparison table: a check/cross mark for boolean cells,
// localized text for text cells (accented when the cell belongs to the highlighted column).
@Composable
private fun SubTableCell(cell: TableCell, highlighted: Boolean, language: AppLanguage) {
    // Only text cells react to highlighted; boolean marks stay green or muted in every column.
    // Text is capped at two lines with an ellipsis, so long labels cannot stretch the row.
    when (cell) {
        is TableCell.BoolCell -> Text(
            if (cell.on) "✓" else "✗",
            color = if (cell.on) appGreen else appTextMuted,
            fontSize = 15.sp, fontWeight = FontWeight.Bold, fontFamily = SubExo2,
        )
        is TableCell.TextCell -> Text(
            text = cell.text(language),
            color = if (highlighted) appAccentLight else appTextSecondary,
            fontSize = 12.sp,
            fontWeight = if (highlighted) FontWeight.Bold else FontWeight.Medium,
            fontFamily = SubExo2,
            textAlign = TextAlign.Center,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
