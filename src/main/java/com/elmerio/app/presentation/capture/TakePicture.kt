/*
 * Wraps a CameraX still capture: it names a file in the app cache, hands it to ImageCapture, and
 * turns the saved or failed result into either a file path or a message for the caller.
 */
package com.elmerio.app.presentation.capture

import android.content.Context
import android.util.Log
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.core.content.ContextCompat
import java.io.File

/**
 * Saves one JPEG into the cache folder and reports its absolute path; both callbacks run on the
 * main thread.
 */
fun takePicture(
    context: Context,
    imageCapture: ImageCapture,
    onSaved: (String) -> Unit,
    onError: (String) -> Unit
) {
    // Each name carries the current time in milliseconds, so shots taken at different moments do
    // not overwrite one another.
    val photoFile = File(context.cacheDir, "capture_${System.currentTimeMillis()}.jpg")
    val outputOptions = ImageCapture.OutputFileOptions.Builder(photoFile).build()

    imageCapture.takePicture(
        outputOptions,
        ContextCompat.getMainExecutor(context),
        object : ImageCapture.OnImageSavedCallback {
            override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                onSaved(photoFile.absolutePath)
            }

            override fun onError(exception: ImageCaptureException) {
                Log.e("CaptureScreen", "Échec de la prise de photo", exception)
                // An exception without a message falls back to the same French text that is
                // logged.
                onError(exception.message ?: "Échec de la prise de photo")
            }
        }
    )
}
