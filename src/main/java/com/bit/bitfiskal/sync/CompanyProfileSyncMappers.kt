/*
 * Converts the company profile between its local entity and its remote DTO. Locally the bank
 * accounts are kept as a JSON array string, and remotely they are sent as a list. toDto and
 * toEntity each call one of the two JSON helpers, so a round trip passes the accounts through
 * both. Both helpers drop any account whose number, IBAN and bank name are all blank.
 */
package com.bit.bitfiskal.sync

import com.bit.bitfiskal.data.local.CompanyProfileEntity
import com.bit.bitfiskal.data.remote.CompanyBankAccountDto
import com.bit.bitfiskal.data.remote.CompanyProfileDto
import org.json.JSONArray
import org.json.JSONObject

/**
 * The companyId argument fills the DTO's first field, and the entity's own id is not sent;
 * isVatRegistered becomes 1 or 0.
 */
fun CompanyProfileEntity.toDto(companyId: Long): CompanyProfileDto {
    return CompanyProfileDto(
        companyId,
        name = name,
        pib = pib,
        pdv_number = pdvNumber,
        address = address,
        municipality = municipality,
        phone = phone1,
        phone2 = phone2,
        email = email,
        website = website,
        is_vat_registered = if (isVatRegistered) 1 else 0,
        updated_at_epoch_millis = updatedAtEpochMillis,
        bank_accounts = bankAccountsJsonToDtoList(bankAccountsJson),
    )
}

/**
 * The local row always gets id 1, whatever the remote side holds.
 */
fun CompanyProfileDto.toEntity(): CompanyProfileEntity = CompanyProfileEntity(
    id = 1,
    name = name,
    pib = pib,
    pdvNumber = pdv_number,
    address = address,
    municipality = municipality,
    phone1 = phone,
    phone2 = phone2,
    email = email,
    website = website,
    bankAccountsJson = bankAccountsDtoListToJson(bank_accounts),
    isVatRegistered = is_vat_registered == 1,
    updatedAtEpochMillis = updated_at_epoch_millis,
)

fun bankAccountsJsonToDtoList(json: String?): List<CompanyBankAccountDto> {
    if (json.isNullOrBlank()) return emptyList()
    // Malformed JSON makes the whole call return an empty list rather than a partial one, because
    // any exception inside runCatching falls through to getOrDefault.
    return runCatching {
        val arr = JSONArray(json)
        buildList {
            for (i in 0 until arr.length()) {
                when (val el = arr.opt(i)) {
                    is JSONObject -> {
                        // A missing id reads as 0, which takeIf turns into null. Only an
                        // is_primary of exactly 1 stays 1, so a stored 2 becomes 0.
                        val dto = CompanyBankAccountDto(
                            id = el.optLong("id").takeIf { it > 0L },
                            account_number = el.optString("account_number").trim().ifBlank { null },
                            iban = el.optString("iban").trim().ifBlank { null },
                            bank_name = el.optString("bank_name").trim().ifBlank { null },
                            is_primary = if (el.optInt("is_primary", 0) == 1) 1 else 0,
                        )
                        val hasAny = dto.account_number != null || dto.iban != null || dto.bank_name != null
                        if (hasAny) add(dto)
                    }
                    else -> {
                        // Plain string entries are treated as account numbers.
                        val legacy = arr.optString(i).trim()
                        if (legacy.isNotBlank()) {
                            // A string entry is primary only if nothing was added before it: for
                            // ["A","B"], A gets 1 and B gets 0, and an earlier object entry also
                            // counts.
                            add(CompanyBankAccountDto(account_number = legacy, is_primary = if (isEmpty()) 1 else 0))
                        }
                    }
                }
            }
        }
    }.getOrDefault(emptyList())
}

fun bankAccountsDtoListToJson(accounts: List<CompanyBankAccountDto>): String {
    val arr = JSONArray()
    accounts.filter { !it.account_number.isNullOrBlank() || !it.iban.isNullOrBlank() || !it.bank_name.isNullOrBlank() }.forEach { dto ->
        val obj = JSONObject()
        dto.id?.let { obj.put("id", it) }
        // Null fields are written as empty strings, which the reader turns back into null through
        // trim and ifBlank.
        obj.put("account_number", dto.account_number?.trim().orEmpty())
        obj.put("iban", dto.iban?.trim().orEmpty())
        obj.put("bank_name", dto.bank_name?.trim().orEmpty())
        obj.put("is_primary", if (dto.is_primary == 1) 1 else 0)
        arr.put(obj)
    }
    return arr.toString()
}
