/*
 * Starts the stand-in servers once per JVM, on the ports of the URLs the app is pointed at
 * (system properties bitfiskal.backend.url and bitfiskal.tax.url).
 */
package com.bit.bitfiskal.stubs

import java.net.URI

object StubServers {
    val backend: BackendStub by lazy { BackendStub(port("bitfiskal.backend.url", 18765)) }
    val taxService: TaxServiceStub by lazy { TaxServiceStub(port("bitfiskal.tax.url", 18766)) }

    private fun port(property: String, default: Int): Int =
        System.getProperty(property)?.let { URI(it).port }?.takeIf { it > 0 } ?: default
}
