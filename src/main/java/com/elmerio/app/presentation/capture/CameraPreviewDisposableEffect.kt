/*
 * Tears down the camera preview when its Compose effect leaves composition. It flags the shared
 * disposed ref, tells the image-capture listener there is no capture, clears the camera control
 * and unbinds every use case.
 */
package com.elmerio.app.presentation.capture

import androidx.camera.core.CameraControl
import androidx.camera.core.ImageCapture
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlin.jvm.internal.Ref

internal class CameraPreviewDisposableEffect(
    private val disposed: Ref.BooleanRef,
    private val cameraProvider: Ref.ObjectRef<ProcessCameraProvider?>,
    private val latestOnImageCaptureReady: State<(ImageCapture?) -> Unit>,
    private val cameraControl: MutableState<CameraControl?>
) : DisposableEffectResult {
    override fun dispose() {
        // Set first so other holders of this shared ref can see that the effect has ended.
        disposed.element = true
        latestOnImageCaptureReady.value(null)
        cameraControl.value = null
        cameraProvider.element?.unbindAll()
    }
}
