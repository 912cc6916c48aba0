/*
 * Renders the barcode entry field and the invoice action buttons for a point-of-sale screen. It
 * stacks them in a column when the available width is under 720dp and lays them in one row
 * otherwise. The caller owns the barcode text. Field edits go through onBufferChanged, which
 * passes ordinary typing through and submits as soon as a line break appears. The OK button and
 * the keyboard Done action go through submitCurrent, which cleans and submits the current text.
 * Both paths strip line breaks, trim, submit only non-blank codes and then reset the caller's
 * buffer to an empty string.
 */
package com.bit.bitfiskal.ui.invoice

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.Percent
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

/**
 * Holds no state of its own: the shown text is always barcodeBuffer, and every edit or submit is
 * reported back through the two barcode callbacks. Both layouts wire the same callbacks to the
 * same controls.
 */
@Composable
fun PosActionBar(
    barcodeBuffer: String,
    onBarcodeBufferChange: (String) -> Unit,
    onBarcodeSubmit: (String) -> Unit,
    onOpenQuickAdd: () -> Unit,
    onOpenDiscount: () -> Unit,
    onClearInvoice: () -> Unit,
    modifier: Modifier = Modifier
) {
    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 6.dp)
    ) {
        // At 600dp of width this is true and the controls stack. At 800dp it is false and
        // everything sits in one row.
        val compact = maxWidth < 720.dp

        if (compact) {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // This lambda never reads barcodeBuffer, so it is keyed only on the two callbacks.
                // It is rebuilt only when the parent passes new callback instances.
                val onValueChange = remember(onBarcodeSubmit, onBarcodeBufferChange) {
                    { value: String ->
                        onBufferChanged(
                            onSubmit = onBarcodeSubmit,
                            onChange = onBarcodeBufferChange,
                            value = value
                        )
                    }
                }
                // Keyed on barcodeBuffer because the lambda captures the current text. Without
                // that key, OK and Done would keep submitting the text from the composition that
                // first built the lambda.
                val onSubmit = remember(barcodeBuffer, onBarcodeSubmit, onBarcodeBufferChange) {
                    {
                        submitCurrent(
                            value = barcodeBuffer,
                            onSubmit = onBarcodeSubmit,
                            onChange = onBarcodeBufferChange
                        )
                    }
                }

                BarcodeField(
                    value = barcodeBuffer,
                    onValueChange = onValueChange,
                    onSubmit = onSubmit,
                    modifier = Modifier.fillMaxWidth()
                )
                FlowRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // OK runs the same submit as the keyboard Done action.
                    ActionButton(
                        text = "OK",
                        icon = Icons.Default.QrCodeScanner,
                        onClick = { onSubmit() }
                    )
                    ActionButton(
                        text = "Artikal",
                        icon = Icons.Default.Add,
                        onClick = onOpenQuickAdd
                    )
                    ActionButton(
                        text = "Popust",
                        icon = Icons.Default.Percent,
                        onClick = onOpenDiscount
                    )
                    // Calls onClearInvoice directly. It does not pass through the barcode
                    // callbacks or change barcodeBuffer.
                    ClearButton(onClick = onClearInvoice)
                }
            }
        } else {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Same memoization as the compact branch. The keys in the two branches must stay
                // alike.
                val onValueChange = remember(onBarcodeSubmit, onBarcodeBufferChange) {
                    { value: String ->
                        onBufferChanged(
                            onSubmit = onBarcodeSubmit,
                            onChange = onBarcodeBufferChange,
                            value = value
                        )
                    }
                }
                val onSubmit = remember(barcodeBuffer, onBarcodeSubmit, onBarcodeBufferChange) {
                    {
                        submitCurrent(
                            value = barcodeBuffer,
                            onSubmit = onBarcodeSubmit,
                            onChange = onBarcodeBufferChange
                        )
                    }
                }

                // weight(1f) gives the field all the row width left after the fixed-size buttons.
                BarcodeField(
                    value = barcodeBuffer,
                    onValueChange = onValueChange,
                    onSubmit = onSubmit,
                    modifier = Modifier.weight(1f)
                )
                ActionButton(
                    text = "OK",
                    icon = Icons.Default.QrCodeScanner,
                    onClick = { onSubmit() }
                )
                ActionButton(
                    text = "Artikal",
                    icon = Icons.Default.Add,
                    onClick = onOpenQuickAdd
                )
                ActionButton(
                    text = "Popust",
                    icon = Icons.Default.Percent,
                    onClick = onOpenDiscount
                )
                ClearButton(onClick = onClearInvoice)
            }
        }
    }
}

/**
 * Example: "  123\r\n" becomes "123", which is submitted, and then the buffer is cleared. A value
 * of "   " submits nothing but still clears the buffer.
 */
private inline fun submitCurrent(
    value: String,
    crossinline onSubmit: (String) -> Unit,
    crossinline onChange: (String) -> Unit
) {
    val cleaned = value
        .replace("\n", "")
        .replace("\r", "")
        .trim()

    if (cleaned.isNotBlank()) {
        onSubmit(cleaned)
    }

    onChange("")
}

// A line break in the input submits the entered code and clears the buffer.
private inline fun onBufferChanged(
    value: String,
    crossinline onSubmit: (String) -> Unit,
    crossinline onChange: (String) -> Unit
) {
    // A lone \r, a lone \n or a \r\n pair all count as a terminator. A line break anywhere
    // triggers a submit, so "12\n34" is submitted as the single code "1234".
    val hasTerminator = value.contains('\n') || value.contains('\r')
    if (!hasTerminator) {
        // Ordinary edits are forwarded untouched, including surrounding spaces. Trimming happens
        // only when a code is submitted.
        onChange(value)
        return
    }

    val cleaned = value
        .replace("\n", "")
        .replace("\r", "")
        .trim()

    if (cleaned.isNotBlank()) {
        onSubmit(cleaned)
    }

    // Runs even when nothing was submitted, so a bare Enter on an empty or blank buffer simply
    // empties the field.
    onChange("")
}

@Composable
private fun BarcodeField(
    value: String,
    onValueChange: (String) -> Unit,
    onSubmit: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The Done action calls the parameterless onSubmit, which reads the caller's current buffer
    // rather than a value from this field.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.heightIn(min = 58.dp),
        label = { Text("Barkod") },
        placeholder = { Text("Skenirajte barkod") },
        singleLine = true,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { onSubmit() })
    )
}

/**
 * The 58dp minimum height matches the barcode field, so the buttons and the field line up in the
 * wide row.
 */
@Composable
private fun ActionButton(
    text: String,
    icon: ImageVector,
    onClick: () -> Unit
) {
    FilledTonalButton(
        onClick = onClick,
        modifier = Modifier.heightIn(min = 58.dp)
    ) {
        // The text label beside the icon carries the meaning, so the icon has no content
        // description.
        Icon(icon, contentDescription = null)
        Text(text)
    }
}

@Composable
private fun ClearButton(onClick: () -> Unit) {
    // Uses an outlined style rather than the tonal style of the other actions, which sets clearing
    // apart visually.
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier.heightIn(min = 58.dp)
    ) {
        Icon(Icons.Default.DeleteSweep, contentDescription = null)
        Text("Poni\u0161ti")
    }
}
