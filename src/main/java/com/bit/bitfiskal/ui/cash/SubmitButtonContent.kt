/*
 * Composable row content for the submit button that reads two shared state holders, so the button
 * redraws when a submission starts or ends or when the mode switches.
 */
package com.bit.bitfiskal.ui.cash

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

private class SubmitButtonContent(
    private val isSubmitting: MutableState<Boolean>,
    private val isWithdrawal: MutableState<Boolean>
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(
        rowScope: RowScope
    ) {
        // A spinner is drawn before the label only while a submission is in progress.
        if (isSubmitting.value) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp).padding(end = 8.dp),
                strokeWidth = 2.dp
            )
        }
        // The submitting state takes precedence over the mode flag, so the sending text stays
        // until isSubmitting turns false, whichever mode is chosen.
        Text(
            text = if (isSubmitting.value) "Slanje..."
                    else if (isWithdrawal.value) "Fiskalizuj podizanje" else "Fiskalizuj depozit"
        )
    }
}
