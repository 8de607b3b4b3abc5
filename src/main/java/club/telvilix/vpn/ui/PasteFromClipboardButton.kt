/*
 * Icon button that copies clipboard text into keyInput and sets autoDetected to whether that text
 * starts with a vless link prefix, so both shared states change together.
 */
package club.telvilix.vpn.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ClipboardManager

@Composable
internal fun PasteFromClipboardButton(
    clipboardManager: ClipboardManager,
    keyInput: MutableState<String>,
    autoDetected: MutableState<Boolean>,
    appLanguage: AppLanguage
) {
    // With no text on the clipboard, the input is cleared to an empty string and autoDetected
    // becomes false. The prefix check is case-sensitive.
    IconButton(onClick = {
        keyInput.value = clipboardManager.text?.text ?: ""
        autoDetected.value = keyInput.value.startsWith("vless://")
    }) {
        Icon(
            Icons.Default.Add,
            contentDescription = pick(appLanguage, "Paste", "Вставить", "粘贴"),
            tint = accentLight
        )
    }
}
