package com.elmerio.app

import android.graphics.BitmapFactory
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Jobs 7 and 8: a label photo is archived with the next day index, zoom kept, a pending capture deleted. */
class CaptureTest : AppTest() {
    private val slider = SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)

    private fun label() = labelPhoto("Jeanne Martin", "0612345678", "6A12345678901")

    @Test
    fun capturesArePendingWithTheDayIndexSurviveRecreationAndOneIsDeleted() {
        openCapture("jeanne@example.com", "K")
        capture(label())
        waitForText("K1")
        capture(label(), 1080, 720)
        waitForText("K2")
        rule.onNode(slider).performSemanticsAction(SemanticsActions.SetProgress) { it(0.6f) }
        val files = captureViewModel.uiState.value.pendingImages.map { File(it.imagePath) }
        // The second copy keeps what a 1080x720 preview showed of the 900x500 photo.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(files[1].path, bounds)
        assertEquals(750 to 500, bounds.outWidth to bounds.outHeight)

        rule.activityRule.scenario.recreate()
        waitForText("K2")
        assertTrue(screenTexts().containsAll(listOf("K1", "En attente (2)")))
        assertEquals(0.6f, rule.onNode(slider).fetchSemanticsNode().config[SemanticsProperties.ProgressBarRangeInfo].current, 0.01f)

        rule.onAllNodesWithContentDescription("Supprimer")[0].performClick()
        waitForNoText("K1")
        assertTrue(screenTexts().containsAll(listOf("K2", "En attente (1)")))
        assertFalse(files[0].exists())
        assertTrue(files[1].exists())
    }

    @Test
    fun nextIndexFollowsTheHighestOfServerCountTodaysSubmittedAndPending() {
        val email = "jeanne@example.com"
        repeat(3) { server.addPackage(email, "6B0000000$it", "Client $it") }
        openCapture(email, "B")
        capture(label())
        waitForText("B4")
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
