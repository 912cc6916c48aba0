/*
 * Builds an InvoiceLayoutModel of preformatted strings from a stored invoice row plus an optional
 * company profile, business unit and device record. `from` is the single entry point: it parses
 * the items JSON, falls back to ProvisioningStore values where the profile or provisioned records
 * are missing or blank, derives per-line unit prices, sums totals and groups VAT by rate. It then
 * assembles the seller, buyer, invoice, totals and QR blocks. Private helpers parse JSON, map
 * payment labels and build the verification URL for the QR code. The object keeps no state of its
 * own.
 */
package com.bit.bitfiskal.ui.invoice.preview

import com.bit.bitfiskal.data.local.CompanyProfileEntity
import com.bit.bitfiskal.data.local.InvoiceEntity
import com.bit.bitfiskal.data.local.ProvisionedBusinessUnitEntity
import com.bit.bitfiskal.data.local.ProvisionedEnuEntity
import com.bit.bitfiskal.data.local.ProvisioningStore
import com.bit.bitfiskal.domain.model.InvoiceItem
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder
import java.time.Instant
import java.time.ZoneId
import java.util.Locale

object InvoiceLayoutMapper {
    /**
     * Non-blank profile fields win; otherwise company name, PIB, unit code and device code come
     * from the ProvisioningStore. Malformed itemsJson makes this throw, because parseItems does
     * not catch parse errors.
     */
    fun from(
        invoice: InvoiceEntity,
        companyProfile: CompanyProfileEntity?,
        businessUnit: ProvisionedBusinessUnitEntity?,
        enu: ProvisionedEnuEntity?,
        provisioningStore: ProvisioningStore
    ): InvoiceLayoutModel {
        val items = parseItems(invoice.itemsJson)
        // A blank profile name falls back to the store's company name, and if that is null too, to
        // the fixed default "Firma".
        val companyName = companyProfile?.name?.takeIf { it.isNotBlank() } ?: provisioningStore.getCompanyName() ?: "Firma"
        val sellerAddress = companyProfile?.address.orEmpty()
        val sellerMunicipality = companyProfile?.municipality.orEmpty()
        val sellerPib = companyProfile?.pib?.takeIf { it.isNotBlank() } ?: provisioningStore.getPib().orEmpty()
        val bankAccounts = parseBankAccounts(companyProfile?.bankAccountsJson)

        val buyerName = invoice.customerName?.takeIf { it.isNotBlank() }
        // There is no buyer block at all when customerName is null or blank, even if address or
        // PIB are filled. Address and city are joined with ", " skipping blank parts, and become
        // null if both are empty.
        val buyer = buyerName?.let {
            val address = listOfNotNull(invoice.customerAddress, invoice.customerCity)
                .filter { value -> value.isNotBlank() }
                .joinToString(", ")
                .takeIf { value -> value.isNotBlank() }
            BuyerBlock(
                name = it,
                addressLine = address,
                pib = invoice.customerPib?.takeIf { value -> value.isNotBlank() },
                pdvNumber = null
            )
        }

        // These totals add the amounts each InvoiceItem reports, so the printed grand total is the
        // sum of line totals. invoice.totalAmount is used only for the QR link.
        val subtotal = items.sumOf { it.total }
        val vatBase = items.sumOf { it.baseAmount }
        val vatValue = items.sumOf { it.vatAmount }
        val discountTotal = items.sumOf { it.discountAmount }
        val layoutItems = items.mapIndexed { index, item ->
            // The stored unit price includes VAT; strip it to get the net price before discount.
            val divisor = 1.0 + (item.vatRate / 100.0)
            // Example: unitPrice 121 at vatRate 21 gives divisor 1.21 and a net price of 100. A 10
            // percent discount gives 90, VAT per unit 18.9 and priceWithVat 108.9. The guard keeps
            // a rate of -100 or lower from dividing by zero or a negative number.
            val baseBeforeDiscount = if (divisor > 0.0) item.unitPrice / divisor else item.unitPrice
            val baseAfterDiscount = baseBeforeDiscount * (1.0 - (item.discountPercent / 100.0))
            val vatUnit = baseAfterDiscount * (item.vatRate / 100.0)
            val priceWithVat = baseAfterDiscount + vatUnit

            InvoiceLayoutItem(
                rb = index + 1,
                name = item.name,
                unit = item.unit,
                quantityText = money2(item.quantity),
                vatRateText = InvoiceLayoutFormatting.percent(item.vatRate),
                discountPercentText = money2(item.discountPercent),
                unitPriceText = InvoiceLayoutFormatting.money(baseBeforeDiscount),
                unitPriceWithDiscountText = InvoiceLayoutFormatting.money(baseAfterDiscount),
                baseAmountText = InvoiceLayoutFormatting.money(item.baseAmount),
                vatAmountText = InvoiceLayoutFormatting.money(item.vatAmount),
                unitPriceWithVatText = InvoiceLayoutFormatting.money(priceWithVat),
                totalAmountText = InvoiceLayoutFormatting.money(item.total)
            )
        }

        // There is one summary row per distinct VAT rate, sorted ascending. Rates are Double keys,
        // so values that differ only slightly form separate rows.
        val vatSummaries = items
            .groupBy { it.vatRate }
            .toSortedMap()
            .map { (rate, groupItems) ->
                VatSummary(
                    rateText = InvoiceLayoutFormatting.percent(rate),
                    baseText = InvoiceLayoutFormatting.money(groupItems.sumOf { it.baseAmount }),
                    vatText = InvoiceLayoutFormatting.money(groupItems.sumOf { it.vatAmount }),
                    totalText = InvoiceLayoutFormatting.money(groupItems.sumOf { it.total })
                )
            }

        // The formatted creation time may be null, so the issue date falls back to an empty
        // string, while supplyDateText keeps the nullable value.
        val dateTime = InvoiceLayoutFormatting.dateTime(invoice.createdAtEpochMillis).orEmpty()
        val printedAt = InvoiceLayoutFormatting.dateTime(invoice.createdAtEpochMillis)
        // The year in the invoice number is taken in the device's default time zone.
        val year = Instant.ofEpochMilli(invoice.createdAtEpochMillis)
            .atZone(ZoneId.systemDefault())
            .year

        val buCode = businessUnit?.unitCode ?: provisioningStore.getBusinessUnitCode()
        val enuCode = enu?.tcrCode ?: provisioningStore.getTcrCode()
        // The QR timestamp prefers the fiscal issue time. If that is absent and the formatted
        // creation time is empty, buildQrPayload returns null.
        val qrDateTime = invoice.fiscalIssueDateTime ?: dateTime
        val qrPayload = buildQrPayload(
            iic = invoice.ikof,
            pib = sellerPib,
            createdAtText = qrDateTime,
            invoiceNumber = invoice.number,
            businessUnitCode = buCode,
            enuCode = enuCode,
            softwareCode = provisioningStore.getSoftwareCode(),
            totalAmount = invoice.totalAmount,
            isTestEnv = true
        )

        // Example: unit code "XY1", number 42 and device code "AB2" give "xy1/42/<year>/ab2". If
        // either code is null or blank, only the plain number is shown.
        val invoiceNumber = if (!buCode.isNullOrBlank() && !enuCode.isNullOrBlank()) {
            "${buCode.lowercase(Locale.getDefault())}/${invoice.number}/$year/${enuCode.lowercase(Locale.getDefault())}"
        } else {
            invoice.number.toString()
        }

        // The store flag chooses between the provisioned logo path and the locally picked logo
        // URI. The other source is ignored even when it is set.
        val sellerLogoPath = if (provisioningStore.getUseProvisionedLogo()) {
            provisioningStore.getProvisionedLogoLocalPath()
        } else {
            provisioningStore.getLocalLogoUri()
        }

        val seller = SellerBlock(
            companyName = companyName,
            companyAddress = sellerAddress,
            companyCity = sellerMunicipality,
            pib = sellerPib,
            pdvNumber = companyProfile?.pdvNumber?.takeIf { it.isNotBlank() },
            businessUnitName = businessUnit?.unitName,
            businessUnitAddress = listOfNotNull(businessUnit?.address?.takeIf { it.isNotBlank() }, businessUnit?.city?.takeIf { it.isNotBlank() })
                .joinToString(", ")
                .takeIf { it.isNotBlank() },
            bankAccounts = bankAccounts,
            contactLine = buildContactLine(companyProfile)
        )

        // Payment methods TRANSFER and ACCOUNT, in any letter case, get the "Bezgotovinski" type
        // label, and every other method gets "Gotovinski". Issue and supply dates both come from
        // the creation time.
        val invoiceBlock = InvoiceBlock(
            documentType = invoice.invoiceType,
            invoiceNumberText = invoiceNumber,
            issueDateText = dateTime,
            supplyDateText = printedAt,
            operatorCode = invoice.operatorName,
            enuCode = enuCode,
            businessUnitCode = buCode,
            invoiceTypeLabel = if (invoice.paymentMethod.uppercase(Locale.getDefault()) in setOf("TRANSFER", "ACCOUNT")) "Bezgotovinski" else "Gotovinski",
            paymentMethodLabel = paymentMethodLabel(invoice.paymentMethod),
            ikof = invoice.ikof,
            jikr = invoice.jikr
        )

        // The grand total is the sum of item totals. The discount total is shown separately and is
        // not subtracted here again.
        val totals = TotalsBlock(
            baseTotalText = InvoiceLayoutFormatting.money(vatBase),
            vatTotalText = InvoiceLayoutFormatting.money(vatValue),
            discountTotalText = InvoiceLayoutFormatting.money(discountTotal),
            grandTotalText = InvoiceLayoutFormatting.money(subtotal)
        )

        return InvoiceLayoutModel(
            seller = seller,
            buyer = buyer,
            invoice = invoiceBlock,
            items = layoutItems,
            vatSummaries = vatSummaries,
            totals = totals,
            footerText = provisioningStore.getInvoiceFooterText(),
            noteText = provisioningStore.getInvoiceNoteText(),
            qrPayload = qrPayload,
            logoPath = sellerLogoPath
        )
    }

    /**
     * Formats with two decimals and a comma separator, e.g. 3.5 becomes "3,50". It is used for
     * quantity and discount percent, which are not money values.
     */
    private fun money2(value: Double): String =
        String.format(Locale.US, "%.2f", value).replace('.', ',')

    private fun dateOnly(dateTimeText: String): String =
        dateTimeText.substringBefore(" ").takeIf { it.isNotBlank() } ?: dateTimeText

    /**
     * Joins non-blank phone numbers, email and website with " / " in that order. Returns null when
     * none of them is set or the profile is null.
     */
    private fun buildContactLine(companyProfile: CompanyProfileEntity?): String? {
        val parts = listOfNotNull(
            companyProfile?.phone1?.takeIf { it.isNotBlank() },
            companyProfile?.phone2?.takeIf { it.isNotBlank() },
            companyProfile?.email?.takeIf { it.isNotBlank() },
            companyProfile?.website?.takeIf { it.isNotBlank() }
        )
        return parts.joinToString(" / ").takeIf { it.isNotBlank() }
    }

    private fun paymentMethodLabel(raw: String): String {
        // Unknown methods pass through unchanged, keeping their original case.
        return when (raw.uppercase(Locale.getDefault())) {
            "CARD" -> "Kartica"
            "CASH" -> "Gotovina"
            "TRANSFER", "ACCOUNT" -> "Virman"
            "ADVANCE" -> "Avans"
            else -> raw
        }
    }

    /**
     * Accepts an array of plain strings, an array of objects, or a mix of both. Any parse error
     * yields an empty list instead of an exception.
     */
    private fun parseBankAccounts(json: String?): List<String> {
        if (json.isNullOrBlank()) return emptyList()
        return runCatching {
            val array = JSONArray(json)
            buildList {
                for (i in 0 until array.length()) {
                    val item = array.opt(i)
                    val account = when (item) {
                        is JSONObject -> {
                            val bank = item.optString("bank_name").trim()
                            val account = item.optString("account_number").trim()
                            val iban = item.optString("iban").trim()
                            // Example: bank "B", account "123" and IBAN "X" give "B 123 IBAN X".
                            // With only an IBAN the result is just "X", because nothing precedes
                            // it.
                            buildString {
                                if (bank.isNotBlank()) append(bank).append(" ")
                                if (account.isNotBlank()) append(account)
                                if (iban.isNotBlank()) {
                                    if (isNotBlank()) append(" IBAN ")
                                    append(iban)
                                }
                            }.trim()
                        }
                        else -> array.optString(i).trim()
                    }
                    // Entries that end up blank after trimming are skipped, so the list holds only
                    // printable lines.
                    if (account.isNotBlank()) add(account)
                }
            }
        }.getOrDefault(emptyList())
    }

    // Builds the fiscal verification URL encoded into the invoice QR code.
    private fun buildQrPayload(
        iic: String?,
        pib: String,
        createdAtText: String?,
        invoiceNumber: Long,
        businessUnitCode: String?,
        enuCode: String?,
        softwareCode: String?,
        totalAmount: Double,
        isTestEnv: Boolean
    ): String? {
        // If any required piece is missing, the whole QR link is null rather than a partial URL.
        if (iic.isNullOrBlank()) return null
        if (pib.isBlank()) return null
        if (createdAtText.isNullOrBlank()) return null
        if (businessUnitCode.isNullOrBlank() || enuCode.isNullOrBlank() || softwareCode.isNullOrBlank()) return null

        val base = if (isTestEnv) {
            "https://efitest.tax.gov.me/ic/#/verify"
        } else {
            "https://mapr.tax.gov.me/ic/#/verify"
        }

        val query = buildString {
            append("?iic=").append(enc(iic))
            append("&tin=").append(enc(pib))
            append("&crtd=").append(enc(createdAtText))
            append("&ord=").append(enc(invoiceNumber.toString()))
            append("&bu=").append(enc(businessUnitCode))
            append("&cr=").append(enc(enuCode))
            append("&sw=").append(enc(softwareCode))
            // The amount uses a dot and two decimals regardless of locale, unlike the
            // comma-formatted display values.
            append("&prc=").append(enc(String.format(Locale.US, "%.2f", totalAmount)))
        }
        return "$base$query"
    }

    /**
     * Form-encodes the value as UTF-8, so spaces become "+" and a "/" inside a code becomes "%2F".
     */
    private fun enc(value: String): String =
        URLEncoder.encode(value, Charsets.UTF_8.name())

    /**
     * Unlike parseBankAccounts, malformed JSON or a non-object element throws up to `from`.
     * Missing numbers default to 0.0 and a missing name to "Stavka". An absent or zero itemId
     * becomes null.
     */
    private fun parseItems(itemsJson: String): List<InvoiceItem> {
        if (itemsJson.isBlank()) return emptyList()
        val array = JSONArray(itemsJson)
        return (0 until array.length()).map { index ->
            val obj = array.getJSONObject(index)
            InvoiceItem(
                itemId = obj.optLong("itemId").takeIf { it != 0L },
                name = obj.optString("name", "Stavka"),
                code = obj.optString("code").takeIf { it.isNotBlank() },
                quantity = obj.optDouble("quantity", 0.0),
                unit = obj.optString("unit").takeIf { it.isNotBlank() },
                unitPrice = obj.optDouble("unitPrice", 0.0),
                vatRate = obj.optDouble("vatRate", 0.0),
                itemType = obj.optString("itemType").takeIf { it.isNotBlank() },
                discountPercent = obj.optDouble("discountPercent", 0.0)
            )
        }
    }
}
