package com.elmerio.app

import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertTrue
import org.junit.Test

/** The start, and the README's start command: prints the texts on the screen and saves a PNG. */
class StartTest : AppTest() {
    @Test
    fun startShowsTheLoadingOverlayThenLoginWhenSignedOut() {
        // A fresh start with frames held: the first frame is the loading overlay.
        rule.activityRule.scenario.close()
        rule.mainClock.autoAdvance = false
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.onNode(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).assertExists()
            rule.mainClock.autoAdvance = true
            waitForText("Se connecter avec Google")
            val texts = screenTexts()
            println("Écran au démarrage : $texts")
            println("Capture : " + screenshot("start").absolutePath)
            assertTrue(texts.contains("Version de développement"))
        }
    }
}
