package com.elmerio.app

import org.junit.Assert.assertTrue
import org.junit.Test

/** Job 1, and the README's start command: prints the texts on the screen and saves a PNG. */
class StartTest : AppTest() {
    @Test
    fun startShowsLoginWhenSignedOut() {
        waitForText("Se connecter avec Google")
        val texts = screenTexts()
        println("Écran au démarrage : $texts")
        println("Capture : " + screenshot("start").absolutePath)
        assertTrue(texts.contains("Version de développement"))
    }
}
