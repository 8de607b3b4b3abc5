/*
 * A table cell is either text resolved per language or a boolean flag.
 */
package club.telvilix.vpn.ui

sealed interface TableCell {
    data class TextCell(val text: (AppLanguage) -> String) : TableCell
    data class BoolCell(val on: Boolean) : TableCell
}
