package com.bit.bitfiskal.ui.settings

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.bit.bitfiskal.util.IminPrinterManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.PrintLogoSettingsCardContent(
    context: Context,
    scope: CoroutineScope,
    snackHostState: SnackbarHostState
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text("iMin interni štampač")
        Text("Detektovan je iMin POS uređaj sa integrisanim štampačem.")
        OutlinedButton(
            onClick = {
                val testText = buildString {
                    append("BIT FISKAL\n")
                    append("\n")
                    append("iMin test štampe\n")
                    append("--------------------------------\n")
                    append("Swift 2 Pro\n")
                    append("--------------------------------\n")
                    append("TEST USPJESAN\n")
                    append("\n")
                    append("\n")
                }

                val result = IminPrinterManager.printText(context, testText)
                scope.launch {
                    showPrintLogoResultSnackbar(result, snackHostState)
                }
            },
            modifier = Modifier.fillMaxWidth()
        ) { Text("Poslati test štampu") }
    }
}
