package com.elmerio.app

import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Captures sent for OCR, a supporting photo sent to the cloud, server ids recovered. */
class OcrTest : AppTest() {
    private val email = "jeanne@example.com"

    private fun waitForDescription(description: String) =
        rule.waitUntil(20_000) { rule.onAllNodesWithContentDescription(description).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Reads the view model's submitted list fresh on each call, since the state changes while the
     * test waits.
     */
    private fun submitted() = captureViewModel.uiState.value.submittedImages

    @Test
    fun pendingCapturesComeBackWithTheirLabelFieldsAndCountOnHome() {
        openCapture(email, "K")
        capture(labelPhoto("Jeanne Martin", "0612345678", "8C24681357902"))
        waitForText("K1")
        capture(labelPhoto("Paul Durand", "0798765432", "7B98765432109"))
        waitForText("K2")
        click("Envoyer les captures (2)")
        waitForText("Envoyés (2)", timeoutMs = 60_000)
        click("Envoyés (2)")
        waitForText("Suivi : 7B98765432109")
        assertTrue(screenTexts().containsAll(listOf(
            "En attente (0)", "Suivi : 8C24681357902", "Tél : 0612345678", "Destinataire : Jeanne Martin",
            "Tél : 0798765432", "Destinataire : Paul Durand",
        )))
        // The server holds the packages in the order they were captured.
        assertEquals(listOf("8C24681357902", "7B98765432109"), server.packagesOf(email).map { it.trackingNumber })

        click("ACCUEIL")
        waitForText("Statistiques")
        val texts = screenTexts()
        // Home lists each statistic's value as the text right after its label, so the count is
        // read from the next text.
        assertEquals("2", texts[texts.indexOf("Envoyés") + 1])
    }

    @Test
    fun supportingPhotoIsAddedViewedAndUploaded() {
        openCapture(email, "K")
        capture(labelPhoto("Jeanne Martin", "0612345678", "8C24681357902"))
        waitForText("K1")
        click("Envoyer les captures (1)")
        waitForText("Envoyés (1)", timeoutMs = 60_000)
        click("Envoyés (1)")
        rule.onNodeWithContentDescription("Ajouter une photo").performClick()
        waitForText("Photo supplémentaire pour K1")
        capture(labelPhoto("Colis", "0600000000", "ABIMÉ1"))
        waitForDescription("Voir la photo")
        rule.onNodeWithContentDescription("Voir la photo").performClick()
        waitForDescription("Photo du colis")
        click("Fermer")
        rule.onNodeWithContentDescription("Envoyer au cloud").performClick()
        // Waiting for both the synced flag and an empty syncing set makes sure the upload has
        // finished before the server is checked.
        rule.waitUntil(20_000) { submitted().single().isCloudSynced && captureViewModel.uiState.value.cloudSyncingIds.isEmpty() }
        waitForDescription("Synchronisé sur le cloud")
        assertEquals(1, server.packagesOf(email).single().imageUrls.size)
    }

    @Test
    fun submittedRecordWithoutServerIdGetsItBackFromOldPackages() {
        val id = server.addPackage(email, "6C55555555555", "Luc Bernard")
        // The archive now holds a submitted record with a tracking number but no server id;
        // opening the Scanner has to match it to the server's package with that number and store
        // the id.
        runBlocking { archive.append(email, labelPhoto("Luc Bernard", "0611111111", "6C55555555555").path, "K", 1, trackingNumber = "6C55555555555", isSubmitted = true) }
        openCapture(email, "K")
        rule.waitUntil(20_000) { submitted().singleOrNull()?.serverPackageId == id }
    }

    @Test
    fun errorsShowOnTheirItem() {
        openCapture(email, "K")
        capture(labelPhoto("Jeanne Martin", "0612345678", "8C24681357902"))
        waitForText("K1")
        capture(labelPhoto("", "", ""))
        waitForText("K2")
        // Removing the first pending image file makes that capture fail as missing, while the
        // blank label fails for lack of a tracking number.
        File(captureViewModel.uiState.value.pendingImages[0].imagePath).delete()
        click("Envoyer les captures (2)")
        waitForText("Aucun numéro de suivi lu sur l'étiquette", timeoutMs = 60_000)
        assertTrue(screenTexts().containsAll(listOf("Image introuvable. Reprenez la photo.", "En attente (2)")))

        runBlocking {
            // Three submitted records: one with no tracking number, and two whose numbers the
            // server holds no package for.
            archive.append(email, labelPhoto("A", "0600000000", "X").path, "K", 3, isSubmitted = true)
            archive.append(email, labelPhoto("B", "0600000000", "X").path, "K", 4, trackingNumber = "6D00000000001", isSubmitted = true)
            archive.append(email, labelPhoto("C", "0600000000", "X").path, "K", 5, trackingNumber = "6D00000000002", isSubmitted = true)
        }
        rule.waitUntil(20_000) { submitted().size == 3 }
        click("Envoyés")
        repeat(3) { i ->
            rule.onAllNodesWithContentDescription("Ajouter une photo")[i].performClick()
            capture(labelPhoto("Colis", "0600000000", "X"))
            rule.waitUntil(20_000) { submitted().count { it.supportingPhotoPath != null } == i + 1 }
        }
        // One supporting photo file is removed before the uploads, so one item reports the photo
        // as missing.
        File(submitted()[2].supportingPhotoPath!!).delete()
        submitted().forEach { captureViewModel.uploadSupportingPhotoToCloud(it) }
        waitForText("Aucun colis avec le numéro de suivi 6D00000000001 sur ce compte")
        assertTrue(screenTexts().containsAll(listOf("Tracking manquant", "Photo introuvable")))
    }
}
