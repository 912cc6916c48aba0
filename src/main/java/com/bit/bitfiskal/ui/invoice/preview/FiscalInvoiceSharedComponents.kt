/*
 * Draws a fiscal invoice preview as one bordered Compose column built from an InvoiceLayoutModel.
 * The sections come in a fixed order: logo, title, seller, optional buyer, items, totals, VAT
 * breakdown, fiscal fields, QR code and footer. FiscalInvoiceSharedLayout decodes the logo and
 * builds the QR bitmap inside remember blocks keyed on the model fields they read, so that work
 * repeats only when those fields change. The private helpers below only style and place text,
 * dividers and spacing and hold no state.
 */
package com.bit.bitfiskal.ui.invoice.preview

import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
fun FiscalInvoiceSharedLayout(
    model: InvoiceLayoutModel,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current

    val logoBitmap = remember(model.logoPath, model.logoDrawableName) {
        val logoPath = model.logoPath
        val logoDrawableName = model.logoDrawableName
        when {
            !logoPath.isNullOrBlank() -> {
                if (logoPath.startsWith("content://")) {
                    // runCatching turns any exception thrown while opening or decoding the stream
                    // into null instead of failing the composition, and use closes the stream
                    // after decoding.
                    runCatching {
                        context.contentResolver.openInputStream(Uri.parse(logoPath))?.use { input ->
                            BitmapFactory.decodeStream(input)
                        }
                    }.getOrNull()
                } else {
                    // BitmapFactory.decodeFile returns null when the file is missing or cannot be
                    // decoded, which hides the logo.
                    BitmapFactory.decodeFile(logoPath)
                }
            }

            !logoDrawableName.isNullOrBlank() -> {
                // getIdentifier looks the name up among this package's drawable resources at
                // runtime and returns 0 when none matches, which the check below maps to null.
                val resId = context.resources.getIdentifier(
                    logoDrawableName,
                    "drawable",
                    context.packageName
                )
                if (resId != 0) {
                    BitmapFactory.decodeResource(context.resources, resId)
                } else {
                    null
                }
            }

            else -> null
        }
    }

    // A bitmap is generated only for a non-blank payload, with the fixed argument 420, and is
    // rebuilt only when qrPayload changes.
    val qrBitmap = remember(model.qrPayload) {
        model.qrPayload
            ?.takeIf { it.isNotBlank() }
            ?.let { QrCodeBitmapGenerator.generate(it, 420) }
    }

    // Both elevations are zero and the border takes outlineVariant from the current theme, so the
    // preview is drawn flat with only a thin outline.
    Surface(
        modifier = modifier,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The logo and the 12 dp gap after it appear together, so without a logo the title
            // starts right at the top padding.
            if (logoBitmap != null) {
                Box(
                    modifier = Modifier.fillMaxWidth(),
                    contentAlignment = Alignment.Center
                ) {
                    Image(
                        bitmap = logoBitmap.asImageBitmap(),
                        contentDescription = "Logo",
                        modifier = Modifier.fillMaxWidth()
                    )
                }
                Spacer(Modifier.height(12.dp))
            }

            // Only a documentType exactly equal to "CORRECTIVE" gives the corrective title. Any
            // other value, including a different letter case or null, gives the plain title.
            Text(
                text = if (model.invoice.documentType == "CORRECTIVE") {
                    "KOREKTIVNI RAČUN"
                } else {
                    "RAČUN"
                },
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold)
            )

            Spacer(Modifier.height(12.dp))

            CenteredText(text = model.seller.companyName, bold = true)

            // listOfNotNull drops null parts and filter drops blank ones, so an address "A" with a
            // blank city gives "A" without a trailing comma. When both parts are missing the line
            // is empty and CenteredText draws nothing.
            val companyAddressLine = listOfNotNull(
                model.seller.companyAddress,
                model.seller.companyCity
            ).filter { it.isNotBlank() }.joinToString(", ")
            CenteredText(text = companyAddressLine)

            // This line is always shown, even for a blank pib, because the prefix keeps the text
            // non-blank.
            CenteredText(text = "PIB: ${model.seller.pib}")
            model.seller.pdvNumber
                ?.takeIf { it.isNotBlank() }
                ?.let { CenteredText(text = "PDV: $it") }

            model.seller.businessUnitName
                ?.takeIf { it.isNotBlank() }
                ?.let {
                    // The extra 6 dp gap sits inside let, so it appears only when the business
                    // unit name is shown.
                    Spacer(Modifier.height(6.dp))
                    CenteredText(text = "PJ: $it")
                }

            model.seller.businessUnitAddress
                ?.takeIf { it.isNotBlank() }
                ?.let { CenteredText(text = it) }

            // Prints one centered line per account, in list order. An empty list adds nothing.
            model.seller.bankAccounts.forEach { bankAccount ->
                CenteredText(text = "ŽR: $bankAccount")
            }

            // The buyer section appears only when buyer is non-null. The name is always printed,
            // and the other buyer fields only when they are non-blank.
            model.buyer?.let { buyer ->
                Spacer(Modifier.height(12.dp))
                SectionDivider()
                SectionTitle("Kupac")
                ValueLine(buyer.name)
                buyer.addressLine
                    ?.takeIf { it.isNotBlank() }
                    ?.let { ValueLine(it) }
                buyer.pib
                    ?.takeIf { it.isNotBlank() }
                    ?.let { ValueLine("PIB: $it") }
                buyer.pdvNumber
                    ?.takeIf { it.isNotBlank() }
                    ?.let { ValueLine("PDV: $it") }
            }

            Spacer(Modifier.height(12.dp))
            SectionDivider()
            SectionTitle("Stavke")

            // The header labels are printed once. Each item below shows its own values as labeled
            // cells in three rows.
            HeaderRow()

            // Every item starts with a divider, so the first item is also separated from the
            // header row. All values are text already formatted by the model, and a null unit is
            // shown as "-".
            model.items.forEach { item ->
                HorizontalDivider(modifier = Modifier.padding(vertical = 6.dp))

                Text(
                    text = "${item.rb}. ${item.name}",
                    style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold)
                )

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    SmallCell("JM ${item.unit ?: "-"}")
                    SmallCell("Kol ${item.quantityText}")
                    SmallCell("PDV ${item.vatRateText}%")
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    SmallCell("Pop ${item.discountPercentText}%")
                    SmallCell("Cijena ${item.unitPriceText}")
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    SmallCell("Osnovica ${item.baseAmountText}")
                    SmallCell("Ukupno ${item.totalAmountText}", bold = true)
                }
            }

            Spacer(Modifier.height(12.dp))
            SectionDivider()

            // These totals are preformatted strings from the model, so this layout does no
            // arithmetic and shows them as given.
            SummaryLine("Ukupno bez PDV", model.totals.baseTotalText)
            SummaryLine("Iznos PDV", model.totals.vatTotalText)
            SummaryLine("Popust", model.totals.discountTotalText)

            HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
            // The grand total gets its own divider above it and is bold in both label and value.
            SummaryLine("UKUPNO ZA UPLATU", model.totals.grandTotalText, bold = true)

            Spacer(Modifier.height(12.dp))
            SectionDivider()

            SectionTitle("PDV pregled")
            // Each VAT summary becomes its own block, closed by a divider. The rate line passes an
            // empty value, so only its label shows.
            model.vatSummaries.forEach { summary ->
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    SummaryLine("Stopa ${summary.rateText}%", "")
                    SummaryLine("Osnovica", summary.baseText)
                    SummaryLine("PDV", summary.vatText)
                    SummaryLine("Vrijednost", summary.totalText)
                    HorizontalDivider(modifier = Modifier.padding(vertical = 6.dp))
                }
            }

            Spacer(Modifier.height(12.dp))
            SectionDivider()

            SectionTitle("Fiskalni podaci")

            SummaryLine("Datum", model.invoice.issueDateText)
            // The supply date row is omitted when the value is null. The nullable codes below
            // instead fall back to "-", so their rows are always present.
            model.invoice.supplyDateText?.let {
                SummaryLine("Datum prometa", it)
            }
            SummaryLine("Operater", model.invoice.operatorCode ?: "-")
            SummaryLine("ENU", model.invoice.enuCode ?: "-")
            SummaryLine("Kod PJ", model.invoice.businessUnitCode ?: "-")
            SummaryLine("Tip računa", model.invoice.invoiceTypeLabel)
            SummaryLine("Br. rn.", model.invoice.invoiceNumberText)
            SummaryLine("Način plaćanja", model.invoice.paymentMethodLabel)
            SummaryLine("JIKR", model.invoice.jikr ?: "-")
            SummaryLine("IKOF", model.invoice.ikof ?: "-")

            // The QR block shows only when a bitmap exists. The Image has no size modifier, so it
            // is drawn at the bitmap's own size, centered.
            qrBitmap?.let {
                Spacer(Modifier.height(16.dp))
                Box(
                    modifier = Modifier.fillMaxWidth(),
                    contentAlignment = Alignment.Center
                ) {
                    Image(
                        bitmap = it.asImageBitmap(),
                        contentDescription = "QR"
                    )
                }
            }

            // The footer, with its spacing and divider, appears only for non-blank text.
            model.footerText
                ?.takeIf { it.isNotBlank() }
                ?.let {
                    Spacer(Modifier.height(16.dp))
                    SectionDivider()
                    Text(
                        text = it,
                        modifier = Modifier.fillMaxWidth(),
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
        }
    }
}

/**
 * SpaceBetween spreads the five bold header cells across the full width, with the first at the
 * left edge and the last at the right edge.
 */
@Composable
private fun HeaderRow() {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        SmallCell("Naziv", bold = true)
        SmallCell("Kol", bold = true)
        SmallCell("Cijena", bold = true)
        SmallCell("Pop", bold = true)
        SmallCell("Ukupno", bold = true)
    }
}

@Composable
private fun CenteredText(text: String, bold: Boolean = false) {
    // Blank text returns before any Text is emitted, so missing optional seller fields leave no
    // empty line or gap.
    if (text.isBlank()) return

    Text(
        text = text,
        modifier = Modifier.fillMaxWidth(),
        textAlign = TextAlign.Center,
        style = if (bold) {
            MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.Bold)
        } else {
            MaterialTheme.typography.bodyMedium
        }
    )
}

/**
 * Draws a full-width line followed by an 8 dp gap, so the content after it never touches the line.
 */
@Composable
private fun SectionDivider() {
    HorizontalDivider()
    Spacer(Modifier.height(8.dp))
}

/**
 * Puts a bold titleMedium heading above an 8 dp gap, which separates it from the section's first
 * line.
 */
@Composable
private fun SectionTitle(text: String) {
    Text(
        text = text,
        style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold)
    )
    Spacer(Modifier.height(8.dp))
}

@Composable
private fun ValueLine(text: String) {
    Text(
        text = text,
        style = MaterialTheme.typography.bodyMedium
    )
}

/**
 * Puts the label at the left and the value at the right edge through SpaceBetween. The 12 dp
 * spacer keeps a minimum gap between them, and bold applies to both texts.
 */
@Composable
private fun SummaryLine(label: String, value: String, bold: Boolean = false) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Text(
            text = label,
            style = if (bold) {
                MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.Bold)
            } else {
                MaterialTheme.typography.bodyMedium
            }
        )
        Spacer(Modifier.width(12.dp))
        Text(
            text = value,
            textAlign = TextAlign.End,
            style = if (bold) {
                MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.Bold)
            } else {
                MaterialTheme.typography.bodyMedium
            }
        )
    }
}

/**
 * Uses the bodySmall style for item and header cells and switches to bold only when asked.
 */
@Composable
private fun SmallCell(text: String, bold: Boolean = false) {
    Text(
        text = text,
        style = if (bold) {
            MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.Bold)
        } else {
            MaterialTheme.typography.bodySmall
        }
    )
}
