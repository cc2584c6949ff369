/*
 * Drives the Returns tab over the account's packages on the stub server: the list, the search
 * field, selecting rows to delete them on the server after confirmation, and the refresh button.
 * It also covers a selected package that was already deleted elsewhere: the server's refusal is
 * shown and the row is kept. Finally it checks how a package's received date becomes a French day
 * label followed by today, yesterday or a day count.
 */
package com.elmerio.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.elmerio.app.data.model.PackageDto
import com.elmerio.app.data.model.toDomain
import com.elmerio.app.presentation.app.AppViewModel
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.SimpleTimeZone
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The Returns tab lists, refreshes, searches, selects and deletes the account's old parcels. */
class ReturnsTest : AppTest() {
    private val email = "jeanne@example.com"
    private val today = LocalDate.now()

    /**
     * Day and abbreviated month in French, the same form the received label begins with.
     */
    private fun day(date: LocalDate) = DateTimeFormatter.ofPattern("dd MMM", Locale.FRANCE).format(date)

    private fun openReturns(first: String) {
        activate(email)
        signIn(email, expect = "ACCUEIL")
        click("RETOURS")
        waitForText(first)
    }

    @Test
    fun returnsListSearchesAndDeletesTheSelectionOnTheServer() {
        server.addPackage(email, "6A100001", "Alice Bernard", today)
        server.addPackage(email, "6A100002", "Bruno Caron", today.minusDays(1))
        server.addPackage(email, "6A100003", "Chloé Dumas", today.minusDays(5))
        openReturns("6A100003")
        assertTrue(screenTexts().containsAll(listOf("Alice Bernard", "${day(today.minusDays(5))} (il y a 5 jours)")))

        // The lowercase query still finds "Bruno Caron", so the filter ignores case.
        rule.onNode(hasSetTextAction()).performTextInput("bruno")
        waitForNoText("6A100001")
        assertFalse(screenTexts().contains("6A100003"))
        assertTrue(screenTexts().contains("6A100002"))
        rule.onNode(hasSetTextAction()).performTextClearance()
        waitForText("6A100001")

        // Clicking a row selects it, and the delete button shows how many rows are selected.
        click("6A100001")
        click("6A100003")
        click("Supprimer (2)")
        rule.onNodeWithText("Confirmer").performClick()
        waitForNoText("6A100001")
        assertFalse(screenTexts().contains("6A100003"))
        assertEquals(listOf("6A100002"), server.packagesOf(email).map { it.trackingNumber })

        server.addPackage(email, "6A100004", "Denis Roy")
        rule.onNodeWithContentDescription("Actualiser").performClick()
        waitForText("6A100004")
    }

    @Test
    fun emptySelectionOpensNoDialogAndAServerRefusalShowsItsMessage() {
        val id = server.addPackage(email, "6A200001", "Alice Bernard")
        openReturns("6A200001")
        click("Supprimer (0)")
        assertFalse(screenTexts().contains("Confirmer la suppression"))

        // Another device of the same account deletes the parcel meanwhile.
        val token = rule.runOnUiThread { ViewModelProvider(rule.activity)[AppViewModel::class.java].uiState.value.session!!.accessToken }
        (URL("${server.baseUrl}/api/packages/delete").openConnection() as HttpURLConnection).run {
            // Posts the JSON list of ids to the stub server's delete endpoint with the session's
            // bearer token, the same request another device of the account would send.
            requestMethod = "POST"; doOutput = true
            setRequestProperty("Authorization", "Bearer $token"); setRequestProperty("Content-Type", "application/json")
            outputStream.use { it.write("""{"ids":[$id]}""".toByteArray()) }
            assertEquals(200, responseCode)
        }
        click("6A200001")
        click("Supprimer (1)")
        rule.onNodeWithText("Confirmer").performClick()
        // The server's refusal names the missing id, and the row stays because nothing was
        // deleted.
        waitForText("Colis introuvable: $id")
        assertTrue(screenTexts().contains("6A200001"))
    }

    @Test
    fun receivedDateReadsTodayYesterdayOrDaysAgo() {
        fun received(date: String?) = PackageDto(receivedDate = date).toDomain().received
        assertEquals("${day(today)} (aujourd'hui)", received(today.toString()))
        // A timestamp late in the day still reads as yesterday, so only the date part counts.
        assertEquals("${day(today.minusDays(1))} (hier)", received("${today.minusDays(1)}T23:59:00"))
        assertEquals("${day(today.minusDays(12))} (il y a 12 jours)", received(today.minusDays(12).toString()))
        assertEquals("Date inconnue", received(null))

        // Summer time began three days ago: five days back is still five days.
        val zone = TimeZone.getDefault()
        try {
            val start = today.minusDays(3)
            // The zone's raw offset is one hour, and a day-of-week of 0 means the exact day of the
            // month. Summer time starts at 02:00 on that day and ends on the first of the month
            // six months later, so today falls inside it.
            TimeZone.setDefault(SimpleTimeZone(3_600_000, "Essai", start.monthValue - 1, start.dayOfMonth, 0, 7_200_000, (start.monthValue + 5) % 12, 1, 0, 7_200_000))
            // The test zone's date, which late in the evening is already tomorrow's.
            val zoneToday = LocalDate.parse(java.text.SimpleDateFormat("yyyy-MM-dd", Locale.US).format(java.util.Date()))
            assertEquals("${day(zoneToday.minusDays(5))} (il y a 5 jours)", received(zoneToday.minusDays(5).toString()))
        } finally {
            // Restores the default zone so later tests run in the machine's own zone.
            TimeZone.setDefault(zone)
        }
    }
}
