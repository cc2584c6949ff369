/*
 * Keeps each account's parcel scans as one JSON list in a preferences DataStore, copies the photos
 * into an app-private folder, and talks to an OCR service. append, addSupportingPhoto, remove and
 * the mark/update methods each rewrite the whole list inside a DataStore edit, sorted by ascending
 * id; loadAll and observeAll read that list back. processOcrBatch posts base64 photos, reports
 * each returned item through onProgress and merges successful reads into the stored records.
 * saveOcrRecord posts a single package. The camera zoom is kept in the same store under one key
 * that all accounts share.
 */
package com.elmerio.app.data.repository

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.util.Base64
import android.util.Log
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.elmerio.app.data.model.OcrBatchRequest
import com.elmerio.app.data.model.OcrPackageItem
import com.elmerio.app.data.model.OcrPackageResponseItem
import com.elmerio.app.data.model.OcrResult
import com.elmerio.app.data.model.SavePackageData
import com.elmerio.app.data.model.SavePackageRequest
import com.elmerio.app.domain.model.ParcelScanRecord
import com.elmerio.app.domain.repository.ParcelArchiveRepository
import dagger.hilt.android.qualifiers.ApplicationContext
import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull

private const val TAG = "ParcelArchiveRepo"
private const val OCR_BATCH_URL = "https://parcels.example/api/ocr/batch"
private const val SAVE_OCR_URL = "https://parcels.example/api/packages/save-ocr"
/** Sous-dossier des photos de colis. */
private const val PARCEL_IMAGES_DIR = "parcel_images"

@Singleton
class ParcelArchiveRepositoryImpl @Inject constructor(
    @ApplicationContext private val context: Context,
    @Named("parcel_archive") private val parcelArchiveStore: DataStore<Preferences>,
    internal val json: Json,
    private val httpClient: HttpClient
) : ParcelArchiveRepository {

    // --- UTILITAIRES ISOLÉS PAR UTILISATEUR ---
    internal fun getArchiveKey(userEmail: String) = stringPreferencesKey("parcel_archive_$userEmail")
    /**
     * Not scoped by email, so every account on the device reads and writes the same zoom.
     */
    internal val ZOOM_KEY = floatPreferencesKey("camera_zoom")

    private val recordsSerializer = ListSerializer(ParcelScanRecord.serializer())

    // Last id handed out: ids are creation times in ms, bumped by one when two land in the same ms.
    private val lastId = AtomicLong(0L)

    /**
     * Calls mkdirs on every access, so the folder exists before any copy writes into it.
     */
    private val imagesDir: File
        get() = File(context.filesDir, PARCEL_IMAGES_DIR).apply { mkdirs() }

    /**
     * Reads a single snapshot. Unlike observeAll, it keeps records whose image file is gone and
     * does not re-sort them.
     */
    override suspend fun loadAll(userEmail: String): List<ParcelScanRecord> =
        decode(parcelArchiveStore.data.first()[getArchiveKey(userEmail)])

    override fun observeAll(userEmail: String): Flow<List<ParcelScanRecord>> =
        ObserveAllMapFlow(parcelArchiveStore.data, this, userEmail)

    override suspend fun append(
        userEmail: String,
        sourceImagePath: String,
        dayLetter: String,
        dayIndex: Int,
        trackingNumber: String?,
        phoneNumber: String?,
        isSubmitted: Boolean,
        viewWidth: Int,
        viewHeight: Int
    ): ParcelScanRecord {
        // Example: previous 1700 with the clock at 1700 gives 1701, and a second call in that same
        // ms gives 1702. The counter starts at 0 for each instance, so only ids from this
        // singleton are kept apart.
        val id = lastId.updateAndGet { previous -> maxOf(System.currentTimeMillis(), previous + 1) }
        val target = File(imagesDir, "parcel_$id.jpg")
        // Runs on the IO dispatcher. A missing or unreadable source throws here, before anything
        // is written to the store.
        withContext(Dispatchers.IO) {
            // Crops only when both preview sizes are positive; otherwise the photo is copied
            // unchanged.
            if (viewWidth > 0 && viewHeight > 0) {
                copyCroppedToView(File(sourceImagePath), target, viewWidth, viewHeight)
            } else {
                File(sourceImagePath).copyTo(target, overwrite = true)
            }
        }
        val record = ParcelScanRecord(
            id = id,
            imagePath = target.absolutePath,
            dayLetter = dayLetter,
            dayIndex = dayIndex,
            scanDate = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(id)),
            trackingNumber = trackingNumber,
            phoneNumber = phoneNumber,
            isSubmitted = isSubmitted
        )
        parcelArchiveStore.edit { prefs ->
            val key = getArchiveKey(userEmail)
            // A stored record with the same id is replaced rather than duplicated.
            val list = decode(prefs[key]).filter { it.id != id } + record
            prefs[key] = json.encodeToString(recordsSerializer, list.sortedWith(UpsertSortedByIdComparator()))
        }
        Log.d(TAG, "Archived $dayLetter$dayIndex as ${target.name}")
        return record
    }

    override suspend fun addSupportingPhoto(userEmail: String, parcelId: Long, sourceImagePath: String) {
        // The name carries the parcel id and the current ms, so several photos of one parcel get
        // separate files.
        val target = File(imagesDir, "support_${parcelId}_${System.currentTimeMillis()}.jpg")
        withContext(Dispatchers.IO) { File(sourceImagePath).copyTo(target, overwrite = true) }
        // If no record has parcelId, the list is rewritten unchanged.
        updateRecords(userEmail) { record ->
            if (record.id == parcelId) {
                record.copy(supportingImagePaths = record.supportingImagePaths + target.absolutePath)
            } else {
                record
            }
        }
    }

    override suspend fun remove(userEmail: String, id: Long) {
        // Set inside the edit block and read after it, so only a record that was really in the
        // store leads to file deletions.
        var removed: ParcelScanRecord? = null
        parcelArchiveStore.edit { prefs ->
            val key = getArchiveKey(userEmail)
            val list = decode(prefs[key])
            removed = list.find { it.id == id }
            prefs[key] = json.encodeToString(
                recordsSerializer,
                list.filter { it.id != id }.sortedWith(RemoveSortedByIdComparator())
            )
        }
        // The files go only once the record is out of the store.
        removed?.let { record ->
            withContext(Dispatchers.IO) {
                (listOf(record.imagePath) + record.supportingImagePaths).forEach { File(it).delete() }
            }
        }
    }

    override suspend fun markSubmitted(userEmail: String, ids: Collection<Long>) {
        // Ids with no matching record are ignored.
        updateRecords(userEmail) { if (it.id in ids) it.copy(isSubmitted = true) else it }
    }

    override suspend fun markCloudSynced(userEmail: String, id: Long) {
        updateRecords(userEmail) { if (it.id == id) it.copy(isCloudSynced = true) else it }
    }

    override suspend fun updateServerPackageId(userEmail: String, id: Long, serverPackageId: Long) {
        updateRecords(userEmail) { if (it.id == id) it.copy(serverPackageId = serverPackageId) else it }
    }

    /**
     * Fails as a whole when a photo cannot be read, the HTTP call fails, the response envelope is
     * bad, or a non-empty batch has no successful item. Each failure is logged and returned as a
     * failed Result.
     */
    override suspend fun processOcrBatch(
        userEmail: String,
        accessToken: String?,
        records: List<ParcelScanRecord>,
        onProgress: (Long, OcrResult) -> Unit
    ): Result<Unit> = runCatching {
        // Every photo is read fully into memory and base64-encoded before the request; dayLetter
        // goes along as the note.
        val packages = withContext(Dispatchers.IO) {
            records.map { record ->
                OcrPackageItem(
                    id = record.id,
                    image = Base64.encodeToString(File(record.imagePath).readBytes(), Base64.NO_WRAP),
                    note = record.dayLetter
                )
            }
        }

        val response = httpClient.post(OCR_BATCH_URL) {
            // The Authorization header is sent only when the token is non-blank.
            if (!accessToken.isNullOrBlank()) header("Authorization", "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(OcrBatchRequest(packages = packages))
        }
        val responseText = response.bodyAsText()

        // A non-2xx status fails with the server's own message when the body carries one.
        if (response.status.value !in 200..299) {
            throw Exception(serverError(responseText) ?: "Erreur OCR (${response.status.value})")
        }

        val root = json.parseToJsonElement(responseText) as? JsonObject
            ?: throw Exception("Réponse OCR invalide")
        // Only an explicit false fails here; a missing or non-boolean success field lets the
        // results through.
        if ((root["success"] as? JsonPrimitive)?.booleanOrNull == false) {
            throw Exception(serverError(responseText) ?: "Erreur OCR")
        }
        // Items that do not decode are skipped rather than failing the whole batch.
        val results = (root["results"] as? JsonArray).orEmpty().mapNotNull { element ->
            runCatching { json.decodeFromJsonElement(OcrPackageResponseItem.serializer(), element) }.getOrNull()
        }

        var succeeded = 0
        var firstError: String? = null
        results.forEach { item ->
            val id = item.id ?: return@forEach
            val extracted = item.extracted
            // Example: with extracted null and success false, the item yields a default OcrResult
            // that carries only the success flag and the error.
            val ocrResult = (extracted ?: OcrResult()).copy(success = item.success, error = item.error)
            onProgress(id, ocrResult)

            // A null success counts as a failure.
            if (item.success == true) {
                succeeded++
                updateRecords(userEmail) { record ->
                    if (record.id == id) {
                        /**
                         * Each successful item makes its own store edit. Fields the OCR left null
                         * keep their stored values, so a read never clears data.
                         */
                        record.copy(
                            trackingNumber = extracted?.trackingNumber ?: record.trackingNumber,
                            phoneNumber = extracted?.customerPhone ?: record.phoneNumber,
                            receiverName = extracted?.receiverName ?: record.receiverName,
                            serverPackageId = extracted?.serverPackageId ?: record.serverPackageId
                        )
                    } else {
                        record
                    }
                }
            } else if (firstError == null) {
                // The check is on the stored value, so when the first failure has a null error, a
                // later item's error is kept: errors [null, "x"] leave "x".
                firstError = item.error
            }
        }

        // A batch in which no label was read fails, so its records stay pending.
        if (records.isNotEmpty() && succeeded == 0) {
            // Example: three records whose items all fail, or come back without ids, end here with
            // the first recorded error. An empty records list never reaches this throw.
            throw Exception(firstError ?: "Échec de la lecture OCR")
        }
    }.onFailure { error ->
        Log.e(TAG, "OCR batch failed: ${error.message}")
    }

    /**
     * Posts one package and checks only the status. The body is read only to build an error
     * message.
     */
    override suspend fun saveOcrRecord(
        accessToken: String?,
        customerName: String,
        customerPhone: String,
        trackingNumber: String,
        ocrText: String,
        note: String
    ): Result<Unit> = runCatching {
        val response = httpClient.post(SAVE_OCR_URL) {
            if (!accessToken.isNullOrBlank()) header("Authorization", "Bearer $accessToken")
            contentType(ContentType.Application.Json)
            setBody(
                SavePackageRequest(
                    SavePackageData(
                        customerName = customerName,
                        customerPhone = customerPhone,
                        trackingNumber = trackingNumber,
                        ocrText = ocrText,
                        note = note
                    )
                )
            )
        }

        if (response.status.value !in 200..299) {
            val responseText = response.bodyAsText()
            throw Exception(serverError(responseText) ?: "Erreur lors de l'enregistrement (${response.status.value})")
        }
    }.onFailure { error ->
        Log.e(TAG, "Save OCR failed: ${error.message}")
    }

    /**
     * Stored without clamping; readers get 0.1 until the first save.
     */
    override suspend fun saveCameraZoom(zoom: Float) {
        parcelArchiveStore.edit { prefs -> prefs[ZOOM_KEY] = zoom }
    }

    /**
     * Never actually emits null; the 0.1 default applies when no zoom is stored.
     */
    override fun observeCameraZoom(): Flow<Float?> =
        ObserveCameraZoomMapFlow(parcelArchiveStore.data, this)

    // A malformed archive reads as empty, as in observeAll.
    private fun decode(raw: String?): List<ParcelScanRecord> =
        if (raw.isNullOrBlank()) {
            emptyList()
        } else {
            runCatching { json.decodeFromString(recordsSerializer, raw) }.getOrDefault(emptyList())
        }

    /**
     * The transform maps every record, so it can change records but never add or drop one. The
     * result is stored sorted by ascending id, and an undecodable archive is written back as an
     * empty list.
     */
    private suspend fun updateRecords(userEmail: String, transform: (ParcelScanRecord) -> ParcelScanRecord) {
        parcelArchiveStore.edit { prefs ->
            val key = getArchiveKey(userEmail)
            val list = decode(prefs[key]).map(transform)
            prefs[key] = json.encodeToString(recordsSerializer, list.sortedWith(UpsertSortedByIdComparator()))
        }
    }

    /** The server's "error", "details" or "message" text, when the body is a JSON object. */
    private fun serverError(responseText: String): String? {
        // Unparsable text, or a body that is not a JSON object, yields null so callers fall back
        // to their own message.
        val root = runCatching { json.parseToJsonElement(responseText) as? JsonObject }.getOrNull() ?: return null
        // Fields are tried in this order, skipping null or blank values:
        // {"error":"","message":"m"} gives m.
        return listOf("error", "details", "message").firstNotNullOfOrNull { name ->
            (root[name] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
        }
    }

    /**
     * Keeps in [target] what a FILL_CENTER preview of [viewWidth] x [viewHeight] showed: the upright
     * photo centre-cropped to the preview's aspect ratio. A photo that cannot be decoded is copied as
     * is.
     */
    private fun copyCroppedToView(source: File, target: File, viewWidth: Int, viewHeight: Int) {
        // decodeFile returns null rather than throwing when the file is not a readable image.
        val decoded = BitmapFactory.decodeFile(source.absolutePath)
        if (decoded == null) {
            Log.w(TAG, "Cannot decode ${source.name}, copied as is")
            source.copyTo(target, overwrite = true)
            return
        }
        // Only the three plain rotations are honoured; mirrored orientations and unreadable EXIF
        // count as 0.
        val degrees = runCatching {
            when (ExifInterface(source.absolutePath).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90
                ExifInterface.ORIENTATION_ROTATE_180 -> 180
                ExifInterface.ORIENTATION_ROTATE_270 -> 270
                else -> 0
            }
        }.getOrDefault(0)
        val upright = if (degrees != 0) {
            // The rotated copy has upright pixels, so the JPEG written later needs no orientation
            // tag.
            Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, Matrix().apply { postRotate(degrees.toFloat()) }, true)
        } else {
            decoded
        }

        val viewRatio = viewWidth.toFloat() / viewHeight
        val cropWidth: Int
        val cropHeight: Int
        // Example: a 4000x3000 photo in a 1080x1920 view gives viewRatio 0.5625. The photo is
        // wider, so cropHeight is 3000 and cropWidth 3000*0.5625 = 1687.5, rounded to 1688. A
        // 3000x4000 photo in a 1080x1080 view takes the other branch and ends at 3000x3000.
        if (upright.width.toFloat() / upright.height > viewRatio) {
            cropHeight = upright.height
            // coerceIn keeps the size between 1 pixel and the photo's side, whatever the rounding
            // gives.
            cropWidth = (upright.height * viewRatio).roundToInt().coerceIn(1, upright.width)
        } else {
            cropWidth = upright.width
            cropHeight = (upright.width / viewRatio).roundToInt().coerceIn(1, upright.height)
        }

        // Nothing to cut away: the file is kept byte for byte.
        if (degrees == 0 && cropWidth == upright.width && cropHeight == upright.height) {
            source.copyTo(target, overwrite = true)
            return
        }
        // Integer division centres the window; with an odd leftover, the extra pixel is cut from
        // the right or bottom.
        val cropped = Bitmap.createBitmap(
            upright,
            (upright.width - cropWidth) / 2,
            (upright.height - cropHeight) / 2,
            cropWidth,
            cropHeight
        )
        // Re-encodes at JPEG quality 90; the written file carries none of the source's EXIF data.
        target.outputStream().use { out -> cropped.compress(Bitmap.CompressFormat.JPEG, 90, out) }
    }
}
