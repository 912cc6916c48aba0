/*
 * Builds the app's shared object graph when the process starts: the provisioning and
 * operator-session stores, a Retrofit license client, and a Room database chosen per company, with
 * repositories and ViewModel factories built on top of it. Order matters:
 * initDatabaseForCurrentCompany needs the stores set in onCreate, and refreshFiscalRuntime needs
 * db and companyProfileRepository. refreshFiscalRuntime rebuilds the fiscal service and the
 * factories that hold it. The fiscal service is a blocking one when any provisioning value or the
 * operator is blank, and otherwise a SEP service built from stored values. Logging out reruns
 * refreshFiscalRuntime, and background schedulers are started once at launch.
 */
package com.bit.bitfiskal

import android.app.Application
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.room.Room
import androidx.work.Configuration
import com.bit.bitfiskal.data.local.AppDatabase
import com.bit.bitfiskal.data.local.DatabaseMigrations
import com.bit.bitfiskal.data.local.OperatorSessionStore
import com.bit.bitfiskal.data.local.ProvisioningStore
import com.bit.bitfiskal.data.remote.AndroidFiscalCertificateManager
import com.bit.bitfiskal.data.remote.BlockingFiscalService
import com.bit.bitfiskal.data.remote.FiscalCertificateManager
import com.bit.bitfiskal.data.remote.FiscalConfig
import com.bit.bitfiskal.data.remote.FiscalService
import com.bit.bitfiskal.data.remote.LicenseApi
import com.bit.bitfiskal.data.remote.SepFiscalService
import com.bit.bitfiskal.data.repository.AppLogRepository
import com.bit.bitfiskal.data.repository.CashMovementRepository
import com.bit.bitfiskal.data.repository.CompanyProfileRepository
import com.bit.bitfiskal.data.repository.CustomerRepository
import com.bit.bitfiskal.data.repository.FiscalQueueAdminRepository
import com.bit.bitfiskal.data.repository.FiscalQueueRepository
import com.bit.bitfiskal.data.repository.InvoiceRepository
import com.bit.bitfiskal.data.repository.ItemRepository
import com.bit.bitfiskal.data.repository.OperatorSessionRepository
import com.bit.bitfiskal.data.repository.PosRepository
import com.bit.bitfiskal.data.repository.ProvisioningRepository
import com.bit.bitfiskal.data.repository.ReportRepository
import com.bit.bitfiskal.data.repository.ShiftRepository
import com.bit.bitfiskal.domain.ProvisioningBootstrapUseCase
import com.bit.bitfiskal.fiscal.FiscalPreconditionsValidator
import com.bit.bitfiskal.license.CompanyDbManager
import com.bit.bitfiskal.presentation.BasicReportsViewModelFactory
import com.bit.bitfiskal.presentation.CompanyProfileViewModelFactory
import com.bit.bitfiskal.presentation.FiscalQueueAdminViewModelFactory
import com.bit.bitfiskal.presentation.InvoiceListViewModelFactory
import com.bit.bitfiskal.presentation.InvoiceViewModelFactory
import com.bit.bitfiskal.presentation.ItemViewModelFactory
import com.bit.bitfiskal.presentation.LoginViewModel
import com.bit.bitfiskal.presentation.OperatorLoginViewModelFactory
import com.bit.bitfiskal.presentation.ProvisioningViewModelFactory
import com.bit.bitfiskal.presentation.ShiftViewModelFactory
import com.bit.bitfiskal.remote.RemoteCommandScheduler
import com.bit.bitfiskal.sync.CompanyProfileSyncManager
import com.bit.bitfiskal.sync.FiscalQueueScheduler
import com.bit.bitfiskal.sync.SyncManager
import com.bit.bitfiskal.util.AppLogger
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * WorkManager starts on demand from this configuration (there is no startup provider).
 */
class App : Application(), Configuration.Provider {

    /**
     * A new default builder runs on every read, so no custom worker factory or settings are
     * applied.
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    /**
     * Reassigned on every call to initDatabaseForCurrentCompany; reading it before onCreate has
     * reached that call throws UninitializedPropertyAccessException.
     */
    lateinit var db: AppDatabase

    /**
     * All repositories in this group are created in initDatabaseForCurrentCompany from the current
     * db, so they are replaced whenever the database is rebound.
     */
    lateinit var invoiceRepository: InvoiceRepository
    lateinit var cashMovementRepository: CashMovementRepository
    lateinit var itemRepository: ItemRepository
    lateinit var customerRepository: CustomerRepository
    lateinit var appLogRepository: AppLogRepository
    /**
     * Replaced on every refreshFiscalRuntime call, so a component holding an earlier reference
     * keeps using that earlier service.
     */
    lateinit var fiscalService: FiscalService

    /**
     * Set directly in onCreate, before the database exists, because later setup reads it.
     */
    lateinit var provisioningStore: ProvisioningStore
    lateinit var provisioningRepository: ProvisioningRepository
    lateinit var provisioningViewModelFactory: ProvisioningViewModelFactory

    lateinit var posRepository: PosRepository
    lateinit var operatorSessionRepository: OperatorSessionRepository
    lateinit var operatorLoginViewModelFactory: OperatorLoginViewModelFactory
    lateinit var operatorSessionStore: OperatorSessionStore

    lateinit var companyProfileRepository: CompanyProfileRepository
    lateinit var companyProfileViewModelFactory: CompanyProfileViewModelFactory

    /**
     * The invoice factory is created in refreshFiscalRuntime rather than with the other factories,
     * because it captures the current fiscalService.
     */
    lateinit var invoiceViewModelFactory: InvoiceViewModelFactory
    lateinit var itemViewModelFactory: ItemViewModelFactory

    lateinit var fiscalQueueAdminRepository: FiscalQueueAdminRepository
    lateinit var fiscalQueueAdminViewModelFactory: FiscalQueueAdminViewModelFactory

    /**
     * Also rebuilt in refreshFiscalRuntime for the same reason: it holds the fiscal service.
     */
    lateinit var invoiceListViewModelFactory: InvoiceListViewModelFactory

    lateinit var reportRepository: ReportRepository
    lateinit var basicReportsViewModelFactory: BasicReportsViewModelFactory

    lateinit var shiftRepository: ShiftRepository
    lateinit var shiftViewModelFactory: ShiftViewModelFactory

    // LoginViewModel
    val loginViewModelFactory: ViewModelProvider.Factory =
        object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                // The check passes only for LoginViewModel or a supertype of it. fiscalService is
                // read when create runs, not when the factory is built, so each new LoginViewModel
                // gets the service current at that moment.
                if (modelClass.isAssignableFrom(LoginViewModel::class.java)) {
                    return LoginViewModel(this@App, fiscalService) as T
                }
                // Any other requested class is rejected, so this factory serves only the login
                // screen.
                throw IllegalArgumentException("Unknown ViewModel class: ${modelClass.name}")
            }
        }

    override fun onCreate() {
        super.onCreate()

        // Both stores must exist before the provisioning repository, the operator session
        // repository and buildFiscalServiceFromProvisioning use them.
        provisioningStore = ProvisioningStore(applicationContext)
        operatorSessionStore = OperatorSessionStore(applicationContext)

        // The base URL comes from the JVM system property bitfiskal.license.url and falls back to
        // the default given here. Retrofit requires a base URL that ends in a slash.
        val api = Retrofit.Builder()
            .baseUrl(System.getProperty("bitfiskal.license.url", "https://license.example/"))
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(LicenseApi::class.java)

        provisioningRepository = ProvisioningRepository(
            appContext = applicationContext,
            licenseApi = api,
            provisioningStore = provisioningStore
        )

        val bootstrapUseCase = ProvisioningBootstrapUseCase(provisioningRepository)
        provisioningViewModelFactory = ProvisioningViewModelFactory(bootstrapUseCase)

        // Must come after the stores are created, because its last step, refreshFiscalRuntime,
        // reads them.
        initDatabaseForCurrentCompany()

        // Registers periodic work for the fiscal queue and for remote commands, then calls kick
        // with the reason tag app_start.
        FiscalQueueScheduler.ensurePeriodic(applicationContext)
        RemoteCommandScheduler.ensurePeriodic(applicationContext)
        RemoteCommandScheduler.kick(applicationContext, "app_start")
    }

    fun initDatabaseForCurrentCompany() {
        // The database file name comes from CompanyDbManager, so each company has its own
        // database. Calling this again after a company switch rebinds every repository and factory
        // to the new file.
        val dbName = CompanyDbManager.getCurrentDbName(applicationContext)

        // Migrations from DatabaseMigrations.ALL are applied on upgrade. On a downgrade, Room
        // drops and recreates the tables, so their data is lost.
        db = Room.databaseBuilder(
            applicationContext,
            AppDatabase::class.java,
            dbName
        )
            .addMigrations(*DatabaseMigrations.ALL)
            .fallbackToDestructiveMigrationOnDowngrade()
            .build()

        // AppLogger is pointed at this database's log repository first, so the DB_INIT entry and
        // every later log call go through it.
        appLogRepository = AppLogRepository(db.appLogDao())
        AppLogger.init(appLogRepository)
        // The version in this message is a fixed literal, not read from the database.
        AppLogger.app("DB_INIT", "Database initialized dbName=$dbName version=25")

        invoiceRepository = InvoiceRepository(db.invoiceDao())
        cashMovementRepository = CashMovementRepository(db.cashMovementDao())
        itemRepository = ItemRepository(db.itemDao())
        customerRepository = CustomerRepository(db.customerDao())
        posRepository = PosRepository(
            groupDao = db.itemGroupDao(),
            buttonDao = db.posGridButtonDao()
        )

        fiscalQueueAdminRepository =
            FiscalQueueAdminRepository(db.fiscalQueueDao())

        // The session repository combines the operator table with the session store, and
        // logoutOperator relies on it.
        operatorSessionRepository = OperatorSessionRepository(
            db.operatorDao(),
            operatorSessionStore
        )

        operatorLoginViewModelFactory =
            OperatorLoginViewModelFactory(operatorSessionRepository)

        companyProfileRepository =
            CompanyProfileRepository(db.companyProfileDao())

        // A new sync manager is created on each rebind and passed only to the company profile
        // factory.
        val companyProfileSyncManager =
            CompanyProfileSyncManager(applicationContext)

        companyProfileViewModelFactory =
            CompanyProfileViewModelFactory(
                repository = companyProfileRepository,
                syncManager = companyProfileSyncManager
            )

        itemViewModelFactory =
            ItemViewModelFactory(
                itemRepository = itemRepository,
                unitOfMeasureDao = db.unitOfMeasureDao(),
                posRepository = posRepository,
                companyProfileRepository = companyProfileRepository
            )

        fiscalQueueAdminViewModelFactory =
            FiscalQueueAdminViewModelFactory(
                repository = fiscalQueueAdminRepository,
                appContext = applicationContext
            )

        reportRepository =
            ReportRepository(
                invoiceDao = db.invoiceDao(),
                reportDao = db.reportDao(),
                businessUnitDao = db.provisionedBusinessUnitDao()
            )

        basicReportsViewModelFactory =
            BasicReportsViewModelFactory(reportRepository)

        shiftRepository = ShiftRepository(db.shiftDao())

        shiftViewModelFactory = ShiftViewModelFactory(
            shiftRepository = shiftRepository,
            invoiceRepository = invoiceRepository,
            appContext = applicationContext
        )

        // Runs last, because it reads db, operatorSessionStore and companyProfileRepository, which
        // are all set above.
        refreshFiscalRuntime()
    }

    fun refreshFiscalRuntime() {

        // Built from the store values as they are now, so changes to provisioning or to the
        // logged-in operator take effect only when this method runs again.
        fiscalService = buildFiscalServiceFromProvisioning()

        // The validator reads the current database's business unit, ENU, certificate and operator
        // tables, together with the session store.
        val fiscalPreconditionsValidator =
            FiscalPreconditionsValidator(
                businessUnitDao = db.provisionedBusinessUnitDao(),
                enuDao = db.provisionedEnuDao(),
                certificateDao = db.provisionedCertificateDao(),
                operatorDao = db.operatorDao(),
                operatorSessionStore = operatorSessionStore
            )

        // Each refresh also gives the invoice factory a new FiscalQueueRepository over the current
        // fiscal queue DAO.
        invoiceViewModelFactory =
            InvoiceViewModelFactory(
                repository = invoiceRepository,
                fiscalService = fiscalService,
                cashMovementRepository = cashMovementRepository,
                itemRepository = itemRepository,
                posRepository = posRepository,
                customerRepository = customerRepository,
                context = applicationContext,
                preconditionsValidator = fiscalPreconditionsValidator,
                fiscalQueue = FiscalQueueRepository(db.fiscalQueueDao())
            )

        invoiceListViewModelFactory =
            InvoiceListViewModelFactory(
                repository = invoiceRepository,
                fiscalService = fiscalService,
                appContext = applicationContext
            )
    }

    fun buildFiscalServiceFromProvisioning(): FiscalService {

        // Missing values become empty strings, so the blank check below treats null and empty the
        // same way.
        val metaPib = provisioningStore.getPib().orEmpty()
        val metaBu = provisioningStore.getBusinessUnitCode().orEmpty()
        val metaTcr = provisioningStore.getTcrCode().orEmpty()
        val metaSw = provisioningStore.getSoftwareCode().orEmpty()

        // If the session store throws, the operator is treated as absent, which leads to the
        // blocking service.
        val operatorUsername = try {
            operatorSessionStore.getCurrentOperatorUsername().orEmpty()
        } catch (e: Exception) {
            ""
        }

        Log.d("FISCAL_CONFIG", "taxId=$metaPib bu=$metaBu enu=$metaTcr soft=$metaSw operator=$operatorUsername")

        // If any of these five values is blank or only whitespace, no network service is built.
        // For example, with PIB, PJ, ENU and software code stored but no operator logged in, the
        // result is a BlockingFiscalService that carries this fixed message.
        if (
            metaPib.isBlank() ||
            metaBu.isBlank() ||
            metaTcr.isBlank() ||
            metaSw.isBlank() ||
            operatorUsername.isBlank()
        ) {
            return BlockingFiscalService(
                "Fiskalizacija nije konfigurisana. Provjeri PIB, PJ, ENU, softverski kod i operatora."
            )
        }

        Log.d("FISCAL", "APP store.isVatRegistered=${provisioningStore.isVatRegistered()}")

        // The operator code sent in fiscal requests is the session username.
        val config = FiscalConfig(
            taxId = metaPib,
            businessUnitCode = metaBu,
            enuCode = metaTcr,
            softwareCode = metaSw,
            operatorCode = operatorUsername,
            countryCode = provisioningStore.getCountryCode(),
            currencyCode = provisioningStore.getCurrencyCode()
        )

        // The certificate password falls back to an empty string when none is stored.
        val certificateManager: FiscalCertificateManager =
            AndroidFiscalCertificateManager(
                context = applicationContext,
                password = provisioningStore.getCertificatePassword().orEmpty()
            )

        // The tax endpoint comes from the system property bitfiskal.tax.url and defaults to
        // TEST_SEP_ENDPOINT. The VAT lambda reads the store on every call, so a later change to
        // the VAT flag is seen without rebuilding the service.
        return SepFiscalService(
            config = config,
            certificateManager = certificateManager,

            isVatRegisteredProvider = {
                val vat = provisioningStore.isVatRegistered()
                Log.d("FISCAL", "VAT provider final=$vat")
                vat
            },

            baseUrl = System.getProperty("bitfiskal.tax.url", SepFiscalService.TEST_SEP_ENDPOINT),

            companyProfileProvider = {
                try {
                    // The company profile is read each time the provider is called, not once at
                    // build time.
                    companyProfileRepository.get()
                } catch (e: Exception) {
                    Log.e("FISCAL", "CompanyProfile provider failed: ${e.message}", e)
                    // A failing repository read is logged and turned into null, so the service
                    // receives no profile instead of an exception.
                    null
                }
            }
        )
    }

    /**
     * Pushes the invoices and cash movements not yet on the backend; the outcome is only logged.
     */
    suspend fun requestSyncSoon() {
        // Suspends until pushUnsynced returns, then records its result's string form under the
        // SYNC_SOON tag.
        AppLogger.sync("SYNC_SOON", SyncManager.pushUnsynced(applicationContext).toString())
    }

    fun hasLoggedOperator(): Boolean {
        // Any exception from the store is reported as no operator logged in.
        return try {
            operatorSessionStore.hasCurrentOperator()
        } catch (e: Exception) {
            false
        }
    }

    fun logoutOperator() {
        try {
            // After logout, the fiscal service and the invoice factories are rebuilt from the new
            // session state. Exceptions from either step are swallowed, so if logout throws, the
            // refresh is skipped.
            operatorSessionRepository.logout()
            refreshFiscalRuntime()
        } catch (e: Exception) {
        }
    }
}
