/**
 * Stands in for the phone's camera (a device) under Robolectric, where CameraX finds none.
 *
 * Robolectric shadows, registered in app/src/test/resources/robolectric.properties, of just what
 * the Capture screen and `takePicture` call: `ProcessCameraProvider.getInstance(context)` answers
 * the provider at once; `unbindAll()` and `bindToLifecycle(owner, selector, useCases)` answer a
 * camera whose CameraControl keeps the last `setLinearZoom` value; `ImageCapture.takePicture
 * (outputOptions, executor, callback)` copies the photo a test handed to [CameraStandIn.nextPhoto]
 * into the output file and calls `onImageSaved` on that executor, or `onError` when none was
 * handed. The preview shows nothing: no frames are rendered.
 */
package com.elmerio.stubs

import android.content.Context
import android.net.Uri
import androidx.camera.core.Camera
import androidx.camera.core.CameraControl
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.FocusMeteringResult
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.UseCase
import androidx.camera.core.impl.CameraConfig
import androidx.camera.core.impl.utils.futures.Futures
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

object CameraStandIn {
    /** The photo the next shot saves; each shot takes it and leaves none for the one after. */
    @Volatile var nextPhoto: File? = null

    /** The camera bound to the Capture screen, or null when it is unbound. */
    @Volatile var camera: StandInCamera? = null
        internal set

    fun reset() {
        nextPhoto = null
        camera = null
    }
}

class StandInCamera : Camera {
    private val control = StandInCameraControl()
    override fun getCameraControl(): StandInCameraControl = control
    override fun getCameraInfo(): CameraInfo = throw UnsupportedOperationException()
    override fun getExtendedConfig(): CameraConfig = throw UnsupportedOperationException()
}

class StandInCameraControl : CameraControl {
    /** The last value given to [setLinearZoom], or null before any. */
    @Volatile var linearZoom: Float? = null
        private set

    override fun setLinearZoom(linearZoom: Float): ListenableFuture<Void> {
        this.linearZoom = linearZoom
        return Futures.immediateFuture(null)
    }

    override fun enableTorch(torch: Boolean): ListenableFuture<Void> = throw UnsupportedOperationException()
    override fun startFocusAndMetering(action: FocusMeteringAction): ListenableFuture<FocusMeteringResult> = throw UnsupportedOperationException()
    override fun cancelFocusAndMetering(): ListenableFuture<Void> = throw UnsupportedOperationException()
    override fun setZoomRatio(ratio: Float): ListenableFuture<Void> = throw UnsupportedOperationException()
    override fun setExposureCompensationIndex(value: Int): ListenableFuture<Int> = throw UnsupportedOperationException()
}

/** Shadow of ProcessCameraProvider's companion: the provider is ready at once. */
@Implements(className = "androidx.camera.lifecycle.ProcessCameraProvider\$Companion")
open class ShadowProcessCameraProviderCompanionStandIn {
    @Implementation
    protected open fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> {
        val provider = ProcessCameraProvider::class.java.getDeclaredField("sAppInstance")
            .apply { isAccessible = true }.get(null) as ProcessCameraProvider
        return Futures.immediateFuture(provider)
    }
}

/** Shadow of ProcessCameraProvider: binding answers the stand-in camera. */
@Implements(ProcessCameraProvider::class)
open class ShadowProcessCameraProviderStandIn {
    @Implementation
    protected open fun unbindAll() {
        CameraStandIn.camera = null
    }

    @Implementation
    protected open fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase?): Camera =
        StandInCamera().also { CameraStandIn.camera = it }
}

/** Shadow of ImageCapture: a shot saves the photo handed to [CameraStandIn.nextPhoto]. */
@Implements(ImageCapture::class)
open class ShadowImageCaptureStandIn {
    @Implementation
    protected open fun takePicture(
        outputFileOptions: ImageCapture.OutputFileOptions,
        executor: Executor,
        imageSavedCallback: ImageCapture.OnImageSavedCallback,
    ) {
        val photo = CameraStandIn.nextPhoto
        CameraStandIn.nextPhoto = null
        val output = outputFileOptions.file
        if (photo == null || output == null) {
            executor.execute {
                imageSavedCallback.onError(ImageCaptureException(ImageCapture.ERROR_CAMERA_CLOSED, "Aucune photo pour la caméra de test", null))
            }
            return
        }
        photo.copyTo(output, overwrite = true)
        executor.execute { imageSavedCallback.onImageSaved(ImageCapture.OutputFileResults(Uri.fromFile(output))) }
    }
}
