/*
 * Shows a dimmed full-screen backdrop with a card for writing a message. Four remembered states
 * hold the text, whether a send is running, whether it succeeded and the last error; the send
 * button launches adminMessageModalSend in the composable's coroutine scope and hands it those
 * state holders along with onSend and onClose. Once done is true the card shows only the title and
 * a confirmation.
 */
package com.lanvovia.player.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/** A text field and send button; sending goes through [adminMessageModalSend]. */
@Composable
fun AdminMessageModal(
    title: String = "Mensaje al administrador",
    onClose: () -> Unit,
    onSend: suspend (String) -> Boolean,
) {
    // remember keeps these across recompositions only while the modal stays composed; opening it
    // again starts empty.
    val text = remember { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    val done = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // The scope is cancelled when the modal leaves composition, which also cancels a send still
    // running.
    val scope = rememberCoroutineScope()
    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.7f)),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier
                .widthIn(max = 560.dp)
                .background(Color(0xFF1E293B), RoundedCornerShape(24.dp))
                .padding(28.dp),
        ) {
            Text(title, color = Color.White, fontSize = 22.sp)
            if (done.value) {
                Text("Mensaje enviado ✓", color = Color(0xFF6EE7B7), modifier = Modifier.padding(vertical = 24.dp))
                // return@Column ends the card's content early, so the field and buttons disappear
                // after a successful send.
                return@Column
            }
            OutlinedTextField(
                value = text.value,
                onValueChange = { text.value = it },
                placeholder = { Text("Escribe tu mensaje…") },
                modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
                minLines = 3,
            )
            // A null error shows nothing.
            error.value?.let { Text(it, color = Color(0xFFF87171), modifier = Modifier.padding(top = 8.dp)) }
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
                horizontalArrangement = Arrangement.End,
            ) {
                // Cancel closes at once, even while a send is in flight.
                TextButton(onClick = onClose) { Text("Cancelar") }
                // sending is set and the old error cleared before the coroutine starts, so the
                // button disables on the same frame and a stale error goes away; enabled also
                // stays false while the text is blank, such as only spaces.
                Button(
                    onClick = {
                        sending.value = true
                        error.value = null
                        scope.launch { adminMessageModalSend(onSend, onClose, text, sending, done, error) }
                    },
                    enabled = !sending.value && text.value.isNotBlank(),
                ) { Text(if (sending.value) "Enviando…" else "Enviar") }
            }
        }
    }
}
