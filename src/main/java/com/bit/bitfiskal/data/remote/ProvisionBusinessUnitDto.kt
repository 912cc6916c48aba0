package com.bit.bitfiskal.data.remote

/** Business unit with its [unit_code]. */
data class ProvisionBusinessUnitDto(
    val id:         Long,
    val unit_name:  String,
    val unit_code:  String,
    val address:    String? = null,
    val city:       String? = null,
    val is_active:  Int     = 1,
    val is_primary: Int     = 0,
)
