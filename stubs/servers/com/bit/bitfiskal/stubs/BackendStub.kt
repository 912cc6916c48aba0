/*
 * Stand-in for the app's backend (ApiClient's base URL and App's licence URL), one small HTTP
 * server on this machine:
 *  - licence endpoints (license_activate, device_provision, license_refresh): a licence server
 *    stand-in that always refuses;
 *  - sync, catalog, company profile and next invoice number: a small working replacement that
 *    keeps what is pushed in memory and answers pulls and numbers from it, every field filled;
 *  - remote admin (heartbeat, commands pull/start/finish): a plain stand-in that keeps the app
 *    enabled and hands out the commands queued in it.
 */
package com.bit.bitfiskal.stubs

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong

class BackendStub(port: Int = 0) : AutoCloseable {
    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    /** Pushed invoices and cash movements by company, keyed by their uuid. */
    val invoices = ConcurrentHashMap<Long, MutableMap<String, JsonObject>>()
    val cashMovements = ConcurrentHashMap<Long, MutableMap<String, JsonObject>>()
    /** The pushed catalogue by company: items, customers, item_groups, units_of_measure. */
    val catalog = ConcurrentHashMap<Long, MutableMap<String, JsonArray>>()
    val profiles = ConcurrentHashMap<Long, JsonObject>()
    private val numbers = ConcurrentHashMap<String, AtomicLong>()
    private val serverIds = AtomicLong(1000)

    /** Remote admin: what devices reported, and the commands waiting for them. */
    val heartbeats = CopyOnWriteArrayList<JsonObject>()
    val commandReports = CopyOnWriteArrayList<JsonObject>()
    private val queuedCommands = CopyOnWriteArrayList<JsonObject>()
    private val commandIds = AtomicLong(1)

    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/api/") { exchange -> handle(exchange) }
        server.start()
    }

    fun queueCommand(type: String, payload: Map<String, Any?> = emptyMap()): Long {
        val id = commandIds.getAndIncrement()
        queuedCommands += JsonObject().apply {
            addProperty("id", id)
            addProperty("type", type)
            add("payload", gson.toJsonTree(payload))
            addProperty("requested_at", "2026-01-01T00:00:00Z")
            addProperty("expires_at", "2099-01-01T00:00:00Z")
        }
        return id
    }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes().decodeToString()
        val request = runCatching { JsonParser.parseString(body).asJsonObject }.getOrElse { JsonObject() }
        val endpoint = exchange.requestURI.path.removePrefix("/api/").removeSuffix(".php")
        val response: Map<String, Any?> = when (endpoint) {
            "license_activate" -> refused() + mapOf(
                "company_id" to null, "company_name" to null, "pib" to null,
                "expires_at_epoch_millis" to null, "device_id" to null, "is_first_activation" to false
            )
            "device_provision" -> refused() + mapOf(
                "provision_version" to null, "no_changes" to 0, "company" to null,
                "business_units" to emptyList<Any>(), "operators" to emptyList<Any>(), "enu" to null,
                "enu_list" to emptyList<Any>(), "certificate" to null, "settings" to null
            )
            "license_refresh" -> refused() + mapOf(
                "company_id" to null, "company_name" to null, "pib" to null,
                "expires_at_epoch_millis" to null, "is_app_enabled" to true
            )
            "sync_push" -> syncPush(request)
            "sync_full" -> ok() + mapOf(
                "invoices" to invoices[company(request)].orEmpty().values.toList(),
                "cash_movements" to cashMovements[company(request)].orEmpty().values.toList()
            )
            "sync_catalog_push" -> catalogPush(request)
            "sync_catalog_pull", "sync_master" -> catalogPull(request)
            "company_profile_pull" -> profiles[company(request)]?.let { ok() + mapOf("profile" to it) }
                ?: (error("Profil firme ne postoji na serveru.") + mapOf("profile" to null))
            "company_profile_push" -> {
                profiles[company(request)] = request.getAsJsonObject("profile")
                ok()
            }
            "invoice_next_number" -> nextNumber(request)
            "device_heartbeat" -> {
                heartbeats += request
                ok() + mapOf("is_app_enabled" to true)
            }
            "remote_commands_pull" -> {
                val commands = queuedCommands.toList()
                queuedCommands.removeAll(commands.toSet())
                ok() + mapOf("is_app_enabled" to true, "commands" to commands)
            }
            "remote_command_start", "remote_command_finish" -> {
                commandReports += request.deepCopy().apply { addProperty("endpoint", endpoint) }
                ok() + mapOf("updated" to 1)
            }
            else -> error("Nepoznat endpoint $endpoint")
        }
        val bytes = gson.toJson(response).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun ok() = mapOf("status" to "OK", "message" to "OK")
    private fun error(message: String) = mapOf("status" to "ERROR", "message" to message)
    private fun refused() = mapOf("status" to "LICENSE_REFUSED", "message" to "Licencni server je odbio zahtjev.")
    private fun company(request: JsonObject) = request.get("company_id")?.asLong ?: 0L

    private fun syncPush(request: JsonObject): Map<String, Any?> {
        val company = company(request)
        val (insertedInvoices, updatedInvoices) = upsert(invoices, company, request.getAsJsonArray("invoices"), "invoice_uuid")
        val (insertedMovements, updatedMovements) = upsert(cashMovements, company, request.getAsJsonArray("cash_movements"), "movement_uuid")
        return ok() + mapOf(
            "inserted_invoices" to insertedInvoices, "updated_invoices" to updatedInvoices,
            "inserted_movements" to insertedMovements, "updated_movements" to updatedMovements
        )
    }

    private fun upsert(
        store: ConcurrentHashMap<Long, MutableMap<String, JsonObject>>,
        company: Long,
        rows: JsonArray?,
        key: String
    ): Pair<Int, Int> {
        val target = store.getOrPut(company) { ConcurrentHashMap() }
        var inserted = 0
        var updated = 0
        rows?.forEach { element ->
            val row = element.asJsonObject
            if (target.put(row.get(key).asString, row) == null) inserted++ else updated++
        }
        return inserted to updated
    }

    /**
     * The whole catalogue replaces the stored one; items and customers sent with id 0 get a
     * server id.
     */
    private fun catalogPush(request: JsonObject): Map<String, Any?> {
        val company = company(request)
        val old = catalog[company].orEmpty()
        val counts = mutableMapOf<String, Any?>()
        val stored = mutableMapOf<String, JsonArray>()
        for ((list, label, key) in listOf(
            Triple("items", "items", "code"), Triple("customers", "customers", "name"),
            Triple("item_groups", "groups", "name"), Triple("units_of_measure", "units", "code")
        )) {
            val incoming = request.getAsJsonArray(list) ?: JsonArray()
            val known = old[list]?.map { it.asJsonObject.get(key)?.asString }?.toSet().orEmpty()
            incoming.forEach { element ->
                val row = element.asJsonObject
                if ((list == "items" || list == "customers") && (row.get("id")?.asLong ?: 0L) == 0L) {
                    row.addProperty("id", serverIds.incrementAndGet())
                }
            }
            val inserted = incoming.count { it.asJsonObject.get(key)?.asString !in known }
            counts["inserted_$label"] = inserted
            counts["updated_$label"] = incoming.size() - inserted
            stored[list] = incoming
        }
        catalog[company] = stored
        return ok() + counts
    }

    private fun catalogPull(request: JsonObject): Map<String, Any?> {
        val stored = catalog[company(request)].orEmpty()
        fun list(name: String): JsonElement = stored[name] ?: JsonArray()
        return ok() + mapOf(
            "items" to list("items"), "customers" to list("customers"), "item_groups" to list("item_groups"),
            "units_of_measure" to list("units_of_measure"), "operators" to emptyList<Any>(),
            "pos_grid_buttons" to emptyList<Any>()
        )
    }

    /** One sequence per company, business unit, TCR, invoice type and payment group. */
    private fun nextNumber(request: JsonObject): Map<String, Any?> {
        val parts = listOf("company_id", "business_unit_code", "tcr_code", "invoice_type", "payment_group")
            .map { request.get(it)?.asString.orEmpty() }
        val number = numbers.getOrPut(parts.joinToString("|")) { AtomicLong(0) }.incrementAndGet()
        return ok() + mapOf("number" to number, "invoice_type" to parts[3], "payment_group" to parts[4])
    }
}
