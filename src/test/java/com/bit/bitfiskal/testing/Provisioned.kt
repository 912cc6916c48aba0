/*
 * Puts the app into the state that activation, provisioning and an operator login would leave, so
 * tests can start at the sale, cash or admin screens. It writes the licence and session
 * preferences, the provisioning store, and the Room rows for the business unit, ENU, certificate,
 * company profile and one operator. It then rebuilds the fiscal runtime from all of them. The
 * constants are shared with tests that print receipts or compare provisioned codes.
 */
package com.bit.bitfiskal.testing

import android.content.Context
import com.bit.bitfiskal.App
import com.bit.bitfiskal.data.local.CompanyProfileEntity
import com.bit.bitfiskal.data.local.OperatorEntity
import com.bit.bitfiskal.data.local.OperatorSessionStore
import com.bit.bitfiskal.data.local.ProvisionedBusinessUnitEntity
import com.bit.bitfiskal.data.local.ProvisionedCertificateEntity
import com.bit.bitfiskal.data.local.ProvisionedEnuEntity
import com.bit.bitfiskal.domain.model.OperatorRole
import java.io.File
import kotlinx.coroutines.runBlocking

/**
 * Leaves the app as a successful activation, provisioning and logins would: the licence, the
 * company, business unit, ENU and a PKCS#12 certificate made here with keytool, an operator
 * logged in, and the fiscal runtime rebuilt.
 */
object Provisioned {
    /**
     * These values are reused by the receipt tests, so any receipt header built from them matches
     * what was provisioned here.
     */
    const val PIB = "02345678"
    const val UNIT = "bu123ab456"
    const val TCR = "tc123ab456"

    fun setUp(app: App) {
        // The expiry is 30 days past now (30 × 86,400,000 ms), so the licence stays valid whatever
        // clock the test runs at; company id 7 is the key the backend files pushes under.
        app.getSharedPreferences("bitfiskal_license_prefs", Context.MODE_PRIVATE).edit()
            .putString("license_key", "BF-KEY").putLong("company_id", 7L)
            .putLong("expires_at_epoch_millis", System.currentTimeMillis() + 30L * 86_400_000L).commit()
        // The preferences are written with commit() instead of apply(), so they are on disk before
        // the app reads them later in the same test.
        app.getSharedPreferences("session", Context.MODE_PRIVATE).edit()
            .putBoolean("logged_in", true).putString("username", "kasa").commit()
        // The certificate file is made first because both the provisioning store and the
        // certificate row below record its absolute path.
        val cert = certificate(app)
        app.provisioningStore.apply {
            saveCompany(7L, "Bit d.o.o.", PIB)
            saveEnu(TCR, UNIT, "so123ab456", "ma123ab456", "ENU-1")
            // The password "secret" matches the store and key passwords given to keytool, so the
            // PKCS#12 file can be opened with it.
            saveCertificate(null, "secret")
            saveCertificateLocalPath(cert.absolutePath)
            setVatRegistered(true)
        }
        runBlocking {
            val db = app.db
            db.provisionedBusinessUnitDao().insertAll(
                listOf(ProvisionedBusinessUnitEntity(1, "Centrala", UNIT, "Njegoševa 1", "Podgorica", isActive = true, isPrimary = true))
            )
            db.provisionedEnuDao().insertAll(listOf(ProvisionedEnuEntity(1, UNIT, "ENU-1", null, TCR)))
            db.provisionedCertificateDao().upsert(ProvisionedCertificateEntity(1, cert.name, "2030-01-01", "PREUZET", cert.absolutePath))
            db.companyProfileDao().upsert(
                CompanyProfileEntity(1, "Bit d.o.o.", PIB, "30/31-00001-1", "Njegoševa 1", "Podgorica", null, null, null, null, "[]", true)
            )
            // The id returned by the insert is what the session store records, so the logged-in
            // operator refers to a real row; PIN 1234 is what the cash test types at its login.
            val operatorId = db.operatorDao().insertOperator(
                OperatorEntity(username = "ana", fullName = "Ana Anić", pinCode = "1234", role = OperatorRole.USER)
            )
            OperatorSessionStore(app).saveCurrentOperator(operatorId, "ana", "Ana Anić")
        }
        // Runs last so the runtime is rebuilt from the preferences, the store and the rows written
        // above, not from an empty state.
        app.refreshFiscalRuntime()
    }

    /** A self-signed PKCS#12 key pair, made with the JDK's keytool. */
    private fun certificate(app: App): File {
        val file = File(app.filesDir, "provisioned_certificate.p12")
        // The key pair is generated once per files directory; later calls in the same sandbox
        // reuse the existing file.
        if (!file.exists()) {
            // keytool is looked up under java.home, so this needs the JDK that runs the tests, not
            // an Android runtime.
            val keytool = File(System.getProperty("java.home"), "bin/keytool").absolutePath
            val process = ProcessBuilder(
                keytool, "-genkeypair", "-alias", "fiscal", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=Bit d.o.o., O=Bit, C=ME", "-validity", "365", "-storetype", "PKCS12",
                "-keystore", file.absolutePath, "-storepass", "secret", "-keypass", "secret"
            ).redirectErrorStream(true).start()
            // Because the error stream is merged into the output, a keytool failure shows its own
            // messages as the check's failure text.
            check(process.waitFor() == 0) { process.inputStream.readBytes().decodeToString() }
        }
        return file
    }
}
