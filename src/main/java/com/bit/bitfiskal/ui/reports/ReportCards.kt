/*
 * Renders a BasicReportData as titled cards for the header, tax rates, totals, payment methods,
 * invoice counts and cash movement. Each public card builds its body inside the private ReportCard
 * wrapper, which adds a full-width Card, padding and the title. Most lines go through ReportRow,
 * which places a label on the left and a right-aligned value. Amounts are formatted with money
 * from the invoice UI package, and the cards only read the report and keep no state.
 */
package com.bit.bitfiskal.ui.reports

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.bit.bitfiskal.domain.model.BasicReportData
import com.bit.bitfiskal.domain.model.InvoiceCountReport
import com.bit.bitfiskal.ui.invoice.money
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// The report's sections as cards, in the order the receipt and the PDF give them.

@Composable
fun ReportHeaderCard(report: BasicReportData) = ReportCard(report.reportTitle) {
    // A new formatter is made on each composition of this card, using the device's default locale
    // and time zone. For example, epoch millis 0 would show as 01.01.1970 01:00 in a UTC+1 zone.
    val format = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault())
    Text(report.companyName, fontWeight = FontWeight.Bold)
    Text(report.companyAddress)
    Text("PIB: ${report.companyPib}")
    // Unit name, ENU code and operator are optional. A null value omits the whole line rather than
    // showing an empty label.
    report.businessUnitName?.let { Text(it) }
    report.enuCode?.let { Text("ENU: $it") }
    Text("Od: ${format.format(Date(report.fromEpochMillis))}  Do: ${format.format(Date(report.toEpochMillis))}")
    report.operatorName?.let { Text("Operater: $it") }
}

@Composable
fun ReportTaxCard(report: BasicReportData) = ReportCard("Poreske stope") {
    // Each tax bucket gets a pair of rows, in list order, and an empty list leaves only the title.
    // The rate itself goes through money, the same as the amounts.
    report.taxBuckets.forEach { bucket ->
        ReportRow("PDV ${money(bucket.vatRate)}%: osnovica / PDV", "${money(bucket.baseAmount)} / ${money(bucket.vatAmount)}")
        ReportRow("Ukupno ${money(bucket.vatRate)}%", money(bucket.totalAmount))
    }
}

@Composable
fun ReportTotalsCard(report: BasicReportData) = ReportCard("Ukupno") {
    ReportRow("Ukupna osnovica", money(report.totalBase))
    ReportRow("Ukupno porez", money(report.totalTax))
    ReportRow("Ukupan promet", money(report.totalTurnover))
    ReportRow("Oslobođen promet", money(report.exemptTurnover))
    ReportRow("Ukupan popust", money(report.totalDiscount))
}

@Composable
fun ReportPaymentsCard(report: BasicReportData) = ReportCard("Načini plaćanja") {
    // Payment methods are listed by their raw code. The cash and non-cash totals after them come
    // from the report as given and are not summed from these rows.
    report.paymentMethods.forEach { ReportRow(it.code, money(it.amount)) }
    ReportRow("Gotovinski promet", money(report.cashTurnover))
    ReportRow("Bezgotovinski promet", money(report.nonCashTurnover))
}

@Composable
fun ReportCountsCard(report: BasicReportData) = ReportCard("Računi") {
    // Each line shows the count in brackets, then the total and the tax. The offlineInvoices
    // figures appear under the label "Neuspjeli".
    CountRows("Fiskalizovani", report.regularInvoices)
    CountRows("Korektivni", report.correctionInvoices)
    CountRows("Neuspjeli", report.offlineInvoices)
    CountRows("Narudžbe", report.orderInvoices)
}

@Composable
fun ReportCashCard(report: BasicReportData) = ReportCard("Gotovina") {
    ReportRow("Početni depozit", money(report.cashMovement.initialDeposit))
    ReportRow("Depoziti", money(report.cashMovement.deposits))
    ReportRow("Podizanja", money(report.cashMovement.withdrawals))
}

@Composable
private fun CountRows(label: String, counts: InvoiceCountReport) {
    // For example, count 3, total 150 and tax 25 give "label (3)" followed by the money-formatted
    // 150 / PDV 25.
    ReportRow("$label (${counts.count})", "${money(counts.totalAmount)} / PDV ${money(counts.totalTax)}")
}

@Composable
private fun ReportCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(12.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            content()
        }
    }
}

@Composable
private fun ReportRow(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth()) {
        // The label takes the remaining width through weight, so the value keeps its own width at
        // the right edge while long labels wrap.
        Text(label, modifier = Modifier.weight(1f))
        Text(value, textAlign = TextAlign.End)
    }
}

