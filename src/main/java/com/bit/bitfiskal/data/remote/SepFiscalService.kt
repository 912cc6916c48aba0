/*
 * Builds, signs, sends and reads the SOAP messages for registering an invoice or an initial cash
 * deposit with the SEP service. The two public calls switch to the IO dispatcher and hand this
 * service to an operation object. The internal members form the pipeline such an operation can
 * use: buildInvoiceXml or buildCashDepositXml makes an unsigned envelope, signXml adds IIC
 * attributes and an enveloped XML signature, postToSep sends it, and parseSepResponse pulls out
 * the FIC or the fault details. Amounts stay in BigDecimal from the item JSON to the XML
 * attributes. The lazily built HTTP client and the signing key both load the same PKCS12 store
 * from the certificate manager.
 */
package com.bit.bitfiskal.data.remote

import android.util.Log
import com.bit.bitfiskal.data.local.CompanyProfileEntity
import com.bit.bitfiskal.data.local.InvoiceEntity
import com.bit.bitfiskal.util.FiscalTextSanitizer
import java.io.StringReader
import java.io.StringWriter
import java.math.BigDecimal
import java.math.RoundingMode
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import javax.xml.crypto.dsig.XMLSignatureFactory
import javax.xml.crypto.dsig.dom.DOMSignContext
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec
import javax.xml.crypto.dsig.spec.TransformParameterSpec
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.apache.jcp.xml.dsig.internal.dom.XMLDSigRI
import org.apache.xml.security.Init
import org.json.JSONArray
import org.json.JSONObject
import org.w3c.dom.Element
import org.xml.sax.InputSource

/**
 * isVatRegisteredProvider is only read through safeIssuerVat, so an exception from it counts as
 * "not in VAT". baseUrl is the single endpoint for every SOAP action.
 */
class SepFiscalService(
    internal val config: FiscalConfig,
    private val certificateManager: FiscalCertificateManager,
    private val isVatRegisteredProvider: () -> Boolean,
    internal val companyProfileProvider: suspend () -> CompanyProfileEntity?,
    private val baseUrl: String = TEST_SEP_ENDPOINT
) : FiscalService {

    /**
     * The SOAP action constants travel only as the SOAPAction header in postToSep and
     * postToSepAllowFaults; the URL stays baseUrl.
     */
    companion object {
        /** Default testni endpoint */
        const val TEST_SEP_ENDPOINT = "https://efitest.tax.gov.me/fs-v1"
        const val SOAP_ACTION_REGISTER_INVOICE =
            "https://efi.tax.gov.me/fs/RegisterInvoice"
        const val SOAP_ACTION_REGISTER_CASH_DEPOSIT =
            "https://efi.tax.gov.me/fs/RegisterCashDeposit"
        private const val TAG = "FISCAL"
    }

    /**
     * Kotlin's default lazy is synchronized, so the PKCS12 store is loaded and the TLS context
     * built once, on the first request. A wrong password or missing store therefore throws from
     * that first post, not from the constructor.
     */
    private val httpClient by lazy { buildSecureClient() }

    /**
     * The operation does blocking HTTP and key-store I/O, so it runs on Dispatchers.IO and never
     * on the caller's thread.
     */
    override suspend fun sendInvoice(invoice: InvoiceEntity): FiscalResult {
        return withContext(Dispatchers.IO) {
            SendInvoiceOperation(invoice, this@SepFiscalService)()
        }
    }

    override suspend fun sendInitialCashDeposit(cashAmount: Double): FiscalResult {
        return withContext(Dispatchers.IO) {
            SendInitialCashDepositOperation(cashAmount, this@SepFiscalService)()
        }
    }

    /**
     * Sets up mutual TLS: the PKCS12 store provides the client certificate and key, while server
     * certificates are checked against the platform's default trust store.
     */
    private fun buildSecureClient(): OkHttpClient {
        val pwd = certificateManager.certificatePassword()

        val keyStore = KeyStore.getInstance("PKCS12")
        certificateManager.openPkcs12InputStream().use { input ->
            keyStore.load(input, pwd)
        }

        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        // The store password also unlocks the private key, so key and store must share one
        // password.
        kmf.init(keyStore, pwd)

        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        // A null KeyStore makes the factory use the system's default CA set.
        tmf.init(null as KeyStore?)

        val trustManagers = tmf.trustManagers
        // OkHttp's sslSocketFactory overload needs the matching X509TrustManager passed
        // explicitly, so the first one is picked and passed to both the SSLContext and the
        // builder.
        val trustManager = trustManagers
            .filterIsInstance<X509TrustManager>()
            .firstOrNull()
            ?: error("Nije pronađen X509TrustManager")

        val sslContext = SSLContext.getInstance("TLS")
        // A null SecureRandom makes the context use the platform default source.
        sslContext.init(kmf.keyManagers, arrayOf<TrustManager>(trustManager), null)

        return OkHttpClient.Builder()
            .sslSocketFactory(sslContext.socketFactory, trustManager)
            .build()
    }

    /**
     * Case-insensitive: "transfer" becomes ACCOUNT, while "CASH", an empty string or any unknown
     * value falls through to BANKNOTE.
     */
    private fun mapPaymentMethod(type: String): String {
        return when (type.uppercase()) {
            "CARD" -> "CARD"
            "TRANSFER" -> "ACCOUNT"
            "ADVANCE" -> "ADVANCE"
            else -> "BANKNOTE"
        }
    }

    /**
     * Rewrites an ISO offset timestamp to whole seconds with an offset, dropping any fraction; a
     * zero offset is written as "Z" by the XXX pattern. A value without an offset fails to parse
     * and is returned unchanged.
     */
    private fun normalizeSepDateTime(value: String): String {
        return try {
            OffsetDateTime.parse(value)
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX"))
        } catch (e: Exception) {
            value
        }
    }

    /**
     * Used for every required text attribute: null becomes empty, runs of whitespace such as tabs
     * and newlines collapse to one space, and a blank result becomes "-" so the attribute is never
     * empty.
     */
    private fun fiscalText(
        value: String?
    ): String {
        val cleaned = FiscalTextSanitizer.sanitize(
            value.orEmpty()
        ).trim()

        val normalized = cleaned.replace(
            Regex("\\s+"),
            " "
        )

        return normalized.ifBlank { "-" }
    }

    /**
     * Unlike fiscalText, this neither trims, collapses whitespace nor substitutes "-".
     */
    private fun fiscalOptionalText(
        value: String?
    ): String {
        return FiscalTextSanitizer.sanitize(
            value.orEmpty()
        )
    }

    /**
     * unitPriceWithVat holds the price after discount (line total divided by quantity), while
     * originalUnitPriceWithVat keeps the list price; buildInvoiceXml needs both.
     */
    private data class FiscalLine(
        val name: String,
        val unit: String,
        val quantity: BigDecimal,
        val unitPriceWithVat: BigDecimal,
        val originalUnitPriceWithVat: BigDecimal,
        val lineTotalWithVat: BigDecimal,
        val vatRate: BigDecimal,
        val discountPercent: BigDecimal,
        val discountAmount: BigDecimal
    )

    /**
     * Mutable running sums for one VAT rate, filled while the item elements are written and read
     * afterwards for the SameTax elements.
     */
    private data class TaxGroupTotals(
        var numOfItems: Int = 0,
        var priceBeforeVat: BigDecimal = BigDecimal.ZERO,
        var vatAmount: BigDecimal = BigDecimal.ZERO
    )

    /**
     * jikr carries the FIC text. The fault fields are set only when the reply holds a Fault
     * element; otherwise the UUIDs come from the response Header.
     */
    data class SepResponse(
        val jikr: String?,
        val rawBody: String,
        val requestUuid: String? = null,
        val responseUuid: String? = null,
        val faultCode: String? = null,
        val faultString: String? = null,
        val errorCode: String? = null
    )

    /**
     * issueDateTime is returned alongside the XML so the caller can keep exactly the timestamp
     * written into IssueDateTime and SendDateTime.
     */
    internal data class BuiltInvoiceXml(
        val xml: String,
        val issueDateTime: String
    )

    /**
     * Builds the whole unsigned RegisterInvoiceRequest envelope in one pass over the item lines.
     * Per-line values are rounded first and then summed, so the totals always equal the sum of the
     * written line amounts.
     */
    internal fun buildInvoiceXml(
        invoice: InvoiceEntity,
        config: FiscalConfig,
        companyProfile: CompanyProfileEntity?
    ): BuiltInvoiceXml {

        /**
         * One timestamp feeds IssueDateTime, SendDateTime, the supply period and the year in
         * InvNum. Zeroing nanos keeps the formatted value at whole seconds.
         */
        val sendDateTime = OffsetDateTime.now(ZoneId.systemDefault())
            .withNano(0)

        val issueDateTime = sendDateTime.format(
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX")
        )

        val issueDate = sendDateTime.toLocalDate().toString()

        /**
         * A zero or negative invoice number becomes ordinal 1.
         */
        val invoiceOrdinalPerYear =
            if (invoice.number > 0) invoice.number else 1L

        val invoiceYear = sendDateTime.year

        /**
         * For business unit "AB12", ordinal 7 and ENU "XY", this yields "ab12/7/<year>/xy", with
         * lowercasing done in the device's default locale.
         */
        val invoiceNumber =
            "${config.businessUnitCode.lowercase(Locale.getDefault())}/${invoiceOrdinalPerYear}/${invoiceYear}/${config.enuCode.lowercase(Locale.getDefault())}"

        val operatorCode = config.operatorCode.lowercase(Locale.getDefault())
        val requestUuid = UUID.randomUUID().toString()
        val softwareCode = config.softwareCode
        val businessUnitCode = config.businessUnitCode.lowercase(Locale.getDefault())
        val enuCode = config.enuCode.lowercase(Locale.getDefault())

        /**
         * parseInvoiceLines already drops lines with zero quantity or a negative price, so this
         * check also rejects invoices whose every line was filtered out.
         */
        val fiscalLines = parseInvoiceLines(invoice.itemsJson)

        if (fiscalLines.isEmpty()) {
            throw IllegalArgumentException(
                "Račun nema nijednu stavku za fiskalizaciju."
            )
        }

        /**
         * Decides the whole VAT layout of the invoice: per-line VR/VA, SameTaxes and TotVATAmt on
         * one side, TaxFreeAmt on the other.
         */
        val isVatIssuer = safeIssuerVat()

        /**
         * Insertion order is kept, so SameTax elements appear in the order each rate first occurs
         * among the items.
         */
        val taxGroups =
            linkedMapOf<String, TaxGroupTotals>()

        var totalWithoutVat = BigDecimal.ZERO
        var totalWithVat = BigDecimal.ZERO
        var totalVat = BigDecimal.ZERO

        val items = buildString {
            for (line in fiscalLines) {

                // A non-VAT issuer treats every line as rate 0, so its price before VAT equals its
                // price with VAT.
                val normalizedVatRate = if (isVatIssuer) {
                    line.vatRate
                } else {
                    BigDecimal.ZERO
                }

                // The key doubles as the VR attribute; for example a rate of 21 becomes "21.00".
                val vatRateKey = normalizedVatRate
                    .setScale(2, RoundingMode.HALF_UP)
                    .toPlainString()

                // Eight decimals keep the divisor exact for usual rates; a rate of 21 gives
                // 1.21000000.
                val divisor = BigDecimal.ONE.add(
                    normalizedVatRate.divide(
                        BigDecimal("100"),
                        8,
                        RoundingMode.HALF_UP
                    )
                )

                val lineTotalWithVat = line.lineTotalWithVat
                    .setScale(2, RoundingMode.HALF_UP)

                // Example: a line total of 12.10 at 21% gives 12.10 / 1.21 = 10.00 before VAT, and
                // VA below becomes 12.10 − 10.00 = 2.10.
                val priceBeforeVat = if (normalizedVatRate.compareTo(BigDecimal.ZERO) == 0) {
                    lineTotalWithVat
                } else {
                    lineTotalWithVat.divide(
                        divisor,
                        2,
                        RoundingMode.HALF_UP
                    )
                }

                // For VAT issuers UPB is based on the pre-discount list price (the discount
                // appears separately as R); non-VAT issuers write the effective price, since no
                // VAT is removed.
                val unitPriceWithoutVat = if (isVatIssuer) {
                    if (normalizedVatRate.compareTo(BigDecimal.ZERO) == 0) {
                        line.originalUnitPriceWithVat.setScale(
                            4,
                            RoundingMode.HALF_UP
                        )
                    } else {
                        line.originalUnitPriceWithVat.divide(
                            divisor,
                            4,
                            RoundingMode.HALF_UP
                        )
                    }
                } else {
                    line.unitPriceWithVat.setScale(
                        4,
                        RoundingMode.HALF_UP
                    )
                }

                // VAT is the difference of two already rounded figures, so PB + VA always equals
                // PA for each line.
                val vatAmount = if (isVatIssuer) {
                    lineTotalWithVat
                        .subtract(priceBeforeVat)
                        .setScale(2, RoundingMode.HALF_UP)
                } else {
                    BigDecimal.ZERO.setScale(
                        2,
                        RoundingMode.HALF_UP
                    )
                }

                // Grand totals add the rounded per-line values rather than recomputing from the
                // raw prices.
                totalWithoutVat = totalWithoutVat.add(priceBeforeVat)
                totalWithVat = totalWithVat.add(lineTotalWithVat)
                totalVat = totalVat.add(vatAmount)

                // OSLOBODJEN OD PDV-A
                if (isVatIssuer) {
                    // Lines sharing a rate key accumulate into one group; the item count increases
                    // by one per line, whatever the quantity.
                    val taxGroup = taxGroups.getOrPut(vatRateKey) {
                        TaxGroupTotals()
                    }

                    taxGroup.numOfItems += 1

                    taxGroup.priceBeforeVat =
                        taxGroup.priceBeforeVat.add(priceBeforeVat)

                    taxGroup.vatAmount =
                        taxGroup.vatAmount.add(vatAmount)
                }

                // For non-VAT issuers R is written as 0.00 and RR as false, whatever discount the
                // item carries.
                val discountPercent = if (isVatIssuer) {
                    line.discountPercent
                } else {
                    BigDecimal.ZERO
                }

                // OSLOBODJEN OD PDV-A
                val reduceRate = isVatIssuer &&
                        line.discountPercent.compareTo(
                            BigDecimal.ZERO
                        ) > 0

                // Attribute order is fixed, with VR and VA inserted only for VAT issuers. UPA
                // carries the effective price after discount, while PB and PA are line totals.
                append(
                    "<me:I " +
                            "N=\"${xmlEscape(fiscalText(line.name))}\" " +
                            "U=\"${xmlEscape(fiscalText(line.unit))}\" " +
                            "Q=\"${formatQuantity(line.quantity)}\" " +
                            "UPB=\"${formatUnitPrice(unitPriceWithoutVat)}\" " +
                            "UPA=\"${formatUnitPrice(line.unitPriceWithVat)}\" " +
                            "PB=\"${formatMoney(priceBeforeVat)}\" " +
                            // OSLOBODJEN OD PDV-A
                            if (isVatIssuer) {
                                "VR=\"$vatRateKey\" VA=\"${formatMoney(vatAmount)}\" "
                            } else {
                                ""
                            } +
                            "PA=\"${formatMoney(lineTotalWithVat)}\" " +
                            "R=\"${formatPercent(discountPercent)}\" " +
                            "RR=\"$reduceRate\"" +
                            "/>"
                )
            }
        }

        // OSLOBODJEN OD PDV-A
        val taxFreeAmount = if (!isVatIssuer) {
            " TaxFreeAmt=\"${formatMoney(totalWithVat)}\""
        } else {
            ""
        }

        /**
         * The supply period is the single issue day, with the same value for Start and End.
         */
        val supplyDateOrPeriod =
            "<me:SupplyDateOrPeriod " +
                    "Start=\"$issueDate\" " +
                    "End=\"$issueDate\"/>"

        /**
         * One payment method covers the full gross total; split payments are not written.
         */
        val payMethodType = mapPaymentMethod(invoice.paymentMethod)

        val payMethods =
            "<me:PayMethods>" +
                    "<me:PayMethod Type=\"$payMethodType\" Amt=\"${formatMoney(totalWithVat)}\"/>" +
                    "</me:PayMethods>"

        /**
         * The exchange rate is fixed at 1 for whatever currency code the config holds.
         */
        val currency =
            "<me:Currency Code=\"${config.currencyCode}\" ExRate=\"1\"/>"

        /**
         * A Buyer element is added only when both name and PIB are non-blank; otherwise it is
         * omitted entirely. Missing address or city become "-".
         */
        val buyer =
            if (
                !invoice.customerName.isNullOrBlank() &&
                !invoice.customerPib.isNullOrBlank()
            ) {
                val customerAddress =
                    invoice.customerAddress?.takeIf {
                        it.isNotBlank()
                    } ?: "-"

                val customerCity =
                    invoice.customerCity?.takeIf {
                        it.isNotBlank()
                    } ?: "-"

                // Unknown or missing countries fall back to MNE.
                val customerCountry =
                    normalizeCountryCode(
                        invoice.customerCountry
                    )

                "<me:Buyer " +
                        "IDType=\"TIN\" " +
                        "IDNum=\"${xmlEscape(fiscalText(invoice.customerPib))}\" " +
                        "Name=\"${xmlEscape(fiscalText(invoice.customerName))}\" " +
                        "Address=\"${xmlEscape(fiscalText(customerAddress))}\" " +
                        "Town=\"${xmlEscape(fiscalText(customerCity))}\" " +
                        "Country=\"$customerCountry\"/>"
            } else {
                ""
            }

        /**
         * Seller identity comes from the config, while the name, address and town fall back to
         * placeholders when no company profile exists.
         */
        val sellerIdentNum = config.taxId

        val sellerName =
            companyProfile?.name
                ?: "Firma"

        val sellerAddress =
            companyProfile?.address
                ?: "-"

        val sellerTown =
            companyProfile?.municipality
                ?: "-"

        val seller =
            "<me:Seller " +
                    "IDType=\"TIN\" " +
                    "IDNum=\"$sellerIdentNum\" " +
                    "Name=\"${xmlEscape(fiscalText(sellerName))}\" " +
                    "Address=\"${xmlEscape(fiscalText(sellerAddress))}\" " +
                    "Town=\"${xmlEscape(fiscalText(sellerTown))}\" " +
                    "Country=\"MNE\"/>"

        val itemsXml =
            "<me:Items>$items</me:Items>"

        // OSLOBODJEN OD PDV-A
        val sameTaxes = if (isVatIssuer) {
            // One SameTax element per rate key, in first-seen order, using the sums gathered
            // during the item loop.
            buildString {
                for ((vatRate, totals) in taxGroups) {
                    append(
                        "<me:SameTax " +
                                "NumOfItems=\"${totals.numOfItems}\" " +
                                "PriceBefVAT=\"${formatMoney(totals.priceBeforeVat)}\" " +
                                "VATRate=\"$vatRate\" " +
                                "VATAmt=\"${formatMoney(totals.vatAmount)}\"" +
                                "/>"
                    )
                }
            }.let { taxesXml ->
                "<me:SameTaxes>$taxesXml</me:SameTaxes>"
            }
        } else {
            ""
        }

        // OSLOBODJEN OD PDV-A
        val totVatAmount = if (isVatIssuer) {
            " TotVATAmt=\"${formatMoney(totalVat)}\""
        } else {
            ""
        }

        /**
         * Only TRANSFER or ACCOUNT payments (any case) make the invoice NONCASH; CARD, ADVANCE and
         * everything else count as CASH.
         */
        val typeOfInvoice =
            if (
                invoice.paymentMethod.uppercase() == "TRANSFER" ||
                invoice.paymentMethod.uppercase() == "ACCOUNT"
            ) {
                "NONCASH"
            } else {
                "CASH"
            }

        /**
         * The invoice type is matched case-insensitively here.
         */
        val invType =
            if (invoice.invoiceType.uppercase() == "CORRECTIVE") {
                "CORRECTIVE"
            } else {
                "INVOICE"
            }

        /**
         * The CorrectiveInv reference needs invoiceType to equal "CORRECTIVE" exactly (this check
         * does not uppercase) and both the parent IKOF and issue time to be non-blank; otherwise
         * nothing is written.
         */
        val correctiveReference =
            if (invoice.invoiceType == "CORRECTIVE") {
                val parentIkof =
                    invoice.parentInvoiceIkof

                val parentIssueDateTime =
                    invoice.parentInvoiceIssueDateTime

                if (
                    !parentIkof.isNullOrBlank() &&
                    !parentIssueDateTime.isNullOrBlank()
                ) {
                    "<me:CorrectiveInv " +
                            "IICRef=\"${xmlEscape(parentIkof)}\" " +
                            "IssueDateTime=\"${xmlEscape(
                                normalizeSepDateTime(
                                    parentIssueDateTime
                                )
                            )}\" " +
                            "Type=\"CORRECTIVE\"" +
                            "/>"
                } else {
                    ""
                }
            } else {
                ""
            }

        /**
         * Children follow a fixed order: supply period, corrective reference, payment, currency,
         * seller, buyer, items, tax groups. Empty optional parts contribute nothing. IIC and
         * IICSignature are absent here because signXml adds them later from these same attributes.
         */
        val invoiceXml =
            "<me:Invoice " +
                    "InvType=\"$invType\" " +
                    "TypeOfInv=\"$typeOfInvoice\" " +
                    "IssueDateTime=\"$issueDateTime\" " +
                    "InvNum=\"$invoiceNumber\" " +
                    "InvOrdNum=\"$invoiceOrdinalPerYear\" " +
                    "BusinUnitCode=\"$businessUnitCode\" " +
                    "TCRCode=\"$enuCode\" " +
                    "IsIssuerInVAT=\"${isVatIssuer.toString().lowercase()}\" " +
                    "IsReverseCharge=\"false\" " +
                    "TotPriceWoVAT=\"${formatMoney(totalWithoutVat)}\"$taxFreeAmount " +
                    "TotPrice=\"${formatMoney(totalWithVat)}\"$totVatAmount " +
                    "OperatorCode=\"$operatorCode\" " +
                    "SoftCode=\"$softwareCode\"" +
                    ">" +
                    supplyDateOrPeriod +
                    correctiveReference +
                    payMethods +
                    currency +
                    seller +
                    buyer +
                    itemsXml +
                    sameTaxes +
                    "</me:Invoice>"

        /**
         * Id="Request" is the target of the "#Request" signature reference created in signXml.
         */
        val request =
            "<me:RegisterInvoiceRequest Id=\"Request\" Version=\"1\">" +
                    "<me:Header " +
                    "UUID=\"$requestUuid\" " +
                    "SendDateTime=\"$issueDateTime\"" +
                    "/>" +
                    invoiceXml +
                    "</me:RegisterInvoiceRequest>"

        /**
         * The ds prefix is declared up front alongside the SOAP and schema namespaces.
         */
        val envelope =
            "<env:Envelope " +
                    "xmlns:env=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
                    "xmlns:me=\"https://efi.tax.gov.me/fs/schema\" " +
                    "xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\">" +
                    "<env:Header/>" +
                    "<env:Body>" +
                    request +
                    "</env:Body>" +
                    "</env:Envelope>"

        return BuiltInvoiceXml(
            xml = envelope,
            issueDateTime = issueDateTime
        )
    }

    /**
     * Expects a JSON array of objects. Malformed JSON or a non-object element throws from
     * JSONArray or getJSONObject rather than being skipped. A blank string returns no lines, which
     * the caller then rejects.
     */
    private fun parseInvoiceLines(
        itemsJson: String
    ): List<FiscalLine> {

        if (itemsJson.isBlank()) {
            return emptyList()
        }

        val jsonArray = JSONArray(itemsJson)
        val lines = mutableListOf<FiscalLine>()

        for (index in 0 until jsonArray.length()) {

            val item =
                jsonArray.getJSONObject(index)

            // Missing or blank names and units get default texts; quantity defaults to 1, and
            // price, discount and rate default to 0.
            val name =
                item.optString("name")
                    .ifBlank { "Stavka" }

            val unit =
                item.optString("unit")
                    .ifBlank { "kom" }

            val quantity =
                item.optBigDecimal(
                    "quantity",
                    BigDecimal.ONE
                )

            val unitPriceWithVat =
                item.optBigDecimal(
                    "unitPrice",
                    BigDecimal.ZERO
                )

            val discountPercent =
                item.optBigDecimal(
                    "discountPercent",
                    BigDecimal.ZERO
                )

            val vatRate =
                item.optBigDecimal(
                    "vatRate",
                    BigDecimal.ZERO
                )

            // Worked example used below: unit price 10.00, quantity 2, discount 10% gives gross
            // 20.00.
            val grossAmount =
                unitPriceWithVat
                    .multiply(quantity)

            // 20.00 × 10 / 100 = 2.0000; a zero or negative percent leaves the discount at 0.
            val discountAmount =
                if (
                    discountPercent.compareTo(
                        BigDecimal.ZERO
                    ) > 0
                ) {
                    grossAmount
                        .multiply(discountPercent)
                        .divide(
                            BigDecimal("100"),
                            4,
                            RoundingMode.HALF_UP
                        )
                } else {
                    BigDecimal.ZERO
                }

            val divisor =
                BigDecimal.ONE.add(
                    vatRate.divide(
                        BigDecimal("100"),
                        4,
                        RoundingMode.HALF_UP
                    )
                )

            val discountWithoutVat =
                if (
                    vatRate.compareTo(
                        BigDecimal.ZERO
                    ) == 0
                ) {
                    discountAmount
                } else {
                    discountAmount.divide(
                        divisor,
                        2,
                        RoundingMode.HALF_UP
                    )
                }

            // 20.00 − 2.00 = 18.00, rounded to cents; this becomes PA after any further rounding
            // in buildInvoiceXml.
            val lineTotal =
                grossAmount
                    .subtract(discountAmount)
                    .setScale(
                        2,
                        RoundingMode.HALF_UP
                    )

            // 18.00 / 2 = 9.0000 per unit after discount; the zero branch only guards the
            // division, since such lines are dropped below.
            val effectiveUnitPrice =
                if (
                    quantity.compareTo(
                        BigDecimal.ZERO
                    ) == 0
                ) {
                    BigDecimal.ZERO
                } else {
                    lineTotal.divide(
                        quantity,
                        4,
                        RoundingMode.HALF_UP
                    )
                }

            // Keeps lines with a non-zero quantity and a price of zero or more. A negative
            // quantity passes, so it yields negative totals.
            if (
                quantity.compareTo(
                    BigDecimal.ZERO
                ) != 0 &&
                unitPriceWithVat.compareTo(
                    BigDecimal.ZERO
                ) >= 0
            ) {
                lines.add(
                    FiscalLine(
                        name = name,
                        unit = unit,
                        quantity = quantity,
                        unitPriceWithVat =
                            effectiveUnitPrice,
                        originalUnitPriceWithVat =
                            unitPriceWithVat
                                .setScale(
                                    4,
                                    RoundingMode.HALF_UP
                                ),
                        lineTotalWithVat =
                            lineTotal,
                        vatRate =
                            vatRate.setScale(
                                2,
                                RoundingMode.HALF_UP
                            ),
                        discountPercent =
                            discountPercent
                                .setScale(
                                    2,
                                    RoundingMode.HALF_UP
                                ),
                        discountAmount =
                            discountAmount
                                .setScale(
                                    2,
                                    RoundingMode.HALF_UP
                                )
                    )
                )
            }
        }

        return lines
    }

    /**
     * Returns the default for a missing key, JSON null, an unparseable string, any other type, or
     * any exception during conversion.
     */
    private fun JSONObject.optBigDecimal(
        key: String,
        default: BigDecimal
    ): BigDecimal {

        if (
            !has(key) ||
            isNull(key)
        ) {
            return default
        }

        return try {
            when (
                val value = get(key)
            ) {
                is Number -> {
                    // Going through toString keeps the decimal form JSON produced (0.1 stays 0.1
                    // instead of a long binary fraction). A NaN or infinite double makes
                    // BigDecimal throw, which the catch turns into the default.
                    BigDecimal(
                        value.toString()
                    )
                }

                is String -> {
                    value.toBigDecimalOrNull()
                        ?: default
                }

                else -> {
                    default
                }
            }
        } catch (e: Exception) {
            default
        }
    }

    /**
     * HALF_UP to cents, so 2.005 becomes "2.01"; toPlainString avoids exponent notation.
     */
    private fun formatMoney(
        value: BigDecimal
    ): String {
        return value
            .setScale(
                2,
                RoundingMode.HALF_UP
            )
            .toPlainString()
    }

    /**
     * Unit prices keep four decimals; 9 becomes "9.0000".
     */
    private fun formatUnitPrice(
        value: BigDecimal
    ): String {
        return value
            .setScale(
                4,
                RoundingMode.HALF_UP
            )
            .toPlainString()
    }

    /**
     * 2.500 becomes "2.5", and a value of 10 stays "10", because toPlainString does not print a
     * stripped value as "1E+1".
     */
    private fun formatQuantity(
        value: BigDecimal
    ): String {
        return value
            .stripTrailingZeros()
            .toPlainString()
    }

    /**
     * Percent values are written with two decimals, so 10 becomes "10.00".
     */
    private fun formatPercent(
        value: BigDecimal
    ): String {
        return value
            .setScale(
                2,
                RoundingMode.HALF_UP
            )
            .toPlainString()
    }

    /**
     * The ampersand is replaced first so the entities added by later replacements are not escaped
     * again.
     */
    private fun xmlEscape(
        value: String
    ): String {
        return value
            .replace("&", "&amp;")
            .replace("\"", "&quot;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("'", "&apos;")
    }

    // ====== HELPERI ======

    private fun escapeXml(value: String?): String {
        // Null becomes an empty string; otherwise it escapes the same five characters as
        // xmlEscape.
        if (value == null) return ""
        return value
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&apos;")
    }

    /**
     * Any exception from the provider is logged and treated as a non-VAT issuer, so invoice
     * building continues with the tax-free layout.
     */
    internal fun safeIssuerVat(): Boolean {
        return try {
            isVatRegisteredProvider()
        } catch (e: Exception) {
            Log.e(TAG, "isVatRegisteredProvider failed: ${e.message}", e)
            false
        }
    }

    // ----------------------- CASH DEPOSIT -----------------------

    internal fun buildCashDepositXml(
        config: FiscalConfig,
        cashAmount: Double,
        operation: String
    ): String {
        // The random UUID identifies this one request; ChangeDateTime and SendDateTime share the
        // same second-precision value.
        val requestUuid = UUID.randomUUID().toString()
        // Whole seconds in the same pattern as the invoice, so seconds are written even when
        // they are zero.
        val sendDateTime =
            OffsetDateTime.now(ZoneId.systemDefault()).withNano(0)
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX"))

        val envelope =
            "<env:Envelope " +
                    "xmlns:env=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
                    "xmlns:me=\"https://efi.tax.gov.me/fs/schema\" " +
                    "xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\">" +
                    "<env:Header/>" +
                    "<env:Body>" +
                    "<me:RegisterCashDepositRequest Id=\"Request\" Version=\"1\">" +
                    "<me:Header " +
                    "UUID=\"$requestUuid\" " +
                    "SendDateTime=\"$sendDateTime\"" +
                    "/>" +
                    "<me:CashDeposit " +
                    "ChangeDateTime=\"$sendDateTime\" " +
                    "Operation=\"$operation\" " +
                    "CashAmt=\"${String.format(Locale.US, "%.2f", cashAmount)}\" " +
                    "TCRCode=\"${config.enuCode.lowercase(Locale.getDefault())}\" " +
                    "IssuerTIN=\"${config.taxId}\"" +
                    "/>" +
                    "</me:RegisterCashDepositRequest>" +
                    "</env:Body>" +
                    "</env:Envelope>"

        return envelope
    }

    // ----------------------- BEZBEDNOST / PEČAT -----------------------

    private fun loadSigningKeyEntry(): KeyStore.PrivateKeyEntry {
        // Reopens the same PKCS12 store used for TLS on every call, with one password for both the
        // store and the entry.
        val pwd = certificateManager.certificatePassword()
        val keyStore = KeyStore.getInstance("PKCS12")
        certificateManager.openPkcs12InputStream().use { input ->
            keyStore.load(input, pwd)
        }

        val aliases = keyStore.aliases()
        if (!aliases.hasMoreElements()) {
            throw IllegalStateException("PKCS12 ne sadrži nijedan alias")
        }
        // Only the first alias is used; a store with several entries signs with whichever alias
        // the enumeration returns first.
        val alias = aliases.nextElement()

        val entry = keyStore.getEntry(
            alias,
            KeyStore.PasswordProtection(pwd)
        )

        // A certificate-only alias fails here instead of producing an unsigned message.
        return entry as? KeyStore.PrivateKeyEntry
            ?: throw IllegalStateException("Alias $alias ne sadrži PrivateKeyEntry")
    }

    internal data class SignedXml(
        val xml: String,
        val ikof: String
    )

    /**
     * Parses the envelope, adds IIC attributes to an Invoice element when present, then signs the
     * request element with an enveloped XML-DSig signature and serializes the document again. For
     * a cash deposit no Invoice element exists, so the returned ikof is empty.
     */
    internal fun signXml(unsignedSoapEnvelope: String): SignedXml {
        val entry = loadSigningKeyEntry()
        val privateKey = entry.privateKey
        val cert = entry.certificate as X509Certificate

        /**
         * Namespace awareness is needed for the getElementsByTagNameNS lookups below; without it
         * those lookups find nothing.
         */
        val dbf = DocumentBuilderFactory.newInstance().apply {
            isNamespaceAware = true
        }
        val db = dbf.newDocumentBuilder()
        val doc = db.parse(InputSource(StringReader(unsignedSoapEnvelope)))

        var ikofValue: String? = null

        try {
            val invoiceNodes = doc.getElementsByTagNameNS(
                "https://efi.tax.gov.me/fs/schema",
                "Invoice"
            )

            if (invoiceNodes.length > 0) {
                val invoiceElement =
                    invoiceNodes.item(0) as Element

                val issueDateTimeValue = invoiceElement.getAttribute("IssueDateTime")
                val invOrdNumValue = invoiceElement.getAttribute("InvOrdNum")
                val businessUnitCodeValue = invoiceElement.getAttribute("BusinUnitCode")
                val tcrCodeValue = invoiceElement.getAttribute("TCRCode")
                val softCodeValue = invoiceElement.getAttribute("SoftCode")
                val totPriceValue = invoiceElement.getAttribute("TotPrice")

                // All six attributes must be non-blank. If any is missing, no IIC is added and
                // signing still goes ahead.
                if (
                    issueDateTimeValue.isNotBlank() &&
                    invOrdNumValue.isNotBlank() &&
                    businessUnitCodeValue.isNotBlank() &&
                    tcrCodeValue.isNotBlank() &&
                    softCodeValue.isNotBlank() &&
                    totPriceValue.isNotBlank()
                ) {
                    // The inputs are read back from the XML, so the IIC is computed from exactly
                    // the values that will be sent.
                    val generatedIkof = IkofGenerator.generateIkof(
                        issuerTin = config.taxId,
                        issueDateTime = issueDateTimeValue,
                        invoiceOrdNum = invOrdNumValue.toLong(),
                        businUnitCode = businessUnitCodeValue,
                        tcrCode = tcrCodeValue,
                        softCode = softCodeValue,
                        totalPrice = BigDecimal(totPriceValue),
                        privateKey = privateKey
                    )

                    // Setting these before signing puts IIC and IICSignature inside the signed
                    // content, so the digest covers them.
                    invoiceElement.setAttribute(
                        "IIC",
                        generatedIkof.iic
                    )

                    invoiceElement.setAttribute(
                        "IICSignature",
                        generatedIkof.iicSignature
                    )

                    ikofValue = generatedIkof.iic
                }
            }
        } catch (e: Exception) {
            Log.e(
                TAG,
                "Neuspjelo generisanje IKOF-a: ${e.message}",
                e
            )
            ikofValue = null
        }

        val registerInvoiceNodes = doc.getElementsByTagNameNS(
            "https://efi.tax.gov.me/fs/schema",
            "RegisterInvoiceRequest"
        )

        /**
         * An invoice request takes priority; otherwise a cash-deposit request is signed, and a
         * document with neither throws.
         */
        val requestElement = when {
            registerInvoiceNodes.length > 0 -> {
                registerInvoiceNodes.item(0) as Element
            }

            else -> {
                val depositNodes = doc.getElementsByTagNameNS(
                    "https://efi.tax.gov.me/fs/schema",
                    "RegisterCashDepositRequest"
                )

                if (depositNodes.length > 0) {
                    depositNodes.item(0) as Element
                } else {
                    null
                }
            }
        } ?: throw IllegalStateException(
            "Nije pronađen element za potpisivanje " +
                    "(RegisterInvoiceRequest / RegisterCashDepositRequest)"
        )

        /**
         * Marks Id as an ID attribute so the "#Request" reference can be resolved; a plain DOM
         * attribute would not be found during signing.
         */
        requestElement.setIdAttribute("Id", true)

        /**
         * Initialises the Apache XML Security library before the signature factory is used; repeat
         * calls are harmless.
         */
        Init.init()

        /**
         * The provider is passed explicitly instead of relying on one registered with the
         * platform.
         */
        val fac = XMLSignatureFactory.getInstance(
            "DOM",
            XMLDSigRI()
        )

        /**
         * The enveloped-signature transform leaves the Signature element out of its own digest,
         * and exclusive canonicalization then fixes the byte form that is hashed.
         */
        val transforms = mutableListOf(
            fac.newTransform(
                "http://www.w3.org/2000/09/xmldsig#enveloped-signature",
                null as TransformParameterSpec?
            ),
            fac.newTransform(
                "http://www.w3.org/2001/10/xml-exc-c14n#",
                null as TransformParameterSpec?
            )
        )

        /**
         * A single SHA-256 reference covers the element whose Id is "Request".
         */
        val ref = fac.newReference(
            "#Request",
            fac.newDigestMethod(
                "http://www.w3.org/2001/04/xmlenc#sha256",
                null
            ),
            transforms,
            null,
            null
        )

        /**
         * SignedInfo itself is canonicalized with exclusive C14N and signed with RSA-SHA256, so
         * the private key must be RSA.
         */
        val signedInfo =
            fac.newSignedInfo(
                fac.newCanonicalizationMethod(
                    "http://www.w3.org/2001/10/xml-exc-c14n#",
                    null as C14NMethodParameterSpec?
                ),
                fac.newSignatureMethod(
                    "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256",
                    null
                ),
                listOf(ref)
            )

        val keyInfoFactory =
            fac.keyInfoFactory

        /**
         * KeyInfo carries the signing certificate so the receiver can verify with it.
         */
        val x509Data =
            keyInfoFactory.newX509Data(
                listOf(cert)
            )

        val keyInfo =
            keyInfoFactory.newKeyInfo(
                listOf(x509Data)
            )

        /**
         * Using the request element as parent appends the Signature as its last child, inside the
         * signed element.
         */
        val signContext =
            DOMSignContext(
                privateKey,
                requestElement
            )

        val signature =
            fac.newXMLSignature(
                signedInfo,
                keyInfo
            )

        signature.sign(signContext)

        /**
         * The transformer writes an XML declaration and UTF-8, matching the charset that postToSep
         * declares.
         */
        val transformer =
            TransformerFactory.newInstance()
                .newTransformer()
                .apply {
                    setOutputProperty(
                        OutputKeys.OMIT_XML_DECLARATION,
                        "no"
                    )
                    setOutputProperty(
                        OutputKeys.ENCODING,
                        "UTF-8"
                    )
                }

        val writer =
            StringWriter()

        transformer.transform(
            DOMSource(doc),
            StreamResult(writer)
        )

        return SignedXml(
            xml = writer.toString(),
            ikof = ikofValue ?: ""
        )
    }

    /**
     * Trims and uppercases before matching English, local or ISO names. For example " srbija "
     * gives "SRB"; null, blank or any unlisted country gives "MNE".
     */
    private fun normalizeCountryCode(
        value: String?
    ): String {
        val normalized =
            value
                ?.trim()
                ?.uppercase()
                .orEmpty()

        return when (normalized) {
            "ALBANIA",
            "ALBANIJA",
            "AL",
            "ALB" -> {
                "ALB"
            }

            "BOSNA I HERCEGOVINA",
            "BOSNIA",
            "BA",
            "BIH" -> {
                "BIH"
            }

            "CROATIA",
            "HRVATSKA",
            "HR",
            "HRV" -> {
                "HRV"
            }

            "NORTH MACEDONIA",
            "SJEVERNA MAKEDONIJA",
            "MACEDONIA",
            "MK",
            "MKD" -> {
                "MKD"
            }

            "SERBIA",
            "SRBIJA",
            "RS",
            "SRB" -> {
                "SRB"
            }

            else -> {
                "MNE"
            }
        }
    }

    // ----------------------- HTTP POST -----------------------

    internal fun postToSep(
        signedXml: String,
        soapAction: String
    ): String {
        // Blocking call that must run off the main thread. The status code is only logged, so the
        // body is returned for any status. A missing body gives an empty string, and network
        // errors propagate as IOException.
        val mediaType =
            "text/xml; charset=utf-8".toMediaType()

        val body =
            signedXml.toRequestBody(
                mediaType
            )

        val request =
            Request.Builder()
                .url(baseUrl)
                .post(body)
                .header(
                    "SOAPAction",
                    soapAction
                )
                .build()

        // use closes the response even when reading the body throws.
        httpClient.newCall(request)
            .execute()
            .use { response ->

                val responseBody =
                    response.body?.string()
                        .orEmpty()

                Log.d(
                    TAG,
                    "HTTP ${response.code}"
                )

                Log.d(
                    TAG,
                    "Response body = $responseBody"
                )

                return responseBody
            }
    }

    // ----------------------- RAW HTTP POST (FAULT TOLERANT) -----------------------

    internal fun postToSepAllowFaults(
        signedXml: String,
        soapAction: String
    ): String {
        // Builds the same request as postToSep and likewise returns the body whatever the status
        // code; only the log tag and wording differ.
        val mediaType =
            "text/xml; charset=utf-8".toMediaType()

        val body =
            signedXml.toRequestBody(
                mediaType
            )

        val request =
            Request.Builder()
                .url(baseUrl)
                .post(body)
                .header(
                    "SOAPAction",
                    soapAction
                )
                .build()

        httpClient.newCall(request)
            .execute()
            .use { response ->

                val responseBody =
                    response.body?.string()
                        .orEmpty()

                Log.d(
                    "SEP",
                    "HTTP code = ${response.code}"
                )

                Log.d(
                    "SEP",
                    "Response body = $responseBody"
                )

                return responseBody
            }
    }

    // ----------------------- PARSE RESPONSE -----------------------

    internal fun parseSepResponse(
        responseXml: String
    ): SepResponse {
        // Prefers DOM parsing. If the body is not well-formed XML (an empty body included), the
        // catch block falls back to a plain text search for the FIC.
        return try {
            val dbf = DocumentBuilderFactory.newInstance().apply {
                isNamespaceAware = true
            }

            val doc =
                dbf.newDocumentBuilder()
                    .parse(
                        InputSource(StringReader(responseXml))
                    )

            // The namespace wildcard matches Fault in any namespace; only the first one is read.
            val faultNodes =
                doc.getElementsByTagNameNS(
                    "*",
                    "Fault"
                )

            if (faultNodes.length > 0) {
                val faultElement =
                    faultNodes.item(0) as Element

                // getElementsByTagName matches the literal node name, so only unprefixed faultcode
                // and faultstring elements are found; otherwise these stay null.
                val faultCode =
                    faultElement
                        .getElementsByTagName("faultcode")
                        .item(0)
                        ?.textContent
                        ?.trim()

                val faultString =
                    faultElement
                        .getElementsByTagName("faultstring")
                        .item(0)
                        ?.textContent
                        ?.trim()

                // The error code and the request and response UUIDs are read from the detail
                // element; each stays null when detail or that child is absent.
                val detailElement =
                    faultElement
                        .getElementsByTagName("detail")
                        .item(0) as? Element

                val errorCode =
                    detailElement
                        ?.getElementsByTagName("code")
                        ?.item(0)
                        ?.textContent
                        ?.trim()

                val requestUuid =
                    detailElement
                        ?.getElementsByTagName("requestUUID")
                        ?.item(0)
                        ?.textContent
                        ?.trim()

                val responseUuid =
                    detailElement
                        ?.getElementsByTagName("responseUUID")
                        ?.item(0)
                        ?.textContent
                        ?.trim()

                return SepResponse(
                    jikr = null,
                    rawBody = responseXml,
                    requestUuid = requestUuid,
                    responseUuid = responseUuid,
                    faultCode = faultCode,
                    faultString = faultString,
                    errorCode = errorCode
                )
            }

            // Takes the first element named Header in any namespace, in document order, and turns
            // blank RequestUUID or UUID attributes into null.
            val header =
                doc.getElementsByTagNameNS(
                    "*",
                    "Header"
                ).item(0) as? Element

            val headerRequestUuid =
                header
                    ?.getAttribute("RequestUUID")
                    ?.takeIf {
                        it.isNotBlank()
                    }

            val headerResponseUuid =
                header
                    ?.getAttribute("UUID")
                    ?.takeIf {
                        it.isNotBlank()
                    }

            // The first FIC element in any namespace gives the JIKR; empty or whitespace-only text
            // becomes null.
            val ficNode =
                doc.getElementsByTagNameNS(
                    "*",
                    "FIC"
                ).item(0)

            val jikr =
                ficNode
                    ?.textContent
                    ?.trim()
                    ?.takeIf {
                        it.isNotEmpty()
                    }

            SepResponse(
                jikr = jikr,
                rawBody = responseXml,
                requestUuid = headerRequestUuid,
                responseUuid = headerResponseUuid
            )
        } catch (e: Exception) {
            // Fallback for unparseable bodies: it searches only for the literal unprefixed "<FIC",
            // so without such a tag jikr is null.
            val ficStart =
                responseXml.indexOf("<FIC")

            if (ficStart == -1) {
                return SepResponse(
                    jikr = null,
                    rawBody = responseXml
                )
            }

            val tagEnd =
                responseXml.indexOf(
                    '>',
                    ficStart
                )

            val closeTag =
                responseXml.indexOf(
                    "</FIC>",
                    tagEnd + 1
                )

            // For "...<FIC>ab12</FIC>", tagEnd points at '>' and the trimmed text between is
            // returned. A missing '>' or an empty element such as "<FIC></FIC>" gives null.
            val jikr =
                if (
                    tagEnd > 0 &&
                    closeTag > tagEnd + 1
                ) {
                    responseXml.substring(
                        tagEnd + 1,
                        closeTag
                    ).trim()
                } else {
                    null
                }

            SepResponse(
                jikr = jikr,
                rawBody = responseXml
            )
        }
    }
}
