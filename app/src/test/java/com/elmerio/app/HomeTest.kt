/*
 * Checks the Home dashboard on screen after two real captures, then tests HomeViewModel's rules on
 * its own. For those, proxy repositories replay a fixed note and a fixed list of archive records.
 * The tests pin how scans split into lots, how a lot's duration and speed are figured, which
 * milestones are earned, and which records count as recent or submitted.
 */
package com.elmerio.app

import com.elmerio.app.domain.model.ParcelScanRecord
import com.elmerio.app.domain.repository.DailyNoteRepository
import com.elmerio.app.domain.repository.DailyNoteSnapshot
import com.elmerio.app.domain.repository.ParcelArchiveRepository
import com.elmerio.app.presentation.home.HomeUiState
import com.elmerio.app.presentation.home.HomeViewModel
import java.lang.reflect.Proxy
import java.time.LocalDate
import kotlinx.coroutines.flow.flowOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLooper

/** The Home dashboard, and the rules of its view model. */
class HomeTest : AppTest() {
    /**
     * One base time for the whole test, so scan ids can be written as offsets from it.
     */
    private val t = System.currentTimeMillis()

    @Test
    fun homeShowsTheLetterTheCountTheLotsAndTheInsight() {
        val email = "jeanne@example.com"
        activate(email)
        server.setNote(email, "B")
        signIn(email, expect = "ACCUEIL")
        waitForText("Prêt pour votre premier scan ?")

        click("SCANNER")
        waitForText("B", substring = false)
        repeat(2) { i ->
            capture(labelPhoto("Jeanne Martin", "0612345678", "6A12345678"))
            waitForText("B${i + 1}")
        }
        click("ACCUEIL")
        waitForText("2 colis aujourd'hui")
        waitForText("Lot 1 · ")
        val texts = screenTexts()
        assertTrue(texts.contains("B"))
        assertTrue(texts.any { Regex("Performance : \\d+ secondes par colis").matches(it) })
    }

    /** Home state built by the real view model from the given note and archive records. */
    private fun stateFor(count: Int, vararg scans: ParcelScanRecord, letter: String = "B"): HomeUiState {
        val notes = fake<DailyNoteRepository>("observeTodayNote", flowOf(DailyNoteSnapshot(letter, count)))
        val archive = fake<ParcelArchiveRepository>("observeAll", flowOf(scans.toList()))
        val home = HomeViewModel(notes, archive).apply { loadDashboard(null, "jeanne@example.com") }
        // The emission comes back to the main looper from Dispatchers.Default.
        rule.waitUntil(5_000) { ShadowLooper.idleMainLooper(); home.uiState.value.dailyNote != null }
        return home.uiState.value
    }

    /**
     * A call to the named method returns answer; every other method of the proxy returns null.
     */
    private inline fun <reified T> fake(method: String, answer: Any): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, _ -> answer.takeIf { m.name == method } } as T

    /** Ids are creation times in ms. */
    private fun scan(id: Long, index: Int = 1, letter: String = "B", date: LocalDate = LocalDate.now(), submitted: Boolean = false) =
        ParcelScanRecord(id, "", letter, index, date.toString(), isSubmitted = submitted)

    @Test
    fun aPauseOverTwoMinutesStartsANewLot() {
        // The gaps are 60 s, 120 s and 120.001 s, so only the last one exceeds two minutes and
        // starts a second lot.
        val lots = stateFor(0, scan(t), scan(t + 60_000), scan(t + 180_000), scan(t + 300_001)).todayLots
        // Most recent lot first.
        assertEquals(listOf(listOf(t + 300_001), listOf(t, t + 60_000, t + 180_000)), lots.map { lot -> lot.scans.map { it.id } })
        // The numbers fit a lot duration equal to its span plus 10 s, with the average found by
        // integer division: 180 s + 10 = 190 over three scans gives 63, and a lone scan gives 10
        // and 10.
        assertEquals(listOf(10L to 10L, 190L to 63L), lots.map { it.durationSeconds to it.avgSpeedSeconds })
    }

    @Test
    fun milestonesNeedTenParcelsOrUnderFifteenSecondsEach() {
        // The first argument is the note's count, and each offset becomes a scan with index i + 1.
        fun milestones(count: Int, vararg offsets: Long) =
            stateFor(count, *offsets.mapIndexed { i, o -> scan(t + o, i + 1) }.toTypedArray()).todayStats.milestones.map { it.label }
        assertEquals(listOf("Vitesse Élite"), milestones(9, 0))
        assertEquals(listOf("Cap des 10", "Vitesse Élite"), milestones(10, 0))
        // Two scans 18 s apart last 28 s, which is 14 s each and under the 15 s bound. At 20 s
        // apart the average is exactly 15, which earns nothing.
        assertEquals(listOf("Vitesse Élite"), milestones(0, 0, 18_000))
        assertEquals(emptyList<String>(), milestones(0, 0, 20_000))
        // Eleven scans in 10 ms average 0 s, which earns no speed badge.
        assertEquals(listOf("Cap des 10"), milestones(0, *LongArray(11) { it.toLong() }))
    }

    @Test
    fun submittedScansCountOnlyForTodayAndTheCurrentLetter() {
        val yesterday = LocalDate.now().minusDays(1)
        val state = stateFor(
            0,
            scan(t, 1, "B", submitted = true),
            scan(t + 1, 2, "A", submitted = true),
            scan(t + 2, 3, "B", yesterday, submitted = true),
            scan(t + 3, 4, "A", yesterday),
            letter = "b",
        )
        // Unsubmitted records stay listed whatever their date or letter, while submitted ones must
        // be from today and carry the note's letter; the list is newest first. The note's letter
        // "b" still matches "B", so case is ignored.
        assertEquals(listOf(t + 3, t), state.recentScans.map { it.id })
        assertEquals(1, state.todayStats.submittedCount)
    }
}
