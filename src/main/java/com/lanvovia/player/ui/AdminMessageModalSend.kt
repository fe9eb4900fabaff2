/*
 * Sends the trimmed text through onSend, clears the sending flag, then either sets an error or
 * marks done, clears the text and closes.
 */
package com.lanvovia.player.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun adminMessageModalSend(
  onSend: suspend (String) -> Boolean,
  onClose: () -> Unit,
  text: MutableState<String>,
  sending: MutableState<Boolean>,
  done: MutableState<Boolean>,
  error: MutableState<String?>
) {
    val msg = text.value.trim()
    val ok = onSend(msg)
    sending.value = false
    if (!ok) {
        error.value = "No se pudo enviar el mensaje"
        return
    }
    done.value = true
    text.value = ""
    // Keeps the done state on screen for 1.5 seconds before onClose runs.
    delay(1500)
    onClose()
}
