package com.bit.bitfiskal.data.remote

// Rezultat interne IIC generacije.
data class IkofResult(
    val iic: String,
    val iicSignature: String
)
