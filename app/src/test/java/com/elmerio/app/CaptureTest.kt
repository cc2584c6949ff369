package com.elmerio.app

import android.graphics.BitmapFactory
import android.view.View
import android.view.ViewGroup
import androidx.camera.view.PreviewView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.core.view.children
import com.elmerio.stubs.CameraStandIn
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Collects PreviewViews depth-first from the view tree: the view itself if it is one, otherwise
 * whatever its ViewGroup children hold, and nothing for any other view.
 */
private fun View.previewViews(): List<PreviewView> =
    if (this is PreviewView) listOf(this) else (this as? ViewGroup)?.children?.flatMap { it.previewViews() }?.toList().orEmpty()

/** A label photo is archived with the next day index, zoom kept, a pending capture deleted. */
class CaptureTest : AppTest() {
    private val slider = SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)

    // Reads the bound camera's linear zoom, or -1 when no camera is bound, so a zoom check fails
    // on a released camera instead of passing.
    private fun cameraZoom() = CameraStandIn.camera?.cameraControl?.linearZoom ?: -1f

    private fun label() = labelPhoto("Jeanne Martin", "0612345678", "6A12345678901")

    @Test
    fun capturesArePendingWithTheDayIndexSurviveRecreationAndOneIsDeleted() {
        openCapture("jeanne@example.com", "K")
        capture(label())
        waitForText("K1")
        capture(label())
        waitForText("K2")
        rule.onNode(slider).performSemanticsAction(SemanticsActions.SetProgress) { it(0.6f) }
        rule.waitForIdle()
        assertEquals(0.6f, cameraZoom(), 0.01f)
        val files = captureViewModel.uiState.value.pendingImages.map { File(it.imagePath) }
        // The copy keeps what the preview showed of the 1200x1000 photo: its middle, at the preview's ratio.
        val preview = rule.activity.window.decorView.previewViews().single()
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(files[1].path, bounds)
        // The crop keeps one full side of the source and trims the other, so exactly one dimension
        // drops below the photo's.
        assertTrue(bounds.outWidth < 1200 && bounds.outHeight == 1000 || bounds.outWidth == 1200 && bounds.outHeight < 1000)
        assertEquals(preview.width.toDouble() / preview.height, bounds.outWidth.toDouble() / bounds.outHeight, 0.01)

        rule.activityRule.scenario.recreate()
        waitForText("K2")
        assertTrue(screenTexts().containsAll(listOf("K1", "En attente (2)")))
        assertEquals(0.6f, rule.onNode(slider).fetchSemanticsNode().config[SemanticsProperties.ProgressBarRangeInfo].current, 0.01f)
        // The restored zoom reaches the camera bound after recreation.
        rule.waitForIdle()
        assertEquals(0.6f, cameraZoom(), 0.01f)

        // The first delete button belongs to K1, the older pending capture, so its file must go
        // while K2's stays.
        rule.onAllNodesWithContentDescription("Supprimer")[0].performClick()
        waitForNoText("K1")
        assertTrue(screenTexts().containsAll(listOf("K2", "En attente (1)")))
        assertFalse(files[0].exists())
        assertTrue(files[1].exists())
    }

    @Test
    fun nextIndexFollowsTheHighestOfServerCountTodaysSubmittedAndPending() {
        val email = "jeanne@example.com"
        // Three server packages make 3 the highest known index, so the first capture below is
        // labelled B4.
        repeat(3) { server.addPackage(email, "6B0000000$it", "Client $it") }
        openCapture(email, "B")
        // A minute without a capture or a zoom change pauses the camera; a press resumes it.
        rule.mainClock.advanceTimeBy(61_000)
        waitForText("RELANCER")
        assertTrue(screenTexts().contains("Caméra en pause"))
        assertEquals(null, CameraStandIn.camera)
        click("RELANCER")
        waitForText("CAPTURER LE COLIS")
        capture(label())
        waitForText("B4")
        // A submitted record at index 9 raises the highest to 9, giving B10; the pending one at 12
        // below then gives B13.
        runBlocking { archive.append(email, label().path, "B", 9, isSubmitted = true) }
        capture(label())
        waitForText("B10")
        runBlocking {
            archive.append(email, label().path, "B", 12)
            // Another letter counts for nothing, submitted or pending.
            archive.append(email, label().path, "C", 30, isSubmitted = true)
            archive.append(email, label().path, "C", 40)
        }
        capture(label())
        waitForText("B13")
    }

    @Test
    fun oneAccountNeverSeesAnothersCaptures() {
        openCapture("jeanne@example.com", "K")
        capture(label())
        waitForText("K1")
        click("COMPTE")
        click("Se déconnecter")
        openCapture("paul@example.com", "P")
        capture(label())
        waitForText("P1")
        assertFalse(screenTexts().contains("K1"))

        click("COMPTE")
        click("Se déconnecter")
        signIn("jeanne@example.com", expect = "ACCUEIL")
        click("SCANNER")
        waitForText("K1")
        assertTrue(screenTexts().contains("En attente (1)"))
        assertFalse(screenTexts().contains("P1"))
    }
}
