package club.telvilix.vpn.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import club.telvilix.vpn.data.parseVlessUri

@Composable
private fun ImportKeyDialog(
    onDismiss: () -> Unit,
    onImport: (String) -> Unit,
) {
    SecureWindowEffect()
    val language = LocalAppLanguage.current
    val clipboardManager = LocalClipboardManager.current
    var keyInput by remember { mutableStateOf("") }
    var autoDetected by remember { mutableStateOf(false) }

    // Prefill the input when the clipboard already holds a vless:// key.
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs once each time the dialog enters composition, so the clipboard
        // is read on open and later clipboard changes are not picked up. A clipboard with no text
        // becomes "", which fails the prefix check and leaves the field empty.
        val clip = clipboardManager.getText()?.text ?: ""
        // This is a case-sensitive prefix test on the untrimmed clip with no parse, so leading
        // whitespace skips the prefill, and an unparseable key can still show the "found" banner.
        if (clip.startsWith("vless://")) {
            keyInput = clip
            autoDetected = true
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = appSurface1,
        shape = RoundedCornerShape(20.dp),
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .size(28.dp)
                        .background(appAccent.copy(alpha = 0.15f), RoundedCornerShape(8.dp)),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Default.Settings, null,
                        modifier = Modifier.size(16.dp),
                        tint = appAccentLight,
                    )
                }
                Spacer(Modifier.width(10.dp))
                Text(
                    pick(language, "Import key", "Импорт ключа", "导入密钥"),
                    color = appTextPrimary,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The banner follows the prefix test only. It can show while the preview and the
                // Import button stay hidden because parsing failed.
                if (autoDetected) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(appGreen.copy(alpha = 0.08f), RoundedCornerShape(8.dp))
                            .padding(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            Icons.Default.CheckCircle, null,
                            modifier = Modifier.size(16.dp),
                            tint = appGreen,
                        )
                        Spacer(Modifier.width(8.dp))
                        Text(
                            pick(
                                language,
                                "Key found in clipboard",
                                "Ключ найден в буфере обмена",
                                "已在剪贴板中找到密钥",
                            ),
                            color = appGreen,
                            fontSize = 13.sp,
                        )
                    }
                } else {
                    Text(
                        pick(
                            language,
                            "Copy the VLESS key from @SampleKeyHelper and it will be inserted automatically.",
                            "Скопируйте VLESS ключ из @SampleKeyHelper, он вставится автоматически.",
                            "从 @SampleKeyHelper 复制 VLESS 密钥后会自动填入。",
                        ),
                        color = appTextSecondary,
                        fontSize = 13.sp,
                    )
                }

                Button(
                    onClick = {
                        val clip = clipboardManager.getText()?.text ?: ""
                        if (clip.startsWith("vless://") && parseVlessUri(clip.trim()) != null) {
                            // A clip that parses is imported at once, without going through the
                            // confirm button.
                            onImport(clip.trim())
                        } else {
                            // Otherwise the raw clip replaces the field, so an empty clipboard
                            // clears it. autoDetected is left as it was here, unlike the trailing
                            // paste icon.
                            keyInput = clip
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = appAccent.copy(alpha = 0.15f),
                    ),
                ) {
                    Text(
                        pick(language, "Paste from clipboard", "Вставить из буфера", "从剪贴板粘贴"),
                        color = appAccentLight,
                    )
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Both dividers take weight(1f), so they split the leftover width equally and
                    // keep the label centred. The spaces inside the label strings give it a gap on
                    // each side.
                    HorizontalDivider(modifier = Modifier.weight(1f), color = appBorder)
                    Text(
                        pick(language, "  or paste manually  ", "  или вручную  ", "  或手动粘贴  "),
                        color = appTextMuted,
                        fontSize = 11.sp,
                    )
                    HorizontalDivider(modifier = Modifier.weight(1f), color = appBorder)
                }

                OutlinedTextField(
                    value = keyInput,
                    onValueChange = {
                        keyInput = it
                        autoDetected = it.startsWith("vless://")
                    },
                    modifier = Modifier.fillMaxWidth(),
                    maxLines = 3,
                    shape = RoundedCornerShape(12.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedBorderColor = appAccent,
                        unfocusedBorderColor = appBorder,
                        cursorColor = appAccentLight,
                    ),
                    placeholder = {
                        Text("vless://...", fontSize = 12.sp, color = appTextMuted)
                    },
                    textStyle = MaterialTheme.typography.bodySmall.copy(
                        color = appTextPrimary, fontSize = 13.sp,
                    ),
                    trailingIcon = {
                        IconButton(onClick = {
                            keyInput = clipboardManager.getText()?.text ?: ""
                            autoDetected = keyInput.startsWith("vless://")
                        }) {
                            Icon(Icons.Default.ContentCopy, pick(language, "Paste", "Вставить", "粘贴"), tint = appAccentLight)
                        }
                    },
                )

                // Show parse preview
                val config = remember(keyInput) {
                    // Remembered on keyInput, so parsing reruns only when the text changes, not on
                    // every recomposition. The prefix is tested on the raw text, but the trimmed
                    // text is parsed, matching the import rule.
                    if (keyInput.startsWith("vless://")) {
                        parseVlessUri(keyInput.trim())
                    } else null
                }
                if (config != null) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(appSurface2, RoundedCornerShape(8.dp))
                            .padding(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            Icons.Default.Info, null,
                            modifier = Modifier.size(14.dp),
                            tint = appTextMuted,
                        )
                        Spacer(Modifier.width(8.dp))
                        Column {
                            // An empty remark falls back to the SNI, so the title line is never
                            // the empty remark itself.
                            Text(
                                config.remark.ifEmpty { config.sni },
                                color = appTextPrimary,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Medium,
                            )
                            Text(
                                "${config.address}:${config.port}",
                                color = appTextMuted,
                                fontSize = 11.sp,
                            )
                        }
                    }
                }
            }
        },
        confirmButton = {
            val canImport = remember(keyInput) {
                keyInput.startsWith("vless://") && parseVlessUri(keyInput.trim()) != null
            }
            Button(
                onClick = {
                    if (canImport) {
                        // Trimmed here too, so the key passed on matches the one that was parsed
                        // for canImport.
                        onImport(keyInput.trim())
                    }
                },
                enabled = canImport,
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = appAccent,
                    disabledContainerColor = appSurface3,
                ),
            ) {
                Text(pick(language, "Import", "Импорт", "导入"))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(pick(language, "Cancel", "Отмена", "取消"), color = appTextSecondary)
            }
        },
    )
}
