package com.elmerio.app

import com.elmerio.stubs.GoogleSignInStandIn
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Google sign-in through both stand-ins, its refusal, and the dock. */
class SignInTest : AppTest() {
    @Test
    fun signInLeavesLoginForTheAppAndTheDockSwitchesTabs() {
        activate("jeanne@example.com")
        signIn("jeanne@example.com", expect = "ACCUEIL")
        assertTrue(screenTexts().containsAll(listOf("Version de développement", "Lettre du jour", "SCANNER", "RETOURS", "COMPTE")))
        // The capture button belongs to the Scanner tab, so Home must not show it.
        assertFalse(screenTexts().contains("CAPTURER LE COLIS"))

        click("SCANNER")
        waitForText("Scanner un Colis")
        waitForText("CAPTURER LE COLIS")
        click("RETOURS")
        waitForText("Retours Colis")
        waitForNoText("CAPTURER LE COLIS")
        click("COMPTE")
        waitForText("Mon Compte")
        click("ACCUEIL")
        waitForNoText("Mon Compte")
        assertTrue(screenTexts().contains("Lettre du jour"))
    }

    @Test
    fun refusedSignInShowsItsMessageUntilDismissed() {
        waitForText("Se connecter avec Google")
        GoogleSignInStandIn.failWith("Compte Google indisponible")
        click("Se connecter avec Google")
        waitForText("Compte Google indisponible")
        // Closing the message clears it, and the app stays on Login.
        click("Fermer")
        waitForNoText("Compte Google indisponible")
        assertTrue(screenTexts().contains("Se connecter avec Google"))
    }
}
