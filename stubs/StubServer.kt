/**
 * Stands in for the app's servers, on 127.0.0.1 only: the parcel API (parcels.example:
 * api/packages/old, api/packages/delete, api/packages/save-ocr, api/ocr/batch,
 * api/packages/upload-image), the account API (api.parcel-service.example: api/profile/me,
 * api/subscription/me), the notes service (notes-service.example: api/last-note), the OCR behind
 * api/ocr/batch, and, through [SupabaseAuthStandIn] mounted on the same port under /auth/v1/,
 * Supabase Auth. The app reaches it through the JVM system property `elmerio.server` set to
 * [baseUrl]; requests are routed by path only.
 *
 * State is real and per account (accounts keyed by e-mail): packages with ids, tracking numbers,
 * customer names and dates, the daily note letter, billing. A new account answers unpaid (no
 * subscription, `active` false); only a test's own Kotlin call ([setActive], [setSubscription])
 * changes that, never an HTTP route.
 *
 * OCR: each label image is read by Debian's `tesseract <image> stdout` (package tesseract-ocr)
 * and the text parsed for this label layout, one field per line, label then value:
 *
 *     NOM: Jeanne Martin
 *     TEL: 06 12 34 56 78
 *     SUIVI: 6A12345678901
 *
 * Labels are matched loosely (any case, accents dropped, O/0, I/1/l and 5/S read alike, the
 * separator may be read as ':', ';', '.', '-', '=' or lost; NOM also as DESTINATAIRE or CLIENT,
 * TEL also as TELEPHONE or PHONE, SUIVI also as TRACKING or COLIS). The tracking number is the
 * SUIVI value without spaces or punctuation (at least 6 characters, one of them a digit); the
 * phone is the TEL value's digits (at least 8); the name is the NOM value. The name and phone go
 * to both customer_* and receiver_* of the answer. An image that tesseract can't read, or whose
 * text has no tracking number, answers that item with success false and an error, and stores
 * nothing.
 */
package com.elmerio.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets
import java.text.Normalizer
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/** One stored package, as [StubServer.packagesOf] reads it. */
data class StubPackage(
    val id: Long,
    val trackingNumber: String,
    val customerName: String?,
    val customerPhone: String?,
    val receiverName: String?,
    val note: String?,
    val status: String,
    val createdAt: LocalDateTime,
    val receivedDate: LocalDate,
    val updatedAt: LocalDateTime?,
    val imageUrls: List<String> = emptyList(),
)

internal class StubAccount(val id: String, val email: String) {
    val createdAt: Instant = Instant.now().truncatedTo(ChronoUnit.MILLIS)
    var fullName: String? = null
    var picture: String? = null
    var companyName: String? = null
    var siret: String? = null
    var phone: String? = null
    var address: String? = null
    var active = false
    var subscription: JsonObject? = null
    var stripeCustomerId: String? = null
    var note = "A"
    var noteSetAt: LocalDateTime = LocalDateTime.now()
    val packages = mutableListOf<StubPackage>()
}

class StubServer(private val port: Int = 0) {
    internal val lock = Any()
    private val accounts = LinkedHashMap<String, StubAccount>()
    private val images = HashMap<String, ByteArray>()
    private var nextPackageId = 1L
    private val auth = SupabaseAuthStandIn(this)
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    /** "http://127.0.0.1:PORT", the value for the system property `elmerio.server`. */
    val baseUrl: String
        get() = "http://127.0.0.1:${server?.address?.port ?: error("StubServer not started")}"

    fun start(): StubServer {
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        executor = Executors.newCachedThreadPool()
        http.executor = executor
        http.createContext("/") { exchange -> handle(exchange) }
        http.start()
        server = http
        return this
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
    }

    // --- Kotlin calls for tests (billing, seeding, reading state) ---

    fun setActive(email: String, active: Boolean) = synchronized(lock) { account(email).active = active }

    /** Gives the account a plan ("active", "expired", ...); dates as the billing service writes them. */
    fun setSubscription(email: String, status: String, periodStart: String?, periodEnd: String?, planName: String = "Pro") =
        synchronized(lock) {
            val account = account(email)
            account.stripeCustomerId = account.stripeCustomerId ?: "cus_" + account.id.take(8)
            account.subscription = buildJsonObject {
                put("id", "sub_" + account.id.take(8))
                put("status", status)
                put("plan_name", planName)
                put("current_period_start", periodStart)
                put("current_period_end", periodEnd)
            }
        }

    fun setCompany(email: String, companyName: String?, siret: String?, phone: String?, address: String?) =
        synchronized(lock) {
            account(email).apply {
                this.companyName = companyName
                this.siret = siret
                this.phone = phone
                this.address = address
            }
            Unit
        }

    fun setNote(email: String, letter: String) = synchronized(lock) {
        account(email).apply {
            note = letter
            noteSetAt = LocalDateTime.now()
        }
        Unit
    }

    /** Seeds a package received on [receivedDate] (created that day); returns its id. */
    fun addPackage(email: String, trackingNumber: String, customerName: String, receivedDate: LocalDate = LocalDate.now()): Long =
        synchronized(lock) {
            storePackage(account(email), trackingNumber, customerName, null, null, null, receivedDate.atTime(LocalTime.now())).id
        }

    fun packagesOf(email: String): List<StubPackage> = synchronized(lock) { accounts[email]?.packages?.toList().orEmpty() }

    // --- shared with SupabaseAuthStandIn ---

    internal fun account(email: String): StubAccount =
        accounts.getOrPut(email) { StubAccount(UUID.randomUUID().toString(), email) }

    internal fun accountById(id: String): StubAccount? = accounts.values.firstOrNull { it.id == id }

    private fun storePackage(
        account: StubAccount,
        trackingNumber: String,
        customerName: String?,
        customerPhone: String?,
        receiverName: String?,
        note: String?,
        createdAt: LocalDateTime,
    ): StubPackage {
        val pkg = StubPackage(
            id = nextPackageId++,
            trackingNumber = trackingNumber,
            customerName = customerName,
            customerPhone = customerPhone,
            receiverName = receiverName,
            note = note,
            status = "En attente",
            createdAt = createdAt,
            receivedDate = createdAt.toLocalDate(),
            updatedAt = null,
        )
        account.packages += pkg
        return pkg
    }

    // --- HTTP ---

    private fun handle(exchange: HttpExchange) {
        try {
            val path = exchange.requestURI.path
            when {
                path.startsWith("/auth/v1/") -> auth.handle(exchange, path.removePrefix("/auth/v1/"))
                path.startsWith("/images/") && exchange.requestMethod == "GET" -> serveImage(exchange, path.removePrefix("/images/"))
                else -> handleApi(exchange, exchange.requestMethod + " " + path)
            }
        } catch (e: Exception) {
            runCatching { respond(exchange, 500, buildJsonObject { put("error", e.message ?: e.javaClass.simpleName) }) }
        } finally {
            exchange.close()
        }
    }

    private fun handleApi(exchange: HttpExchange, route: String) {
        val routes = setOf(
            "GET /api/last-note", "GET /api/profile/me", "GET /api/subscription/me", "GET /api/packages/old",
            "POST /api/packages/delete", "POST /api/packages/upload-image", "POST /api/ocr/batch",
            "POST /api/packages/save-ocr",
        )
        if (route !in routes) return respond(exchange, 404, buildJsonObject { put("error", "Not found") })
        val email = auth.emailForBearer(exchange.requestHeaders.getFirst("Authorization"))
            ?: return respond(exchange, 401, buildJsonObject { put("error", "Unauthorized") })
        val body = exchange.requestBody.readBytes()
        when (route) {
            "GET /api/last-note" -> respond(exchange, 200, lastNote(email))
            "GET /api/profile/me" -> respond(exchange, 200, profile(email))
            "GET /api/subscription/me" -> respond(exchange, 200, subscription(email))
            "GET /api/packages/old" -> respond(exchange, 200, oldPackages(email))
            "POST /api/packages/delete" -> deletePackages(exchange, email, body)
            "POST /api/packages/upload-image" -> uploadImage(exchange, email, body)
            "POST /api/ocr/batch" -> respond(exchange, 200, ocrBatch(email, parseJson(body)))
            "POST /api/packages/save-ocr" -> saveOcr(exchange, email, body)
        }
    }

    private fun lastNote(email: String): JsonObject = synchronized(lock) {
        val account = account(email)
        val today = LocalDate.now()
        buildJsonObject {
            put("success", true)
            put("data", buildJsonObject {
                put("notes", account.note)
                put("created_at", account.noteSetAt.format(DATE_TIME))
                put("today_packages_count", account.packages.count { it.createdAt.toLocalDate() == today })
            })
        }
    }

    private fun profile(email: String): JsonObject = synchronized(lock) {
        val account = account(email)
        buildJsonObject {
            put("profile", buildJsonObject {
                put("id", account.id)
                put("email", account.email)
                put("full_name", account.fullName)
                put("company_name", account.companyName)
                put("siret", account.siret)
                put("phone", account.phone)
                put("address", account.address)
                put("active", account.active)
            })
        }
    }

    private fun subscription(email: String): JsonObject = synchronized(lock) {
        val account = account(email)
        buildJsonObject {
            put("id", account.id)
            put("email", account.email)
            put("company_name", account.companyName)
            put("siret", account.siret)
            put("phone", account.phone)
            put("active", account.active)
            put("stripe_customer_id", account.stripeCustomerId)
            put("subscription", account.subscription ?: JsonNull)
        }
    }

    private fun oldPackages(email: String): JsonObject = synchronized(lock) {
        val packages = account(email).packages.sortedBy { it.createdAt }
        buildJsonObject {
            put("count", packages.size)
            put("packages", buildJsonArray { packages.forEach { add(it.toJson()) } })
        }
    }

    private fun deletePackages(exchange: HttpExchange, email: String, body: ByteArray) {
        val ids = runCatching { (parseJson(body) as JsonObject)["ids"]!!.jsonArray.map { (it as JsonPrimitive).longOrNull!! } }
            .getOrElse { return respond(exchange, 400, buildJsonObject { put("error", "Requête invalide: ids attendus") }) }
        if (ids.isEmpty()) return respond(exchange, 400, buildJsonObject { put("error", "Aucun colis à supprimer") })
        synchronized(lock) {
            val account = account(email)
            val unknown = ids.filter { id -> account.packages.none { it.id == id } }
            if (unknown.isNotEmpty()) {
                return respond(exchange, 404, buildJsonObject { put("error", "Colis introuvable: ${unknown.joinToString()}") })
            }
            account.packages.removeAll { it.id in ids }
        }
        respond(exchange, 200, buildJsonObject {
            put("success", true)
            put("deleted", ids.distinct().size)
        })
    }

    private fun uploadImage(exchange: HttpExchange, email: String, body: ByteArray) {
        val parts = multipartParts(body, exchange.requestHeaders.getFirst("Content-Type").orEmpty())
        val trackingNumber = parts["tracking_number"]?.let { String(it, StandardCharsets.UTF_8).trim() }
        val file = parts["file"]
        if (trackingNumber.isNullOrBlank() || file == null || file.isEmpty()) {
            return respond(exchange, 400, buildJsonObject {
                put("success", false)
                put("error", "Numéro de suivi ou image manquant")
            })
        }
        val answer = synchronized(lock) {
            val account = account(email)
            val index = account.packages.indexOfFirst { it.trackingNumber.equals(trackingNumber, ignoreCase = true) }
            if (index < 0) return respond(exchange, 404, buildJsonObject {
                put("success", false)
                put("error", "Colis introuvable")
                put("details", "Aucun colis avec le numéro de suivi $trackingNumber sur ce compte")
                put("code", "PACKAGE_NOT_FOUND")
            })
            val old = account.packages[index]
            val name = "${old.id}-${old.imageUrls.size + 1}.jpg"
            images[name] = file
            val url = "$baseUrl/images/$name"
            val updated = old.copy(imageUrls = old.imageUrls + url, updatedAt = LocalDateTime.now())
            account.packages[index] = updated
            buildJsonObject {
                put("success", true)
                put("imageUrl", url)
                put("package", updated.toJson())
            }
        }
        respond(exchange, 200, answer)
    }

    private fun saveOcr(exchange: HttpExchange, email: String, body: ByteArray) {
        val data = runCatching { (parseJson(body) as JsonObject)["data"] as JsonObject }.getOrNull()
            ?: return respond(exchange, 400, buildJsonObject { put("error", "Requête invalide: data attendu") })
        fun field(name: String) = (data[name] as? JsonPrimitive)?.contentOrNull?.trim()?.takeIf { it.isNotEmpty() }
        val trackingNumber = field("tracking_number")
            ?: return respond(exchange, 400, buildJsonObject { put("error", "Numéro de suivi manquant") })
        val pkg = synchronized(lock) {
            storePackage(
                account(email), trackingNumber, field("customer_name"), field("customer_phone"),
                field("receiver_name"), field("note"), LocalDateTime.now(),
            )
        }
        respond(exchange, 200, buildJsonObject {
            put("success", true)
            put("package", pkg.toJson())
        })
    }

    private fun serveImage(exchange: HttpExchange, name: String) {
        val bytes = synchronized(lock) { images[name] }
            ?: return respond(exchange, 404, buildJsonObject { put("error", "Not found") })
        exchange.responseHeaders.set("Content-Type", "image/jpeg")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    // --- OCR ---

    /** Answers `{"success":true,"results":[OcrPackageResponseItem...]}`, one item per label. */
    private fun ocrBatch(email: String, request: JsonElement): JsonObject {
        val items = runCatching { (request as JsonObject)["packages"]!!.jsonArray.map { it as JsonObject } }.getOrElse { emptyList() }
        return buildJsonObject {
            put("success", true)
            put("results", JsonArray(items.map { ocrItem(email, it) }))
        }
    }

    private fun ocrItem(email: String, item: JsonObject): JsonObject {
        val id = (item["id"] as? JsonPrimitive)?.longOrNull
        val note = (item["note"] as? JsonPrimitive)?.contentOrNull
        fun failure(message: String) = buildJsonObject {
            put("id", id)
            put("note", note)
            put("success", false)
            put("error", message)
        }
        val image = (item["image"] as? JsonPrimitive)?.contentOrNull
            ?.let { runCatching { Base64.getMimeDecoder().decode(it) }.getOrNull() }
            ?.takeIf { it.isNotEmpty() }
            ?: return failure("Image manquante ou invalide")
        val text = runCatching { tesseract(image) }.getOrElse { return failure("Image illisible: ${it.message}") }
        val label = parseLabel(text) ?: return failure("Aucun numéro de suivi lu sur l'étiquette")
        val pkg = synchronized(lock) {
            storePackage(account(email), label.trackingNumber, label.name, label.phone, label.name, note, LocalDateTime.now())
        }
        return buildJsonObject {
            put("id", id)
            put("note", note)
            put("success", true)
            put("error", JsonNull)
            put("extracted", buildJsonObject {
                put("server_package_id", pkg.id)
                put("customer_name", buildJsonArray { label.name?.let { add(JsonPrimitive(it)) } })
                put("customer_phone", label.phone)
                put("receiver_name", label.name)
                put("receiver_number", label.phone)
                put("tracking_number", label.trackingNumber)
            })
        }
    }

    private fun tesseract(image: ByteArray): String {
        val file = File.createTempFile("label", ".jpg")
        try {
            file.writeBytes(image)
            val process = ProcessBuilder("tesseract", file.path, "stdout")
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start()
            val text = process.inputStream.bufferedReader().readText()
            if (!process.waitFor(60, TimeUnit.SECONDS)) {
                process.destroyForcibly()
                error("tesseract trop long")
            }
            if (process.exitValue() != 0) error("tesseract a échoué (${process.exitValue()})")
            return text
        } finally {
            file.delete()
        }
    }

    private class Label(val trackingNumber: String, val name: String?, val phone: String?)

    private fun parseLabel(text: String): Label? {
        var name: String? = null
        var phone: String? = null
        var tracking: String? = null
        for (line in text.lines()) {
            val match = LABEL_LINE.find(line.trim()) ?: continue
            val key = labelKey(match.groupValues[1])
            val value = match.groupValues[2].trim()
            when (key) {
                "NOM" -> name = name ?: value.replace(Regex("\\s+"), " ").trim(' ', '.', ',', ';', ':').takeIf { it.isNotEmpty() }
                "TEL" -> phone = phone ?: value.map { PHONE_DIGITS[it] ?: it }.joinToString("")
                    .filter { it.isDigit() || it == '+' }.takeIf { s -> s.count { it.isDigit() } >= 8 }
                "SUIVI" -> tracking = tracking ?: value.uppercase().filter { it.isLetterOrDigit() && it.code < 128 }
                    .takeIf { s -> s.length >= 6 && s.any { it.isDigit() } }
            }
        }
        return tracking?.let { Label(it, name, phone) }
    }

    /** The field a label word names, or null; OCR look-alikes are folded on both sides. */
    private fun labelKey(word: String): String? {
        val read = fold(word)
        return LABEL_WORDS.entries.firstOrNull { (_, words) -> words.any { fold(it) == read } }?.key
    }

    private fun fold(word: String): String =
        Normalizer.normalize(word.uppercase(), Normalizer.Form.NFD)
            .map { LOOK_ALIKES[it] ?: it }
            .filter { it in 'A'..'Z' }
            .joinToString("")

    // --- plumbing ---

    private fun StubPackage.toJson(): JsonObject = buildJsonObject {
        put("id", id)
        put("tracking_number", trackingNumber)
        put("customer_name", customerName)
        put("name", receiverName)
        put("status", status)
        put("created_at", createdAt.format(DATE_TIME))
        put("received_date", receivedDate.toString())
        put("updated_at", updatedAt?.format(DATE_TIME))
    }

    private fun parseJson(body: ByteArray): JsonElement =
        runCatching { Json.parseToJsonElement(String(body, StandardCharsets.UTF_8)) }.getOrElse { JsonNull }

    /** Parts of a multipart/form-data body by name, as bytes. */
    private fun multipartParts(body: ByteArray, contentType: String): Map<String, ByteArray> {
        val boundary = contentType.substringAfter("boundary=", "").substringBefore(';').trim('"', ' ')
        if (boundary.isEmpty()) return emptyMap()
        val text = String(body, StandardCharsets.ISO_8859_1)
        return text.split("--$boundary").drop(1).filter { !it.startsWith("--") }.mapNotNull { segment ->
            val headers = segment.removePrefix("\r\n").substringBefore("\r\n\r\n")
            val name = Regex("name=\"([^\"]*)\"").find(headers)?.groupValues?.get(1) ?: return@mapNotNull null
            val content = segment.removePrefix("\r\n").substringAfter("\r\n\r\n").removeSuffix("\r\n")
            name to content.toByteArray(StandardCharsets.ISO_8859_1)
        }.toMap()
    }

    internal fun respond(exchange: HttpExchange, status: Int, body: JsonElement?) {
        if (body == null) {
            exchange.sendResponseHeaders(status, -1)
            return
        }
        val bytes = body.toString().toByteArray(StandardCharsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private companion object {
        val DATE_TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")
        val LABEL_LINE = Regex("^([\\p{L}0-9|!.°]{2,14})\\s*[:;.,=\\-]?\\s*(.+)$")
        val LABEL_WORDS = mapOf(
            "NOM" to listOf("NOM", "DESTINATAIRE", "CLIENT"),
            "TEL" to listOf("TEL", "TELEPHONE", "PHONE"),
            "SUIVI" to listOf("SUIVI", "TRACKING", "COLIS"),
        )
        val LOOK_ALIKES = mapOf('0' to 'O', '1' to 'I', 'L' to 'I', '|' to 'I', '!' to 'I', '5' to 'S')
        val PHONE_DIGITS = mapOf('O' to '0', 'o' to '0', 'I' to '1', 'l' to '1', '|' to '1', 'S' to '5', 'B' to '8')
    }
}
