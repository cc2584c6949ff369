/*
 * Runs the capture tab: a live back-camera preview with a zoom slider and the day's letter on top,
 * and the capture history below it with filters, the send button and a full-size photo viewer. The
 * camera is bound only while the tab is visible, permission is granted and the view model does not
 * report a pause. Sixty seconds without a bump of the activity token, which zoom drags and
 * supporting-photo captures make, pauses it. Capture requests arrive through the view model's
 * flow: with a supporting-photo target set and the camera ready, the picture goes to that parcel,
 * and otherwise the request goes to the camera collector. Zoom, pause, images and submission live
 * in the view model, while the screen keeps only view-local state such as the filter, the viewer
 * path and the camera handles.
 */
package com.elmerio.app.presentation.capture

import android.Manifest
import android.content.pm.PackageManager
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraControl
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.AsyncImage
import compose.icons.FeatherIcons
import compose.icons.feathericons.RefreshCw
import compose.icons.feathericons.ZoomIn
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay

/**
 * Log tag for the camera failures logged below.
 */
private const val TAG = "CaptureScreen"

/** Without a capture or a zoom change for this long, the camera is paused to save the battery. */
private const val CAMERA_IDLE_TIMEOUT_MS = 60_000L

/**
 * isVisibleToUser gates both the permission request and the camera binding, so a tab that stays
 * composed but hidden holds no camera. accessToken is passed to the view model's refresh, submit
 * and id-sync calls, and userId only restarts the id-sync effect.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CaptureScreen(
    isVisibleToUser: Boolean,
    accessToken: String?,
    userId: String?,
    viewModel: CaptureViewModel
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // The State object is kept as well as the delegated value, so the long-running coroutines
    // below read the current state through uiStateHolder.value instead of a snapshot taken when
    // they started.
    val uiStateHolder = viewModel.uiState.collectAsStateWithLifecycle()
    val uiState by uiStateHolder

    // --- Permission caméra ---
    var hasCameraPermission by remember {
        // Checked once when the screen is first composed; after that, only the launcher result
        // below changes it.
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        )
    }
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        hasCameraPermission = granted
    }
    // Runs again on each change of visibility, so becoming visible without permission opens the
    // system request. A denial leaves the flag false, and the prompt in the preview box offers
    // another try.
    LaunchedEffect(isVisibleToUser) {
        if (isVisibleToUser && !hasCameraPermission) permissionLauncher.launch(Manifest.permission.CAMERA)
    }

    // --- Caméra ---
    // The PreviewView lives as long as the screen; the AndroidView below always shows this one.
    val previewView = remember {
        // FILL_CENTER fills the rounded box and crops the overflow instead of leaving bars.
        PreviewView(context).apply { scaleType = PreviewView.ScaleType.FILL_CENTER }
    }
    // The capture use case, set once binding succeeds; the capture code below treats null as
    // camera not ready.
    val imageCaptureState = remember { mutableStateOf<ImageCapture?>(null) }
    // Used to apply the zoom; null until a binding succeeds.
    val cameraControl = remember { mutableStateOf<CameraControl?>(null) }
    // Pixel size of the preview on screen, handed to the camera collector.
    val cameraViewSize = remember { mutableStateOf(IntSize.Zero) }
    // A counter bumped on camera activity; each change restarts the idle-pause timer below.
    val cameraActivityToken = remember { mutableIntStateOf(0) }
    // These updated-state wrappers let the long-lived collector and the camera callbacks read
    // current values without being restarted.
    val latestHasCameraPermission = rememberUpdatedState(hasCameraPermission)
    val latestOnImageCaptureReady = rememberUpdatedState<(ImageCapture?) -> Unit> { imageCapture ->
        imageCaptureState.value = imageCapture
    }

    // For example, visible and permitted but paused gives false, so the effect below unbinds and
    // does not bind again until the pause is lifted.
    val shouldBindCamera = isVisibleToUser && hasCameraPermission && !uiState.isCameraPaused
    // Runs again whenever the lifecycle owner or the bind decision changes; the previous run's
    // cleanup executes first.
    DisposableEffect(lifecycleOwner, shouldBindCamera) {
        // These holders are shared with this run's cleanup, and the listener checks disposed, so a
        // provider that arrives after the run ended binds nothing.
        val disposed = Ref.BooleanRef()
        val providerRef = Ref.ObjectRef<ProcessCameraProvider?>()
        if (shouldBindCamera) {
            // Without a camera (an emulator without one, tests) the provider or the binding fails:
            // the failure is logged and the screen goes on without a preview.
            try {
                // getInstance returns a future, and the binding happens in a listener on the main
                // executor once the provider is ready.
                val providerFuture = ProcessCameraProvider.getInstance(context)
                providerFuture.addListener({
                    // The effect may have been disposed while the provider was loading; in that
                    // case nothing is bound.
                    if (disposed.element) return@addListener
                    try {
                        val provider = providerFuture.get()
                        providerRef.element = provider
                        val preview = Preview.Builder().build()
                        preview.setSurfaceProvider(previewView.surfaceProvider)
                        val imageCapture = ImageCapture.Builder()
                            .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                            .build()
                        // The provider is process-wide, so unbinding everything first removes use
                        // cases left from an earlier binding before the new pair is attached.
                        provider.unbindAll()
                        // Binding to the lifecycle owner also lets CameraX stop the camera when
                        // that lifecycle stops, on top of this effect's own control.
                        val camera = provider.bindToLifecycle(
                            lifecycleOwner,
                            CameraSelector.DEFAULT_BACK_CAMERA,
                            preview,
                            imageCapture
                        )
                        // The control and the capture use case are published only after
                        // bindToLifecycle returns, so a failed bind never exposes half-built use
                        // cases.
                        cameraControl.value = camera.cameraControl
                        latestOnImageCaptureReady.value(imageCapture)
                    } catch (e: Exception) {
                        Log.e(TAG, "Liaison de la caméra impossible", e)
                    }
                }, ContextCompat.getMainExecutor(context))
            } catch (e: Exception) {
                Log.e(TAG, "Caméra indisponible", e)
            }
        }
        // The last expression must be the effect's result. It is built from the same flag,
        // provider holder, capture callback and control holder, so the teardown can reach what
        // this run set up.
        CameraPreviewDisposableEffect(disposed, providerRef, latestOnImageCaptureReady, cameraControl)
    }

    // --- Zoom ---
    // The slider starts from the stored zoom and follows it, except while the user drags it.
    var zoom by remember { mutableFloatStateOf(uiState.cameraZoom) }
    var isDraggingZoom by remember { mutableStateOf(false) }
    // When the stored zoom changes, the slider follows unless a drag is in progress, so the thumb
    // does not jump under the finger.
    LaunchedEffect(uiState.cameraZoom) {
        if (!isDraggingZoom) zoom = uiState.cameraZoom
    }
    // Applies the zoom when it changes and again when a new camera control arrives, so a camera
    // bound again gets the current zoom; setLinearZoom takes 0 to 1, the slider's range.
    LaunchedEffect(cameraControl.value, zoom) {
        cameraControl.value?.setLinearZoom(zoom)
    }

    // --- Mise en pause après inactivité ---
    LaunchedEffect(cameraActivityToken.intValue, shouldBindCamera) {
        // Each token bump or change of the bind decision cancels the pending delay and starts a
        // new one. For example, a zoom change at 50 s moves the pause to 60 s after that change,
        // and nothing is scheduled while the camera is unbound.
        if (shouldBindCamera) {
            delay(CAMERA_IDLE_TIMEOUT_MS)
            // Pausing makes shouldBindCamera false, which unbinds the camera through the effect
            // above.
            viewModel.setCameraPaused(true)
        }
    }

    // --- Demandes de capture ---
    // A supporting-photo target sends the next picture to that parcel instead of a new capture.
    var supportingPhotoTarget by remember { mutableStateOf<CaptureImageItem?>(null) }
    // The collector below is launched once per view model, so it reads the target through this
    // wrapper to see the current value rather than the one from launch time.
    val latestSupportingPhotoTarget = rememberUpdatedState(supportingPhotoTarget)
    // Keyed on the view model, so the collection lasts as long as the screen and restarts only if
    // the view model changes.
    LaunchedEffect(viewModel) {
        // The collector gets state holders rather than values, so it reads live state on each
        // request.
        val cameraCollector = CaptureScreenCameraCollector(
            viewModel,
            context,
            cameraActivityToken,
            uiStateHolder,
            imageCaptureState,
            latestHasCameraPermission,
            cameraViewSize
        )
        viewModel.captureRequestsFlow.collect { request ->
            val target = latestSupportingPhotoTarget.value
            val imageCapture = imageCaptureState.value
            // A supporting photo needs all four conditions: a target, a camera that is not paused,
            // permission, and a bound capture use case. Otherwise the request takes the normal
            // path and the target stays set.
            if (target != null && !uiStateHolder.value.isCameraPaused && latestHasCameraPermission.value && imageCapture != null) {
                // Counts as camera activity, which resets the idle timer.
                cameraActivityToken.intValue += 1
                // The target is cleared before the picture is taken, so one request gives at most
                // one supporting photo.
                supportingPhotoTarget = null
                // The saved path is attached to the target parcel by its id; a failure is ignored
                // here.
                takePicture(
                    context,
                    imageCapture,
                    { path -> viewModel.addSupportingPhoto(target.id, path) },
                    { _ -> }
                )
            } else {
                // Normal captures go to the collector, and so do supporting-photo requests that
                // cannot run yet.
                cameraCollector.emit(request)
            }
        }
    }

    // Parcels submitted without a server id get it back with the session's token, once the
    // account is known and after each submission.
    LaunchedEffect(accessToken, userId, uiState.currentUserEmail, uiState.isSubmitting) {
        // Skipped while a submission runs; when isSubmitting turns false the effect restarts and
        // the sync runs, which covers the parcels just sent.
        if (!uiState.isSubmitting) viewModel.syncMissingServerIds(accessToken)
    }

    // --- Historique ---
    var sheetMode by rememberSaveable { mutableStateOf(CaptureSheetMode.Pending) }
    // Path of the image shown full size; null hides the viewer.
    var viewerPath by remember { mutableStateOf<String?>(null) }
    // The filter chips choose which of the view model's three lists is shown.
    val items = when (sheetMode) {
        CaptureSheetMode.Pending -> uiState.pendingImages
        CaptureSheetMode.Submitted -> uiState.submittedImages
        CaptureSheetMode.All -> uiState.allImagesSorted
    }
    // Bundles the current list, the submission flag, the filter mode and the row callbacks for the
    // lazy rows below. onAddPhoto only sets the target, and the next capture request then takes
    // the supporting photo.
    val itemContent = CaptureImagesItemContent(
        items = items,
        isSubmitting = uiState.isSubmitting,
        onDeletePending = { id -> viewModel.removePendingImage(id) },
        mode = sheetMode,
        onAddPhoto = { item -> supportingPhotoTarget = item },
        onViewPhoto = { item -> viewerPath = item.supportingPhotoPath },
        onCloudUpload = { item -> viewModel.uploadSupportingPhotoToCloud(item) },
        onItemClick = { list, index -> viewerPath = list[index].imagePath },
        itemList = items
    )

    // The camera box takes 40 % of the height and the history takes the other 60 %.
    Column(modifier = Modifier.fillMaxSize()) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(0.4f)
                .padding(start = 16.dp, end = 16.dp, top = 12.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(Color.Black)
        ) {
            // The factory returns the remembered PreviewView, so recompositions and new bindings
            // reuse the same view and its surface.
            AndroidView(
                factory = { previewView },
                modifier = Modifier
                    .fillMaxSize()
                    .onSizeChanged { cameraViewSize.value = it }
            )

            // Without permission, a prompt and a retry button cover the preview; the pause overlay
            // can appear only once permission is granted.
            if (!hasCameraPermission) {
                Column(
                    modifier = Modifier.align(Alignment.Center).padding(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = "Autorisez la caméra pour scanner les colis",
                        color = Color.White,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    // Opens the system permission request again.
                    TextButton(onClick = { permissionLauncher.launch(Manifest.permission.CAMERA) }) {
                        Text("Autoriser la caméra")
                    }
                }
            } else if (uiState.isCameraPaused) {
                // Dims the preview while the camera is paused.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black.copy(alpha = 0.7f)),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "Caméra en pause",
                        color = Color.White,
                        style = MaterialTheme.typography.titleSmall
                    )
                }
            }

            // Today's letter and count, with the refresh of the letter.
            Surface(
                modifier = Modifier.align(Alignment.TopStart).padding(8.dp),
                shape = RoundedCornerShape(12.dp),
                color = Color.Black.copy(alpha = 0.55f)
            ) {
                Row(
                    modifier = Modifier.padding(start = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // The letter and the count come from the view model's state.
                    Text(
                        text = uiState.todayNote,
                        color = Color.White,
                        style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.ExtraBold)
                    )
                    Text(
                        text = "${uiState.todayPackagesCount} colis aujourd'hui",
                        color = Color.White,
                        style = MaterialTheme.typography.labelMedium
                    )
                    // While the letter loads, a spinner in a 48 dp box, the default touch size of
                    // an icon button, takes the refresh button's place. This keeps the row width
                    // steady and stops a second refresh.
                    if (uiState.isTodayNoteLoading) {
                        Box(modifier = Modifier.size(48.dp), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(18.dp),
                                strokeWidth = 2.dp,
                                color = Color.White
                            )
                        }
                    } else {
                        // The refresh uses the session's token.
                        IconButton(onClick = { viewModel.refreshTodayNote(accessToken) }) {
                            Icon(
                                imageVector = FeatherIcons.RefreshCw,
                                contentDescription = "Actualiser la lettre du jour",
                                modifier = Modifier.size(18.dp),
                                tint = Color.White
                            )
                        }
                    }
                }
            }

            // Zoom
            Row(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Icon(
                    imageVector = FeatherIcons.ZoomIn,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = Color.White
                )
                // Each drag step sets the drag flag, updates the local value, counts as camera
                // activity and stores the zoom in the view model. The stored value comes back
                // through uiState.cameraZoom but is ignored until onValueChangeFinished clears the
                // flag.
                Slider(
                    value = zoom,
                    onValueChange = { value ->
                        isDraggingZoom = true
                        zoom = value
                        cameraActivityToken.intValue += 1
                        viewModel.updateCameraZoom(value)
                    },
                    onValueChangeFinished = { isDraggingZoom = false },
                    valueRange = 0f..1f,
                    modifier = Modifier.weight(1f)
                )
            }
        }

        // The bottom padding keeps the last rows clear of the capture button and the dock.
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .weight(0.6f),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 160.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The header is a single item with a fixed key, so it keeps its place and state as the
            // list under it changes.
            item(key = "capture_header") {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Row(
                        modifier = Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        FilterChip(
                            selected = sheetMode == CaptureSheetMode.Pending,
                            onClick = { sheetMode = CaptureSheetMode.Pending },
                            label = { Text("En attente (${uiState.pendingImages.size})") }
                        )
                        // The sent count comes from robustSubmittedCount, not from the size of
                        // submittedImages.
                        FilterChip(
                            selected = sheetMode == CaptureSheetMode.Submitted,
                            onClick = { sheetMode = CaptureSheetMode.Submitted },
                            label = { Text("Envoyés (${uiState.robustSubmittedCount})") }
                        )
                        FilterChip(
                            selected = sheetMode == CaptureSheetMode.All,
                            onClick = { sheetMode = CaptureSheetMode.All },
                            label = { Text("Tous") }
                        )
                    }

                    // Sending needs no submission in progress and at least one pending capture;
                    // with zero pending, the button stays disabled.
                    Button(
                        onClick = { viewModel.submitAll(accessToken) },
                        enabled = !uiState.isSubmitting && uiState.pendingImages.isNotEmpty(),
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        if (uiState.isSubmitting) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(18.dp),
                                strokeWidth = 2.dp,
                                color = MaterialTheme.colorScheme.onPrimary
                            )
                            Text("Envoi en cours…", modifier = Modifier.padding(start = 8.dp))
                        } else {
                            Text("Envoyer les captures (${uiState.pendingImages.size})")
                        }
                    }

                    // While a supporting-photo target is set, a banner names its day code, and
                    // Annuler clears the target so the next capture is a normal one.
                    supportingPhotoTarget?.let { target ->
                        Surface(
                            shape = RoundedCornerShape(12.dp),
                            color = MaterialTheme.colorScheme.primaryContainer
                        ) {
                            Row(
                                modifier = Modifier.padding(start = 12.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(
                                    text = "Photo supplémentaire pour ${target.dayCode} : appuyez sur Capturer",
                                    style = MaterialTheme.typography.bodySmall,
                                    modifier = Modifier.weight(1f)
                                )
                                TextButton(onClick = { supportingPhotoTarget = null }) {
                                    Text("Annuler")
                                }
                            }
                        }
                    }
                }
            }

            // The empty text follows the chosen filter, so it appears whenever the list for that
            // filter is empty.
            if (items.isEmpty()) {
                item(key = "capture_empty") {
                    Text(
                        text = "Aucune capture",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(vertical = 16.dp)
                    )
                }
            }

            // Keys come from each item's id, so rows keep their identity when items are added or
            // removed.
            items(
                count = items.size,
                key = CaptureImagesItemKey({ _, item -> item.id }, items),
                contentType = CaptureImagesContentType(items)
            ) { index ->
                with(itemContent) { invoke(index) }
            }
        }
    }

    // Full-size view of a label photo or of a supporting photo.
    viewerPath?.let { path ->
        Dialog(onDismissRequest = { viewerPath = null }) {
            // The viewer closes on a tap outside or on Fermer, both of which clear viewerPath; the
            // image fits the width and is capped at 520 dp of height.
            Surface(shape = RoundedCornerShape(16.dp)) {
                Column(horizontalAlignment = Alignment.End) {
                    AsyncImage(
                        model = File(path),
                        contentDescription = "Photo du colis",
                        contentScale = ContentScale.Fit,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = 520.dp)
                    )
                    TextButton(onClick = { viewerPath = null }) {
                        Text("Fermer")
                    }
                }
            }
        }
    }
}
