/*
 * Room row for one operator: username is unique, the id is generated on insert when left at 0, and
 * a new operator starts active with no PIN.
 */
package com.bit.bitfiskal.data.local

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import com.bit.bitfiskal.domain.model.OperatorRole

@Entity(
    tableName = "operators",
    indices = [Index(value = ["username"], unique = true)]
)
data class OperatorEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0L,
    val username: String,
    val fullName: String,
    val pinCode: String? = null,
    val role: OperatorRole,
    val isActive: Boolean = true
)
