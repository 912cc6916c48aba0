/*
 * Shows a titled, multi-line text field for a note. The field reads and writes a
 * MutableState<String> supplied by the caller, so edits are shared with whoever holds that state.
 */
package com.bit.bitfiskal.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Keeps no state of its own. The caller owns noteText and can read the latest value at any time.
 */
internal class NoteCardContent(private val noteText: MutableState<String>) {
    @Composable
    fun Content(columnScope: ColumnScope) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text("Napomena za račun")
            // Each edit replaces the whole string in noteText, and the field then recomposes from
            // it. minLines = 3 keeps the box three lines tall even when the note is empty.
            OutlinedTextField(
                value = noteText.value,
                onValueChange = { noteText.value = it },
                label = { Text("Napomena") },
                modifier = Modifier.fillMaxWidth(),
                minLines = 3
            )
        }
    }
}
