/*
 * Stand-in for the tax authority's EFI service (SOAP RegisterInvoice / RegisterCashDeposit at
 * SepFiscalService's baseUrl), on this machine. It reads the signed request, checks its XML
 * signature against the certificate the request carries, and answers with a fresh FIC (JIKR) for
 * an invoice or FCDC for a cash deposit, or with a SOAP fault for a bad request. While
 * [available] is false it drops every connection, as an unreachable service would.
 */
package com.bit.bitfiskal.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.StringReader
import java.net.InetSocketAddress
import java.security.Key
import java.security.cert.X509Certificate
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import javax.xml.crypto.AlgorithmMethod
import javax.xml.crypto.KeySelector
import javax.xml.crypto.KeySelectorException
import javax.xml.crypto.KeySelectorResult
import javax.xml.crypto.XMLCryptoContext
import javax.xml.crypto.dsig.XMLSignature
import javax.xml.crypto.dsig.XMLSignatureFactory
import javax.xml.crypto.dsig.dom.DOMValidateContext
import javax.xml.crypto.dsig.keyinfo.KeyInfo
import javax.xml.crypto.dsig.keyinfo.X509Data
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.xml.sax.InputSource

/**
 * Each request body goes through handle. It is parsed with namespaces on, and the first
 * RegisterInvoiceRequest or RegisterCashDepositRequest under SCHEMA is taken. Its Id attribute is
 * registered as an ID so the signature reference can resolve, and the signature is checked with
 * the key of the first X509 certificate in KeyInfo. Any exception on that path becomes a SOAP
 * fault, and the status is 500 when the reply text contains "Fault>", otherwise 200. Only requests
 * that pass are added to accepted, before the reply is built.
 */
class TaxServiceStub(port: Int = 0) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    @Volatile
    var available = true

    /** The requests that passed the signature check, with the FIC or FCDC each one got. */
    val accepted = CopyOnWriteArrayList<Pair<String, String>>()

    val url: String get() = "http://127.0.0.1:${server.address.port}/fs-v1"

    init {
        server.createContext("/") { exchange -> handle(exchange) }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        if (!available) {
            exchange.close()
            return
        }
        val body = exchange.requestBody.readBytes().decodeToString()
        val response = try {
            val doc = parse(body)
            val request = findRequest(doc) ?: throw IllegalArgumentException("Request element missing")
            if (!signatureIsValid(doc, request)) throw IllegalArgumentException("Invalid signature")
            val code = UUID.randomUUID().toString()
            accepted += request.localName to code
            val header = """<Header UUID="${UUID.randomUUID()}" RequestUUID="${requestUuid(request)}" SendDateTime="2026-01-01T00:00:00+01:00"/>"""
            if (request.localName == "RegisterInvoiceRequest") {
                envelope("""<RegisterInvoiceResponse xmlns="$SCHEMA" Id="Response" Version="1">$header<FIC>$code</FIC></RegisterInvoiceResponse>""")
            } else {
                envelope("""<RegisterCashDepositResponse xmlns="$SCHEMA" Id="Response" Version="1">$header<FCDC>$code</FCDC></RegisterCashDepositResponse>""")
            }
        } catch (e: Exception) {
            fault(e.message ?: "Bad request")
        }
        val bytes = response.toByteArray()
        exchange.responseHeaders.add("Content-Type", "text/xml; charset=utf-8")
        exchange.sendResponseHeaders(if (response.contains("Fault>")) 500 else 200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun parse(xml: String): Document =
        DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
            .newDocumentBuilder().parse(InputSource(StringReader(xml)))

    private fun findRequest(doc: Document): Element? =
        listOf("RegisterInvoiceRequest", "RegisterCashDepositRequest")
            .firstNotNullOfOrNull { doc.getElementsByTagNameNS(SCHEMA, it).item(0) as? Element }

    private fun requestUuid(request: Element): String =
        (request.getElementsByTagNameNS(SCHEMA, "Header").item(0) as? Element)?.getAttribute("UUID").orEmpty()

    /** The enveloped signature over #Request must verify with the key of the certificate it carries. */
    private fun signatureIsValid(doc: Document, request: Element): Boolean {
        val signature = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0) ?: return false
        request.setIdAttribute("Id", true)
        val context = DOMValidateContext(CarriedCertificateSelector, signature)
        return XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context)
    }

    private object CarriedCertificateSelector : KeySelector() {
        override fun select(keyInfo: KeyInfo?, purpose: Purpose?, method: AlgorithmMethod?, context: XMLCryptoContext?): KeySelectorResult {
            val cert = keyInfo?.content?.filterIsInstance<X509Data>()
                ?.flatMap { it.content }?.filterIsInstance<X509Certificate>()?.firstOrNull()
                ?: throw KeySelectorException("No X509 certificate in the signature")
            val key = cert.publicKey
            return KeySelectorResult { key as Key }
        }
    }

    private fun envelope(body: String) =
        """<?xml version="1.0" encoding="UTF-8"?><env:Envelope xmlns:env="http://schemas.xmlsoap.org/soap/envelope/"><env:Body>$body</env:Body></env:Envelope>"""

    private fun fault(message: String) = envelope(
        """<env:Fault><faultcode>env:Server</faultcode><faultstring>$message</faultstring>""" +
            """<detail><code>11</code><requestUUID/><responseUUID>${UUID.randomUUID()}</responseUUID></detail></env:Fault>"""
    )

    companion object {
        const val SCHEMA = "https://efi.tax.gov.me/fs/schema"
    }
}
