/*
 * Validates and stores the single company profile through the DAO, keeping its PIB locked after
 * each save. save reads the current row, checks required fields, the PIB format and the lock, then
 * upserts a copy with the trimmed PIB and the lock set. unlockPib clears the lock so that the next
 * save may change the PIB.
 */
package com.bit.bitfiskal.data.repository

import com.bit.bitfiskal.data.local.CompanyProfileDao
import com.bit.bitfiskal.data.local.CompanyProfileEntity

class CompanyProfileRepository(private val dao: CompanyProfileDao) {
    suspend fun get(): CompanyProfileEntity? = dao.get()

    suspend fun save(profile: CompanyProfileEntity) {
        val existing = dao.get()
        validate(profile, existing)
        // Both branches store pibLocked = true, so any successful save leaves the PIB locked until
        // unlockPib runs again.
        val toSave = if (existing == null) {
            profile.copy(pibLocked = true, pib = profile.pib.trim())
        } else {
            if (existing.pibLocked && existing.pib != profile.pib.trim()) {
                error("PIB je zaključan i može ga otključati samo administrator.")
            }
            profile.copy(pibLocked = true, pib = profile.pib.trim())
        }
        dao.upsert(toSave)
    }

    suspend fun unlockPib() {
        dao.setPibLocked(false, System.currentTimeMillis())
    }

    private fun validate(profile: CompanyProfileEntity, existing: CompanyProfileEntity?) {
        if (profile.name.isBlank()) error("Naziv je obavezan.")
        if (profile.address.isBlank()) error("Adresa je obavezna.")
        if (profile.municipality.isBlank()) error("Opština je obavezna.")
        if (profile.isVatRegistered && profile.pdvNumber.isBlank()) error("Broj PDV-a je obavezan za PDV obveznika.")
        val pib = profile.pib.trim()
        if (!pib.all { it.isDigit() }) error("PIB može sadržati samo cifre.")
        // The length is checked after trimming, so " 12345678 " passes as 8 digits. An empty PIB
        // passes the digit check above but fails here.
        if (pib.length != 8 && pib.length != 13) error("PIB mora imati 8 ili 13 cifara.")
        if (existing != null && existing.pibLocked && existing.pib != pib) {
            error("PIB je zaključan i može ga otključati samo administrator.")
        }
        val email = profile.email.orEmpty().trim()
        if (email.isNotBlank() && (!email.contains("@") || email.contains(" "))) {
            error("E-mail adresa nije validna.")
        }
    }
}
