/*
 * Runs license activation from the settings screen and reports progress and outcome through the
 * Compose state holders it receives. It rejects a blank key, then shows the busy indicator and
 * clears any old error and message. It then calls LicenseManager.activateAndProvision. On success
 * it works through a fixed sequence: set up the tenant database, store the provisioning response,
 * rebuild the fiscal service and pull master data. The UI state is updated only after all of these
 * steps. The busy flag is turned back off in a finally block, whatever the outcome.
 */
package com.bit.bitfiskal.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import com.bit.bitfiskal.license.LicenseManager

/**
 * Suspends across the activation and sync calls, so it must be launched from a coroutine scope.
 * All results come back through the passed MutableState holders, not through a return value.
 */
internal suspend fun activateLicense(
    context: Context,
    licenseKeyState: MutableState<String>,
    isErrorState: MutableState<Boolean>,
    messageState: MutableState<String>,
    isLicenseActivatingState: MutableState<Boolean>,
    licenseStateState: MutableState<LicenseManager.LicenseState?>,
    expiresAtState: MutableState<Long?>
) {
                                    // A whitespace-only key counts as blank. This early return
                                    // happens before the busy flag is set, so the progress
                                    // indicator never shows for a blank key.
                                    if (getLicenseKey(licenseKeyState).isBlank()) {
                                        setIsError(isErrorState,true)
                                        setMessage(messageState,"Licencni ključ ne može biti prazan.")
                                        return
                                    }

                                    // The error flag and message are cleared before the network
                                    // call. This keeps a previous attempt's text from staying
                                    // visible while the new attempt runs.
                                    setIsLicenseActivating(isLicenseActivatingState,true)
                                    setIsError(isErrorState,false)
                                    setMessage(messageState,"")

                                    // The cast happens before the try block and runs only once.
                                    // The same App instance is used for every post-activation
                                    // step.
                                    val app = context.applicationContext as com.bit.bitfiskal.App

                                    // There is no catch block, so exceptions from these calls
                                    // propagate to the caller after the finally block runs.
                                    try {
                                        // 1) Aktiviraj licencu
                                        val bootstrap =
                                            com.bit.bitfiskal.license.LicenseManager.activateAndProvision(
                                                context,
                                                getLicenseKey(licenseKeyState)
                                            )

                                        // Only the Success branch touches the license state and
                                        // expiry. On Error, both keep whatever values they had
                                        // before.
                                        when (bootstrap) {
                                            is com.bit.bitfiskal.license.LicenseManager.BootstrapResult.Error -> {
                                                setIsError(isErrorState,true)
                                                // A null message falls back to the generic text. For
                                                // example, code C with a null message is shown as
                                                // "C: Greška pri aktivaciji/provisioningu".
                                                setMessage(messageState,"${bootstrap.code}: ${bootstrap.message ?: "Greška pri aktivaciji/provisioningu"}")
                                            }

                                            is com.bit.bitfiskal.license.LicenseManager.BootstrapResult.Success -> {
                                                // 2) Init TENANT DB u Appu
                                                app.initDatabaseForCurrentCompany()

                                                // 3) Persist provisioning u TENANT DB
                                                val provRepo = app.provisioningRepository
                                                // This runs after initDatabaseForCurrentCompany and
                                                // before buildFiscalServiceFromProvisioning. The
                                                // response is stored in the database that was just
                                                // initialised, and the fiscal service is rebuilt
                                                // after it has been written.
                                                provRepo.persistProvisioningToCurrentDb(bootstrap.provisionResponse)

                                                // 4) Reinit FiscalService
                                                app.fiscalService = app.buildFiscalServiceFromProvisioning()

                                                // 5) SYNC master podataka (artikli, kupci, operateri)
                                                val masterSyncSummary =
                                                    when (val sync = com.bit.bitfiskal.sync.SyncManager.pullCatalogData(context)) {
                                                        is com.bit.bitfiskal.sync.MasterSyncResult.Success -> {
                                                            // zapamti lokalno vrijeme zadnjeg uspješnog master-sync-a
                                                            com.bit.bitfiskal.remote.RemoteAdminLocalState.setLastMasterSyncAt(
                                                                context,
                                                                java.time.format.DateTimeFormatter.ISO_INSTANT.format(
                                                                    java.time.Instant.now()
                                                                        .atOffset(java.time.ZoneOffset.UTC)
                                                                )
                                                            )
                                                            "Sync master podataka: ${sync.itemsCount} artikala, " +
                                                                    "${sync.customersCount} kupaca, " +
                                                                    "${sync.operatorsCount} operatera."
                                                        }

                                                        is com.bit.bitfiskal.sync.MasterSyncResult.Empty -> {
                                                            "Sync master podataka: nema podataka na serveru."
                                                        }

                                                        is com.bit.bitfiskal.sync.MasterSyncResult.Error -> {
                                                            "Sync master podataka nije uspio: ${sync.code} ${sync.message ?: ""}"
                                                        }
                                                    }

                                                // 6) UI state za licencu
                                                setLicenseState(licenseStateState, com.bit.bitfiskal.license.LicenseManager.LicenseState.VALID)
                                                // The license is marked VALID here even if the
                                                // master sync returned Empty or Error. A failed sync
                                                // only changes the summary text, and isError is
                                                // still set to false.
                                                setExpiresAt(expiresAtState, bootstrap.info.expiresAtEpochMillis)
                                                setIsError(isErrorState,false)
                                                setMessage(
                                                    messageState,
                                                    buildString {
                                                        append("Licenca aktivirana i uređaj provisionovan za ")
                                                        // A null companyName becomes the generic word
                                                        // "firmu", so the first line always finishes the
                                                        // sentence.
                                                        append(bootstrap.companyName ?: "firmu")
                                                        append(".\n")
                                                        append(masterSyncSummary)
                                                    }
                                                )
                                            }
                                        }
                                    } finally {
                                        // Resetting here covers both result branches and any
                                        // exception thrown inside try, so the button does not stay
                                        // stuck in the busy state.
                                        setIsLicenseActivating(isLicenseActivatingState,false)
                                    }
                                }
