/*
 * Shows a login form that switches between PIN and username entry, sends the typed value to the
 * view model, and calls onSuccess once the view model reports success. The mode and the typed text
 * live in saveable composable state. Loading, the error message and success come from the view
 * model's uiState flow, which is collected as Compose state. The screen only reads that state and
 * never writes it.
 */
package com.bit.bitfiskal.ui.operator

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.bit.bitfiskal.App
import com.bit.bitfiskal.presentation.OperatorLoginViewModel

/**
 * Operator login by PIN or by username, against the operators table.
 */
@Composable
fun OperatorLoginScreen(onSuccess: () -> Unit) {
    // The cast throws ClassCastException unless the application class is App. The App instance
    // supplies the view model factory used on the next line.
    val app = LocalContext.current.applicationContext as App
    // viewModel() returns the same instance for this owner across recompositions and configuration
    // changes, so the factory runs only when the instance is first created.
    val vm: OperatorLoginViewModel = viewModel(factory = app.operatorLoginViewModelFactory)
    val state by vm.uiState.collectAsState()
    // rememberSaveable keeps the mode and the typed text across configuration changes and process
    // recreation. The mode starts as PIN.
    var byPin by rememberSaveable { mutableStateOf(true) }
    var input by rememberSaveable { mutableStateOf("") }

    // Because the effect is keyed on isSuccess, it restarts only when that flag changes, not on
    // every recomposition. If the flag is already true when the screen enters composition,
    // onSuccess runs right away.
    LaunchedEffect(state.isSuccess) {
        if (state.isSuccess) onSuccess()
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Prijava operatera", style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(16.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Tapping either chip clears the input, even when that mode is already selected, so a
            // PIN is never carried into the username field or the other way round.
            FilterChip(selected = byPin, onClick = { byPin = true; input = "" }, label = { Text("PIN") })
            FilterChip(selected = !byPin, onClick = { byPin = false; input = "" }, label = { Text("Korisničko ime") })
        }
        Spacer(Modifier.height(16.dp))
        // In PIN mode the field masks its characters and asks for a numeric password keyboard. In
        // username mode the text is shown plainly with a normal keyboard.
        OutlinedTextField(
            value = input,
            onValueChange = { input = it },
            label = { Text(if (byPin) "PIN" else "Korisničko ime") },
            singleLine = true,
            visualTransformation = if (byPin) PasswordVisualTransformation() else androidx.compose.ui.text.input.VisualTransformation.None,
            keyboardOptions = KeyboardOptions(keyboardType = if (byPin) KeyboardType.NumberPassword else KeyboardType.Text),
            modifier = Modifier.fillMaxWidth()
        )
        // The error-coloured message and its spacer appear only while the view model's message is
        // not null.
        state.message?.let {
            Spacer(Modifier.height(8.dp))
            Text(it, color = MaterialTheme.colorScheme.error)
        }
        Spacer(Modifier.height(16.dp))
        // The input is sent exactly as typed, with no trimming or checking here. The button stays
        // disabled while the state reports isLoading.
        Button(
            onClick = { if (byPin) vm.loginByPin(input) else vm.loginByUsername(input) },
            enabled = !state.isLoading,
            modifier = Modifier.fillMaxWidth()
        ) { Text("Prijavi se") }
    }
}
