/*
 * Reacts to each Unit emission from a camera trigger flow. Every emission bumps
 * cameraActivityToken. It then either unpauses the camera through the view model or, given
 * permission and an ImageCapture, takes a photo and records its path with the preview's size.
 */
package com.elmerio.app.presentation.capture

import android.content.Context
import androidx.camera.core.ImageCapture
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.flow.FlowCollector

// Resumes a paused camera, otherwise takes a picture when the camera is ready.
internal class CaptureScreenCameraCollector(
    private val viewModel: CaptureViewModel,
    private val context: Context,
    private val cameraActivityToken: MutableIntState,
    private val uiState: State<CaptureUiState>,
    private val latestImageCapture: State<ImageCapture?>,
    private val latestHasCameraPermission: State<Boolean>,
    private val cameraViewSize: MutableState<IntSize>
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        // Incremented on every emission, even when it only resumes or takes no picture.
        cameraActivityToken.intValue += 1
        if (uiState.value.isCameraPaused) {
            viewModel.setCameraPaused(false)
        } else {
            // Read once into a local so the null check and the capture use the same instance.
            val imageCapture = latestImageCapture.value
            if (latestHasCameraPermission.value && imageCapture != null) {
                // cameraViewSize is read only when the path callback runs, so the stored width and
                // height are the ones current at that moment.
                takePicture(
                    context,
                    imageCapture,
                    { path: String ->
                        viewModel.addCapturedImage(
                            path,
                            cameraViewSize.value.width,
                            cameraViewSize.value.height
                        )
                    },
                    { _: String -> }
                )
            }
        }
    }
}
