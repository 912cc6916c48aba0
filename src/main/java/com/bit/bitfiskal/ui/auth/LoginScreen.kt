/*
 * Renders the app login form from LoginViewModel's uiState. The username and password fields send
 * each change back through onUsername and onPassword. An error line appears whenever state.error
 * is set. The button calls login with onNavigate, leaving to the view model whether and when
 * navigation happens. While state.loading is true the button is disabled and shows a spinner in
 * place of its label.
 */
package com.bit.bitfiskal.ui.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.bit.bitfiskal.presentation.LoginViewModel

/**
 * App login: username and password; the view model checks that neither is blank.
 */
@Composable
fun LoginScreen(vm: LoginViewModel, onNavigate: () -> Unit) {
    val state by vm.uiState.collectAsState()
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("BitFiskal", style = MaterialTheme.typography.headlineMedium)
        Spacer(Modifier.height(24.dp))
        // The fields are fully controlled: they display state.username and state.password, so
        // typed text only appears once the view model has stored it in state.
        OutlinedTextField(
            value = state.username,
            onValueChange = vm::onUsername,
            label = { Text("Korisnik") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(Modifier.height(12.dp))
        // PasswordVisualTransformation masks only what is drawn; state.password still holds the
        // plain text.
        OutlinedTextField(
            value = state.password,
            onValueChange = vm::onPassword,
            label = { Text("Lozinka") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.fillMaxWidth()
        )
        // The spacer sits inside let so the gap above the message only exists when there is an
        // error.
        state.error?.let {
            Spacer(Modifier.height(8.dp))
            Text(it, color = MaterialTheme.colorScheme.error)
        }
        Spacer(Modifier.height(24.dp))
        // Disabling while loading keeps a second tap from starting another login before the first
        // one ends.
        Button(
            onClick = { vm.login(onNavigate) },
            enabled = !state.loading,
            modifier = Modifier.fillMaxWidth()
        ) {
            if (state.loading) CircularProgressIndicator(Modifier.height(20.dp)) else Text("Prijava")
        }
    }
}
