/*
 * Drives the parcel capture screen for one signed-in user at a time, held in `currentUserEmail` of
 * a single `CaptureUiState` flow. `loadTodayNote` must run first: it starts an observer that
 * combines archived records, today's note snapshot and the in-flight id sets from the state
 * itself, and turns them into pending and submitted lists and counts. Captures get the next day
 * index for the current note letter under a mutex, so parallel captures never share an index.
 * `submitAll` checks each pending image and sends it through OCR one at a time. Its progress and
 * errors go into `processingIds` and `errorMap`, which feed back into the observer.
 */
package com.elmerio.app.presentation.capture

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.elmerio.app.domain.model.ParcelScanRecord
import com.elmerio.app.domain.repository.DailyNoteRepository
import com.elmerio.app.domain.repository.PackageRepository
import com.elmerio.app.domain.repository.ParcelArchiveRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@HiltViewModel
class CaptureViewModel @Inject constructor(
    private val dailyNoteRepository: DailyNoteRepository,
    internal val parcelArchiveRepository: ParcelArchiveRepository,
    internal val packageRepository: PackageRepository,
) : ViewModel() {
    /**
     * One computed emission of the observer. `onEach` destructures it by position, so reordering
     * these fields would silently swap values in the UI state.
     */
    private data class CaptureResult(
        val note: String,
        val pending: List<CaptureImageItem>,
        val submitted: List<CaptureImageItem>,
        val allSorted: List<CaptureImageItem>,
        val count: Int,
        val subCount: Int,
    )

    /**
     * Every write uses `update`, an atomic compare-and-set. This keeps changes made at the same
     * time from coroutines on IO, Default and Main from overwriting each other.
     */
    internal val _uiState = MutableStateFlow(CaptureUiState())
    val uiState: StateFlow<CaptureUiState> = _uiState.asStateFlow()

    /**
     * Collection job of the current user's observer; it is cancelled and replaced when the email
     * changes.
     */
    private var observationJob: Job? = null
    /**
     * With a buffered channel, `trySend` never suspends. When the buffer is full, `trySend` fails
     * and the request is dropped. Because `receiveAsFlow` fans out, each request reaches one
     * collector only.
     */
    private val captureRequests = Channel<Unit>(Channel.BUFFERED)
    /**
     * Serialises append, supporting-photo and remove calls. Without it, two captures could read
     * the same maximum index and both store the same next one.
     */
    private val captureMutex = Mutex()
    val captureRequestsFlow = captureRequests.receiveAsFlow()

    /**
     * A null saved zoom keeps the zoom already in state.
     */
    init {
        parcelArchiveRepository.observeCameraZoom()
            .onEach { zoom -> _uiState.update { it.copy(cameraZoom = zoom ?: it.cameraZoom) } }
            .launchIn(viewModelScope)
    }

    fun setCameraPaused(paused: Boolean) {
        _uiState.update { it.copy(isCameraPaused = paused) }
    }

    fun updateCameraZoom(zoom: Float) {
        viewModelScope.launch { parcelArchiveRepository.saveCameraZoom(zoom) }
    }

    /**
     * A null email does nothing. The same email keeps the running observer and only triggers a
     * network reload when a token is present.
     */
    fun loadTodayNote(accessToken: String?, userEmail: String?) {
        if (userEmail == null) return
        if (userEmail != _uiState.value.currentUserEmail) {
            observationJob?.cancel()
            _uiState.update { it.copy(isTodayNoteLoading = true, currentUserEmail = userEmail) }
            startObserving(userEmail)
        }
        // Without a token only local data is observed. isTodayNoteLoading is then cleared by the
        // observer's first emission.
        if (!accessToken.isNullOrBlank()) {
            viewModelScope.launch {
                dailyNoteRepository.loadTodayNote(accessToken, userEmail, true)
                _uiState.update { it.copy(isTodayNoteLoading = false) }
            }
        }
    }

    /**
     * Does nothing until `loadTodayNote` has set an email. Without a token, the loading flag is
     * left untouched.
     */
    fun refreshTodayNote(accessToken: String?) {
        val email = _uiState.value.currentUserEmail ?: return
        if (!accessToken.isNullOrBlank()) {
            viewModelScope.launch {
                _uiState.update { it.copy(isTodayNoteLoading = true) }
                dailyNoteRepository.loadTodayNote(accessToken, email, true)
                _uiState.update { it.copy(isTodayNoteLoading = false) }
            }
        }
    }

    /**
     * Formats in the device's default time zone, with `Locale.US` to keep ASCII digits. The format
     * must match `scanDate` of stored records for the today filters to work.
     */
    private fun getTodayDateString(): String {
        return SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
    }

    /**
     * The three state-derived flows use `distinctUntilChanged`. Because of that, the observer's
     * own write of lists and counts to `_uiState` does not re-trigger the combine in an endless
     * loop.
     */
    private fun startObserving(userEmail: String) {
        observationJob = combine(
            parcelArchiveRepository.observeAll(userEmail),
            dailyNoteRepository.observeTodayNote(userEmail),
            _uiState.map { it.processingIds }.distinctUntilChanged(),
            _uiState.map { it.cloudSyncingIds }.distinctUntilChanged(),
            _uiState.map { it.errorMap }.distinctUntilChanged(),
        ) { allRecords, snapshot, processingIds, cloudUploadingIds, errorMap ->
            val note = snapshot.note.trim().uppercase(Locale.ROOT)
            val todayPackagesCount = snapshot.todayPackagesCount
            val todayStr = getTodayDateString()
            
            // Pending covers every unsubmitted record, of any date and any letter, not only
            // today's.
            val allUnsubmitted = allRecords.filter { !it.isSubmitted }.sortedWith(ParcelScanRecordIdComparator())
            val pending = allUnsubmitted.map { it.toUiItem(it.id in processingIds, it.id in cloudUploadingIds, errorMap[it.id]) }
            
            // Submitted keeps only records scanned today under the current note letter, compared
            // without regard to case.
            val submitted = allRecords
                .filter { it.isSubmitted && it.scanDate == todayStr && it.dayLetter.equals(note, ignoreCase = true) }
                .sortedWith(ParcelScanRecordIdComparator())
                .map { it.toUiItem(it.id in processingIds, it.id in cloudUploadingIds, errorMap[it.id]) }

            val maxServerIdx = allRecords.filter { it.isSubmitted && it.scanDate == todayStr && it.dayLetter.equals(note, ignoreCase = true) }.maxOfOrNull { it.dayIndex } ?: 0
            // Unsubmitted records count toward the index regardless of scan date.
            val maxUnsubmittedIdx = allRecords.filter { !it.isSubmitted && it.dayLetter.equals(note, ignoreCase = true) }.maxOfOrNull { it.dayIndex } ?: 0
            
            // sortedBy is stable and false sorts before true. Pending items come first, and each
            // group keeps its id order.
            val allImages = (pending + submitted).sortedBy { it.isSubmitted }

            // Example: server count 5, highest submitted index 7, highest pending index 9 gives 9,
            // so the next capture is numbered 10.
            val effectiveCount = maxOf(todayPackagesCount, maxServerIdx, maxUnsubmittedIdx)
            // Never shows fewer than the server's count, even when fewer submitted records exist
            // locally.
            val subCount = maxOf(submitted.size, todayPackagesCount)
            
            CaptureResult(note, pending, submitted, allImages, effectiveCount, subCount)
        }.flowOn(Dispatchers.Default).onEach { (newNote, pending, submitted, allImages, effectiveCount, subCount) ->
            _uiState.update {
                // Every emission also clears `isTodayNoteLoading`. This is how the flag ends when
                // no token was available.
                it.copy(
                    todayNote = newNote,
                    pendingImages = pending,
                    submittedImages = submitted,
                    allImagesSorted = allImages,
                    todayPackagesCount = effectiveCount,
                    robustSubmittedCount = subCount,
                    isTodayNoteLoading = false,
                )
            }
        }.launchIn(viewModelScope)
    }

    /**
     * Does nothing until a user is set. Work runs on IO inside the capture mutex.
     */
    fun addCapturedImage(imagePath: String, viewWidth: Int = 0, viewHeight: Int = 0) {
        val userEmail = _uiState.value.currentUserEmail ?: return
        viewModelScope.launch(Dispatchers.IO) {
            captureMutex.withLock {
                // State is read inside the lock, so the note and count are those current when this
                // capture's turn comes.
                val currentState = _uiState.value
                val currentNote = currentState.todayNote.trim().uppercase(Locale.ROOT)
                val todayStr = getTodayDateString()

                // Le nouvel index suit le plus grand déjà utilisé pour la note courante
                val allRecords = parcelArchiveRepository.loadAll(userEmail)
                val maxServerIdx = allRecords
                    .filter { it.isSubmitted && it.scanDate == todayStr && it.dayLetter.equals(currentNote, ignoreCase = true) }
                    .maxOfOrNull { it.dayIndex } ?: 0
                val maxUnsubmittedIdx = allRecords
                    .filter { !it.isSubmitted && it.dayLetter.equals(currentNote, ignoreCase = true) }
                    .maxOfOrNull { it.dayIndex } ?: 0
                
                // The fresh `loadAll` catches records appended by a previous capture whose
                // observer emission has not yet reached `todayPackagesCount`.
                val maxIdx = maxOf(currentState.todayPackagesCount, maxServerIdx, maxUnsubmittedIdx)
                val nextIdx = maxIdx + 1
                
                Log.d("CaptureViewModel", "SCAN : Note=$currentNote, Précédent=$maxIdx, Nouveau=$nextIdx")

                // The appended record reaches the lists only through the observer's `observeAll`
                // emission.
                parcelArchiveRepository.append(
                    userEmail = userEmail,
                    sourceImagePath = imagePath,
                    dayLetter = currentNote,
                    dayIndex = nextIdx,
                    viewWidth = viewWidth,
                    viewHeight = viewHeight
                )
            }
        }
    }

    /**
     * Only enqueues a signal, without suspending, so it can be called directly from UI code.
     */
    fun requestCapture() {
        captureRequests.trySend(Unit)
    }

    /**
     * With no user, the photo cannot be attached, so its file is deleted straight away.
     */
    fun addSupportingPhoto(parcelId: Long, imagePath: String) {
        val userEmail = _uiState.value.currentUserEmail ?: run {
            File(imagePath).delete()
            return
        }
        viewModelScope.launch(Dispatchers.IO) {
            captureMutex.withLock {
                parcelArchiveRepository.addSupportingPhoto(userEmail, parcelId, imagePath)
            }
        }
    }

    /**
     * Takes the capture mutex so a removal cannot interleave with an index computation.
     */
    fun removePendingImage(id: Long) {
        val userEmail = _uiState.value.currentUserEmail ?: return
        viewModelScope.launch(Dispatchers.IO) {
            captureMutex.withLock {
                parcelArchiveRepository.remove(userEmail, id)
            }
        }
    }

    /**
     * Needs both a user and a non-blank token. It restores server ids for submitted records that
     * have a tracking number but no `serverPackageId`.
     */
    fun syncMissingServerIds(accessToken: String?) {
        val userEmail = _uiState.value.currentUserEmail ?: return
        if (accessToken.isNullOrBlank()) return

        viewModelScope.launch(Dispatchers.IO) {
            // `first()` takes a single snapshot of the records instead of collecting the flow.
            val allRecords = parcelArchiveRepository.observeAll(userEmail).first()
            val missingIds = allRecords.filter { it.isSubmitted && it.serverPackageId == null && it.trackingNumber != null }
            
            if (missingIds.isEmpty()) return@launch
            
            Log.d("PACKAGE_UPLOAD", "Syncing ${missingIds.size} missing server IDs...")
            
            // A failed fetch ends the sync silently. Records stay without ids until the next call.
            val serverPackages = packageRepository.getOldPackages(accessToken).getOrNull() ?: return@launch
            
            missingIds.forEach { local ->
                val match = serverPackages.find { it.trackingNumber.trim().equals(local.trackingNumber?.trim(), ignoreCase = true) }
                if (match != null) {
                    Log.d("PACKAGE_UPLOAD", "Recovered ID ${match.id} for tracking ${local.trackingNumber}")
                    parcelArchiveRepository.updateServerPackageId(userEmail, local.id, match.id)
                }
            }
        }
    }

    /**
     * Runs on IO and passes this ViewModel to the helper of the same name, which uses its internal
     * members.
     */
    fun uploadSupportingPhotoToCloud(item: CaptureImageItem) {
        val userEmail = _uiState.value.currentUserEmail ?: return
        viewModelScope.launch(Dispatchers.IO) {
            uploadSupportingPhotoToCloud(this@CaptureViewModel, item, userEmail)
        }
    }

    /**
     * The filter reads the snapshot before `errorMap` is cleared below. Items that carried an
     * error at this moment are left out of this run.
     */
    fun submitAll(accessToken: String?) {
        val userEmail = _uiState.value.currentUserEmail ?: return
        val uiItems = _uiState.value.pendingImages
            .filter { !it.isSubmitted && !it.hasError }

        // Both early returns happen before `isSubmitting` is set, so the flag is never raised for
        // nothing.
        if (uiItems.isEmpty()) return
        if (accessToken.isNullOrBlank()) return

        _uiState.update { it.copy(isSubmitting = true, errorMap = emptyMap()) }

        // Items are processed one after another. An item whose record has disappeared since the
        // snapshot is skipped.
        viewModelScope.launch(Dispatchers.Default) {
            val allRecords = parcelArchiveRepository.loadAll(userEmail)

            uiItems.forEach { item ->
                val record = allRecords.find { it.id == item.id } ?: return@forEach
                
                // Adding the id makes the observer show that item as processing.
                _uiState.update { it.copy(processingIds = it.processingIds + item.id) }
                
                // A rejected image records its message, leaves the processing set and never
                // reaches OCR.
                val validation = validateParcelLabelImage(record.imagePath)
                if (validation is ParcelLabelValidation.Rejected) {
                    _uiState.update { state ->
                        state.copy(errorMap = state.errorMap + (item.id to validation.message))
                    }
                    _uiState.update { it.copy(processingIds = it.processingIds - item.id) }
                    return@forEach
                }

                // Each call sends a one-record batch, so one failure affects only that item. The
                // callback only logs failed OCR results.
                val result = parcelArchiveRepository.processOcrBatch(
                    userEmail = userEmail,
                    accessToken = accessToken,
                    records = listOf(record)
                ) { id, ocrData ->
                    if (ocrData.success != true) {
                        Log.d("CaptureViewModel", "OCR failed for $id: ${ocrData.error}")
                    }
                }
                
                // Only a successful batch marks the item submitted. A failure stores the error
                // message, or a fixed network-error text when the message is null.
                result.onSuccess {
                    parcelArchiveRepository.markSubmitted(userEmail, listOf(item.id))
                }.onFailure { error ->
                    val msg = error.message ?: "Erreur réseau"
                    _uiState.update { state -> state.copy(errorMap = state.errorMap + (item.id to msg)) }
                }
                
                // The id leaves the processing set whether the batch succeeded or failed.
                _uiState.update { it.copy(processingIds = it.processingIds - item.id) }
            }
            
            _uiState.update { it.copy(isSubmitting = false) }
        }
    }

    /**
     * capturedOrder reuses the local id. An item that is uploading counts as both cloud-synced and
     * processing in the UI.
     */
    private fun ParcelScanRecord.toUiItem(isProcessing: Boolean, isCloudUploading: Boolean = false, errorMsg: String?) = CaptureImageItem(
        id = id,
        capturedOrder = id,
        dayCode = "$dayLetter$dayIndex",
        imagePath = imagePath,
        scanDate = scanDate,
        trackingNumber = trackingNumber,
        phoneNumber = phoneNumber,
        receiverName = receiverName,
        isSubmitted = isSubmitted,
        serverPackageId = serverPackageId,
        isCloudSynced = isCloudSynced || isCloudUploading,
        supportingPhotoCount = supportingImagePaths.size,
        supportingPhotoPath = supportingImagePaths.firstOrNull(),
        isProcessing = isProcessing || isCloudUploading,
        errorMessage = errorMsg
    )

    /**
     * Result of the pre-OCR check. `Rejected` carries the message shown for that item.
     */
    private sealed interface ParcelLabelValidation {
        data object Accepted : ParcelLabelValidation
        data class Rejected(val message: String) : ParcelLabelValidation
    }

    /**
     * Only checks that the file exists; any existing file is accepted.
     */
    private fun validateParcelLabelImage(imagePath: String): ParcelLabelValidation {
        val file = File(imagePath)
        if (!file.exists()) return ParcelLabelValidation.Rejected("Image introuvable. Reprenez la photo.")
        
        return ParcelLabelValidation.Accepted
    }
}
