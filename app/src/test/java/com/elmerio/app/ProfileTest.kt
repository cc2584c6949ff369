/*
 * Checks the Profile tab against the stub server: it shows the company and subscription fields as
 * stored, or the connection error when the server is down. It then drives ProfileViewModel
 * directly with a counting repository to pin when a load fetches again.
 */
package com.elmerio.app

import com.elmerio.app.data.model.ProfileData
import com.elmerio.app.data.model.SubscriptionResponse
import com.elmerio.app.domain.repository.ProfileRepository
import com.elmerio.app.presentation.profile.ProfileViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The Profile tab shows the account as the server holds it, or the failure, and logs out; its reload rule. */
class ProfileTest : AppTest() {
    @Test
    fun profileTabShowsTheServersAccountAndLogsOut() {
        activate("jeanne@example.com")
        server.setCompany("jeanne@example.com", "Relais Martin", "12345678900012", "0612345678", "3 rue des Lilas, Lyon")
        signIn("jeanne@example.com", expect = "ACCUEIL")
        click("COMPTE")
        waitForText("Relais Martin")
        assertTrue(screenTexts().containsAll(listOf("Jeanne Martin", "jeanne@example.com", "12345678900012", "0612345678",
            "3 rue des Lilas, Lyon", "Pro", "active", "2026-12-01", "2027-01-01")))
        click("Se déconnecter")
        waitForText("Se connecter avec Google")
    }

    @Test
    fun profileTabShowsTheErrorWhenTheServerIsUnreachable() {
        activate("jeanne@example.com")
        signIn("jeanne@example.com", expect = "ACCUEIL")
        server.stop()
        click("COMPTE")
        // The connection failure's own message is what the tab shows.
        waitForText("Failed to connect")
    }

    @Test
    fun profileIsReloadedOnlyForANewTokenOrAMissingPart() {
        // Counts profile fetches and can make the subscription fetch fail, so each load's network
        // use can be seen.
        val repository = object : ProfileRepository {
            var calls = 0
            var subscriptionFails = true
            override suspend fun getProfile(accessToken: String) = Result.success(ProfileData(fullName = "Jeanne")).also { calls++ }
            override suspend fun getSubscription(accessToken: String) =
                if (subscriptionFails) Result.failure(Exception("Erreur API Subscription 500"))
                else Result.success(SubscriptionResponse(id = "1", active = true))
        }
        val model = ProfileViewModel(repository)
        // A null or blank token fetches nothing.
        model.loadProfile(null)
        model.loadProfile(" ")
        assertEquals(0, repository.calls)
        model.loadProfile("t1")
        // The profile loads but the subscription fails, and that failure's message becomes the
        // state's error.
        assertEquals("Erreur API Subscription 500", model.uiState.value.error)
        repository.subscriptionFails = false
        // Same token, but the subscription part is missing, so the load runs again and clears the
        // error.
        model.loadProfile("t1")
        assertEquals(2, repository.calls)
        assertEquals(null, model.uiState.value.error)
        // Same token with both parts present makes no call; a new token below fetches again.
        model.loadProfile("t1")
        assertEquals(2, repository.calls)
        model.loadProfile("t2")
        assertEquals(3, repository.calls)
        assertTrue(model.uiState.value.subscription != null && !model.uiState.value.isLoading)
    }
}
