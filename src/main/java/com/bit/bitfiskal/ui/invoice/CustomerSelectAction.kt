package com.bit.bitfiskal.ui.invoice

import androidx.compose.runtime.MutableState

/**
 * Selects the given customer option and closes the customer dropdown.
 * */
internal class CustomerSelectAction(
    private val option: CustomerFilterOption,
    private val customer: MutableState<String>,
    private val customerExpanded: MutableState<Boolean>
) : () -> Unit {
    /**
     * Sets the selection before closing the dropdown; only the option's name is stored, so two
     * options with the same name cannot be told apart afterwards.
     */
    override fun invoke() {
        customer.value = option.name
        customerExpanded.value = false
    }
}
