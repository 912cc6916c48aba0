/*
 * The three kinds of cash movement: initial, deposit and withdrawal.
 */
package com.bit.bitfiskal.data.remote

enum class CashMovementType {
    INITIAL,
    DEPOSIT,
    WITHDRAWAL
}
