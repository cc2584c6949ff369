/*
 * Serves each user's daily note and today's package count, keeping them in a DataStore under keys
 * suffixed with the user's email. observeTodayNote streams the cached values. loadTodayNote
 * returns the cache when it is fresh, and otherwise calls fetchAndSyncRemote, which decodes the
 * server JSON and overwrites the cache. Freshness depends on a stored yyyy-MM-dd string matching
 * today's date.
 */
package com.elmerio.app.data.repository

import android.util.Log

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

import com.elmerio.app.data.model.DailyNoteResponse
import com.elmerio.app.domain.repository.DailyNoteRepository
import com.elmerio.app.domain.repository.DailyNoteSnapshot

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText

import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

private const val TAG = "DailyNoteRepository"

/**
 * Formats the date with the device's default time zone. Locale.US keeps the digits ASCII, so the
 * string compares exactly with stored dates and with the first 10 characters of created_at.
 */
private fun getTodayDateString(): String {
    val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    return dateFormat.format(Date())
}

@Singleton
class DailyNoteRepositoryImpl @Inject constructor(
    private val httpClient: HttpClient,
    private val json: Json,
    @Named("daily_note") private val dailyNoteStore: DataStore<Preferences>
) : DailyNoteRepository {

    // --- UTILITAIRES ISOLÉS PAR UTILISATEUR ---
    private fun getNoteKey(ownerEmail: String) = stringPreferencesKey("daily_note_value_$ownerEmail")
    /**
     * The email suffix gives each user a separate note, count and date entry in the same store.
     */
    private fun getCountKey(ownerEmail: String) = intPreferencesKey("daily_note_packages_count_$ownerEmail")
    /**
     * This holds the day the count belongs to. It is not the day the note was created.
     */
    private fun getDateKey(ownerEmail: String) = stringPreferencesKey("daily_note_date_$ownerEmail")

    /**
     * Each DataStore emission is remapped. If the stored date is yesterday's, the count reads as 0
     * and the note is still returned, falling back to "A" when absent. A date change alone does
     * not trigger an emission; only a store write does.
     */
    override fun observeTodayNote(userEmail: String): Flow<DailyNoteSnapshot> {
        return dailyNoteStore.data.map { preferences ->
            val today = getTodayDateString()
            val storedDate = preferences[getDateKey(userEmail)]
            val storedNote = preferences[getNoteKey(userEmail)]
            // 'A' par défaut si aucune note n'est stockée
            val safeNote = storedNote ?: "A"

            val packagesCount = if (storedDate == today) {
                preferences[getCountKey(userEmail)] ?: 0
            } else {
                0
            }

            DailyNoteSnapshot(note = safeNote, todayPackagesCount = packagesCount)
        }
    }

    override suspend fun loadTodayNote(
        accessToken: String?,
        userEmail: String?,
        forceRefresh: Boolean
    ): Result<DailyNoteSnapshot> {
        val today = getTodayDateString()

        // Sans email, on renvoie un échec
        if (userEmail == null) {
            return Result.failure(Exception("Email manquant"))
        }

        return runCatching {
            val snapshot = dailyNoteStore.data.first()
            val cachedDate = snapshot[getDateKey(userEmail)]
            val cachedNote = snapshot[getNoteKey(userEmail)]
            // A null token becomes blank here, which later selects the no-fetch fallback branch.
            val safeToken = accessToken?.trim() ?: ""

            val safeCachedCount = if (cachedDate == today) {
                snapshot[getCountKey(userEmail)] ?: 0
            } else {
                0
            }

            // A remote call is needed when it is forced, when the cache is from another day, or
            // when the note is null or blank.
            val needsRemoteFetch =
                forceRefresh ||
                        cachedDate != today ||
                        cachedNote.isNullOrBlank()

            // The first branch can pass cachedNote directly because isNullOrBlank being false
            // proves it is non-null. Exceptions from the fetch branch are captured by runCatching,
            // logged, and returned as a failure.
            when {
                // 1. Le cache est bon, on le renvoie
                !needsRemoteFetch -> DailyNoteSnapshot(note = cachedNote, todayPackagesCount = safeCachedCount)
                // 2. Pas de token pour appeler l'API, on renvoie l'existant
                safeToken.isBlank() -> DailyNoteSnapshot(note = cachedNote ?: "A", todayPackagesCount = safeCachedCount)
                // 3. On interroge le serveur
                else -> fetchAndSyncRemote(safeToken, userEmail)
            }
        }.onFailure { error ->
            Log.e(TAG, "Erreur API Note : ${error.message}")
        }
    }

    /**
     * Performs a single GET, decodes the body, stores all three keys in one edit, and returns the
     * same values it stored.
     */
    private suspend fun fetchAndSyncRemote(accessToken: String, email: String): DailyNoteSnapshot {
        val today = getTodayDateString()

        val response = httpClient.get {
            url("https://notes-service.example/api/last-note")
            header("Authorization", "Bearer $accessToken")
            header("Accept", "application/json")
        }

        val rawBody = response.bodyAsText()

        // Journalisation de la réponse brute pour le débogage
        Log.e(TAG, "------------------------------------------")
        Log.e(TAG, "DEBUG API LAST-NOTE")
        Log.e(TAG, "RÉPONSE: $rawBody")
        Log.e(TAG, "------------------------------------------")

        // Malformed JSON throws here and reaches the runCatching in loadTodayNote.
        val parsed = json.decodeFromString<DailyNoteResponse>(rawBody)

        // Les champs de 'data' ont priorité sur ceux de la racine
        val finalNote = (parsed.data?.notes ?: parsed.notes)?.trim()?.uppercase() ?: "A"
        val finalCount = parsed.data?.todayPackagesCount ?: parsed.todayPackagesCount ?: 0
        val finalDate = parsed.data?.created_at ?: parsed.created_at ?: today

        // A created_at timestamp that starts with today's yyyy-MM-dd keeps the server count, and
        // any other day gives 0. When created_at is missing, finalDate is today, so the count is
        // kept.
        val safeCount = if (finalDate.take(10) == today) finalCount else 0

        dailyNoteStore.edit { preferences ->
            preferences[getDateKey(email)] = today
            preferences[getNoteKey(email)] = finalNote
            preferences[getCountKey(email)] = safeCount
        }

        return DailyNoteSnapshot(note = finalNote, todayPackagesCount = safeCount)
    }
}
