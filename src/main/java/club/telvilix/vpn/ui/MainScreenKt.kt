/*
 * Reads and writes two Compose MutableState holders that back a key-import dialog: its text input
 * and its loading flag. Callers create and pass in the state objects, so these helpers keep no
 * state of their own. Writing a value through them makes Compose recompose whatever read it.
 */
package club.telvilix.vpn.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import club.telvilix.vpn.data.VpnProfile
import club.telvilix.vpn.data.parseVlessUri

/**
 * Returns the current text exactly as stored, with no trimming. Reading it during composition
 * subscribes that composition to later changes.
 */
internal fun getImportKeyDialogInput(inputState: MutableState<String>): String = inputState.value
/**
 * Reader for the loading flag, visible only inside this file.
 */
private fun getImportKeyDialogLoading(loadingState: MutableState<Boolean>): Boolean = loadingState.value
/**
 * Writes go straight into the shared holder, so any composable reading the same state sees the new
 * flag on its next recomposition.
 */
internal fun setImportKeyDialogLoading(loadingState: MutableState<Boolean>, value: Boolean) { loadingState.value = value }
