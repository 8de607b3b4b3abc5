package club.telvilix.vpn.ui

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp

/**
 * This draws one outline glyph in tint, sized by size. When the glyph value has no branch, nothing
 * is drawn.
 */
@Composable
private fun ShieldIcon(
    glyph: ShieldGlyph,
    size: Dp,
    tint: Color,
    strokeWidth: Float = 1.7f,
) {
    Canvas(Modifier.size(size)) {
        // Glyphs are laid out on a 24-unit grid scaled to the canvas.
        val s = this.size.minDimension / 24f
        // strokeWidth is in grid units, so the line weight scales with the icon. For example, 1.7
        // at s = 2 gives 3.4px.
        val stroke = Stroke(
            width = strokeWidth * s,
            cap = StrokeCap.Round,
            join = StrokeJoin.Round,
        )
        when (glyph) {
            ShieldGlyph.SHIELD_CHECK -> {
                strokePath(this, tint, stroke) {
                    moveTo(12f * s, 2.5f * s)
                    lineTo(19.5f * s, 5.5f * s)
                    lineTo(19.5f * s, 10.9f * s)
                    cubicTo(19.5f * s, 15.7f * s, 16.3f * s, 19.4f * s, 12f * s, 21f * s)
                    cubicTo(7.7f * s, 19.4f * s, 4.5f * s, 15.7f * s, 4.5f * s, 10.9f * s)
                    lineTo(4.5f * s, 5.5f * s)
                    close()
                }
                strokePath(this, tint, stroke) {
                    moveTo(8.6f * s, 12f * s)
                    lineTo(10.9f * s, 14.3f * s)
                    lineTo(15.4f * s, 9.7f * s)
                }
            }
            ShieldGlyph.BOLT -> {
                strokePath(this, tint, stroke) {
                    moveTo(13f * s, 2.5f * s)
                    lineTo(4.5f * s, 13.5f * s)
                    lineTo(10.5f * s, 13.5f * s)
                    lineTo(10f * s, 21.5f * s)
                    lineTo(18.5f * s, 10.5f * s)
                    lineTo(12.5f * s, 10.5f * s)
                    close()
                }
            }
            ShieldGlyph.USER_CHECK -> {
                drawCircle(color = tint, radius = 3.4f * s, center = iconPoint(s, 9.5f, 8f), style = stroke)
                strokePath(this, tint, stroke) {
                    moveTo(3.5f * s, 20f * s)
                    cubicTo(3.5f * s, 16.7f * s, 6.2f * s, 14.4f * s, 9.5f * s, 14.4f * s)
                    cubicTo(10.5f * s, 14.4f * s, 11.5f * s, 14.6f * s, 12.3f * s, 15f * s)
                }
                strokePath(this, tint, stroke) {
                    moveTo(15.5f * s, 18f * s)
                    lineTo(17.1f * s, 19.6f * s)
                    lineTo(20.3f * s, 16.2f * s)
                }
            }
            ShieldGlyph.GLOBE -> {
                drawCircle(color = tint, radius = 9f * s, center = iconPoint(s, 12f, 12f), style = stroke)
                // drawLine takes no Stroke, so the width and cap are copied from it to match the
                // path outlines.
                drawLine(tint, iconPoint(s, 3f, 12f), iconPoint(s, 21f, 12f), stroke.width,
                    cap = StrokeCap.Round)
                strokePath(this, tint, stroke) {
                    moveTo(12f * s, 3f * s)
                    cubicTo(14.5f * s, 5.4f * s, 15.8f * s, 8.6f * s, 15.8f * s, 12f * s)
                    cubicTo(15.8f * s, 15.4f * s, 14.5f * s, 18.6f * s, 12f * s, 21f * s)
                    cubicTo(9.5f * s, 18.6f * s, 8.2f * s, 15.4f * s, 8.2f * s, 12f * s)
                    cubicTo(8.2f * s, 8.6f * s, 9.5f * s, 5.4f * s, 12f * s, 3f * s)
                    close()
                }
            }
            ShieldGlyph.BROADCAST -> {
                drawCircle(color = tint, radius = 2.2f * s, center = iconPoint(s, 12f, 12f), style = stroke)
                strokePath(this, tint, stroke) {
                    moveTo(7.5f * s, 7.5f * s)
                    cubicTo(5.7f * s, 9.3f * s, 5.7f * s, 14.7f * s, 7.5f * s, 16.5f * s)
                }
                strokePath(this, tint, stroke) {
                    moveTo(16.5f * s, 7.5f * s)
                    cubicTo(18.3f * s, 9.3f * s, 18.3f * s, 14.7f * s, 16.5f * s, 16.5f * s)
                }
                strokePath(this, tint, stroke) {
                    moveTo(4.7f * s, 4.7f * s)
                    cubicTo(1.8f * s, 7.7f * s, 1.8f * s, 16.3f * s, 4.7f * s, 19.3f * s)
                }
                strokePath(this, tint, stroke) {
                    moveTo(19.3f * s, 4.7f * s)
                    cubicTo(22.2f * s, 7.7f * s, 22.2f * s, 16.3f * s, 19.3f * s, 19.3f * s)
                }
            }
            ShieldGlyph.WALLET -> {
                drawRoundRect(
                    color = tint,
                    topLeft = iconPoint(s, 3f, 6f),
                    size = Size(18f * s, 13f * s),
                    cornerRadius = CornerRadius(2.5f * s),
                    style = stroke,
                )
                drawLine(tint, iconPoint(s, 3f, 10f), iconPoint(s, 21f, 10f), stroke.width,
                    cap = StrokeCap.Round)
                // Without a style this circle is filled rather than stroked, so the wallet clasp
                // reads as a solid dot.
                drawCircle(color = tint, radius = 1.2f * s, center = iconPoint(s, 16.5f, 13.5f))
            }
            ShieldGlyph.CHEVRON -> {
                strokePath(this, tint, stroke) {
                    moveTo(9f * s, 5f * s)
                    lineTo(16f * s, 12f * s)
                    lineTo(9f * s, 19f * s)
                }
            }
            ShieldGlyph.ALERT -> {
                strokePath(this, tint, stroke) {
                    moveTo(10.3f * s, 3.6f * s)
                    lineTo(2.5f * s, 17.5f * s)
                    cubicTo(1.9f * s, 18.6f * s, 2.7f * s, 20.5f * s, 4.2f * s, 20.5f * s)
                    lineTo(19.8f * s, 20.5f * s)
                    cubicTo(21.3f * s, 20.5f * s, 22.1f * s, 18.6f * s, 21.5f * s, 17.5f * s)
                    lineTo(13.7f * s, 3.6f * s)
                    cubicTo(13f * s, 2.3f * s, 11f * s, 2.3f * s, 10.3f * s, 3.6f * s)
                    close()
                }
                drawLine(tint, iconPoint(s, 12f, 9f), iconPoint(s, 12f, 13.5f), stroke.width,
                    cap = StrokeCap.Round)
                // A 0.1-unit line with round caps renders as a dot about one stroke width across,
                // which forms the exclamation point.
                drawLine(tint, iconPoint(s, 12f, 17.2f), iconPoint(s, 12f, 17.3f), stroke.width,
                    cap = StrokeCap.Round)
            }
            ShieldGlyph.SCAN -> {
                strokePath(this, tint, stroke) {
                    moveTo(4f * s, 8f * s)
                    lineTo(4f * s, 5.5f * s)
                    cubicTo(4f * s, 4.7f * s, 4.7f * s, 4f * s, 5.5f * s, 4f * s)
                    lineTo(8f * s, 4f * s)
                }
                strokePath(this, tint, stroke) {
                    moveTo(16f * s, 4f * s)
                    lineTo(18.5f * s, 4f * s)
                    cubicTo(19.3f * s, 4f * s, 20f * s, 4.7f * s, 20f * s, 5.5f * s)
                    lineTo(20f * s, 8f * s)
                }
                strokePath(this, tint, stroke) {
                    moveTo(20f * s, 16f * s)
                    lineTo(20f * s, 18.5f * s)
                    cubicTo(20f * s, 19.3f * s, 19.3f * s, 20f * s, 18.5f * s, 20f * s)
                    lineTo(16f * s, 20f * s)
                }
                strokePath(this, tint, stroke) {
                    moveTo(8f * s, 20f * s)
                    lineTo(5.5f * s, 20f * s)
                    cubicTo(4.7f * s, 20f * s, 4f * s, 19.3f * s, 4f * s, 18.5f * s)
                    lineTo(4f * s, 16f * s)
                }
                drawLine(tint, iconPoint(s, 4f, 12f), iconPoint(s, 20f, 12f), stroke.width,
                    cap = StrokeCap.Round)
            }
        }
    }
}

/**
 * Each call builds a fresh Path, so separate calls never join their subpaths. Open paths such as
 * the checkmark stay unclosed. The result is always stroked, never filled.
 */
private fun strokePath(
    scope: DrawScope,
    tint: Color,
    stroke: Stroke,
    block: Path.() -> Unit,
) {
    val path = Path().apply(block)
    scope.drawPath(path = path, color = tint, style = stroke)
}

/**
 * This keeps n characters at each end. For example, "0x1234567890abcdef" with n = 4 becomes
 * "0x12…cdef". Strings of length 2n or less are returned unchanged, and n must not be negative
 * because take rejects negative counts.
 */
private fun shortAddr(a: String, n: Int = 4): String =
    if (a.length > n * 2) "${a.take(n)}…${a.takeLast(n)}" else a

/**
 * Any exception is turned into null by runCatching. Null is also returned when there is no
 * clipboard service, when the clip is empty, or when its text is blank.
 */
private fun readClipboardText(context: Context): String? = runCatching {
    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
    // Only the first item is read. coerceToText also turns URI or intent items into text, and the
    // result is trimmed before the blank check.
    cm?.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)
        ?.coerceToText(context)?.toString()?.trim()?.takeIf { it.isNotBlank() }
}.getOrNull()
