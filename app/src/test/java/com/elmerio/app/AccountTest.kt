/*
 * Signs in with accounts that the stub server holds in different states, checks the screen that
 * follows the account check, then signs out before trying the next account. An account that was
 * never activated is shown as suspended and cannot reach Home. An active account with no
 * subscription, or with an expired one, gets its plan banner. An active paid account sees today's
 * letter instead.
 */
package com.elmerio.app

import androidx.lifecycle.ViewModelProvider
import com.elmerio.app.presentation.app.AppViewModel
import org.junit.Assert.assertFalse
import org.junit.Test

/** The account check after sign-in (suspension, plan banner, today's note) and sign-out. */
class AccountTest : AppTest() {
    @Test
    fun newAccountIsSuspendedAndItsLogoutReturnsToLogin() {
        signIn("nouveau@example.com", expect = "Compte suspendu")
        assertFalse(screenTexts().contains("ACCUEIL"))
        click("Se déconnecter")
        waitForText("Se connecter avec Google")
    }

    @Test
    fun planBannerFollowsTheSubscriptionAndTodaysNoteIsLoaded() {
        server.setActive("sans@example.com", true)
        signIn("sans@example.com", expect = "Vous devez prendre un plan pro")
        signOut()
        server.setActive("expire@example.com", true)
        server.setSubscription("expire@example.com", "expired", "2026-10-01", "2026-11-01")
        signIn("expire@example.com", expect = "Votre plan est expiré")
        assertFalse(screenTexts().any { "plan pro" in it })
        signOut()
        activate("jeanne@example.com")
        server.setNote("jeanne@example.com", "C")
        signIn("jeanne@example.com", expect = "Lettre du jour")
        // Matching the whole text keeps the letter C from being found inside other words on the
        // screen.
        waitForText("C", substring = false)
        assertFalse(screenTexts().any { "plan pro" in it || "plan est expiré" in it })
    }

    private fun signOut() {
        ViewModelProvider(rule.activity)[AppViewModel::class.java].logout()
        waitForText("Se connecter avec Google")
    }
}
