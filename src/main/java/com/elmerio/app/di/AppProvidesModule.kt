/*
 * Provides the app-wide singletons through Hilt: a background coroutine scope, two preference
 * stores kept in separate files, the JSON settings, the HTTP client and the Supabase client. The
 * HTTP client asks the Supabase client for its current session on every request, so a new sign-in
 * is picked up without rebuilding the client. The server setting is read once when the Supabase
 * client is built, and again on each HTTP request.
 */
package com.elmerio.app.di

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStoreFile
import com.elmerio.app.data.api.PackageApiService
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.Auth
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.createSupabaseClient
import javax.inject.Named
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import retrofit2.Retrofit

/**
 * Default Supabase address, replaced by the server setting when that is set.
 */
private const val SUPABASE_URL = "https://elmerio.supabase.co"
private const val SUPABASE_ANON_KEY = "elmerio-anon-key"

/**
 * Setting: the JVM system property `elmerio.server` (for example "http://127.0.0.1:8080") points
 * every outgoing call, the API hosts and Supabase, at that server; absent, the code's own
 * addresses are used.
 */
internal val serverOverride: String? get() = System.getProperty("elmerio.server")?.takeIf { it.isNotBlank() }

@Module
@InstallIn(SingletonComponent::class)
object AppProvidesModule {

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling its siblings in this
     * app-lifetime scope; the work runs on the Default dispatcher.
     */
    @Provides
    @Singleton
    fun provideApplicationScope(): CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @Provides
    @Singleton
    @Named("daily_note")
    fun provideDailyNoteStore(@ApplicationContext context: Context): DataStore<Preferences> =
        PreferenceDataStoreFactory.create { context.preferencesDataStoreFile("daily_note") }

    @Provides
    @Singleton
    @Named("parcel_archive")
    fun provideParcelArchiveStore(@ApplicationContext context: Context): DataStore<Preferences> =
        PreferenceDataStoreFactory.create { context.preferencesDataStoreFile("parcel_archive") }

    @Provides
    @Singleton
    fun provideJson(): Json = Json {
        // Unknown keys in responses are skipped instead of failing the decode, and encodeDefaults
        // writes default-valued properties, such as a null note, into request bodies.
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /**
     * Sends the Supabase session's access token as Bearer on calls that carry none of their own,
     * and applies the server setting.
     */
    @Provides
    @Singleton
    fun provideOkHttpClient(supabaseClient: SupabaseClient): OkHttpClient = OkHttpClient.Builder()
        .addInterceptor { chain ->
            var request = chain.request()
            // Only the scheme, host and port are swapped, so the path and query stay as they were;
            // an https call on the default port becomes a call with the setting's scheme and port.
            serverOverride?.toHttpUrl()?.let { server ->
                request = request.newBuilder()
                    .url(request.url.newBuilder().scheme(server.scheme).host(server.host).port(server.port).build())
                    .build()
            }
            // The token is looked up per request, so with no session the call goes out without a
            // token, and an Authorization header the caller already set is never replaced.
            val token = supabaseClient.auth.currentSessionOrNull()?.accessToken
            if (request.header("Authorization") == null && token != null) {
                request = request.newBuilder().header("Authorization", "Bearer $token").build()
            }
            chain.proceed(request)
        }
        .build()

    @Provides
    @Singleton
    fun providePackageApiService(retrofit: Retrofit): PackageApiService =
        retrofit.create(PackageApiService::class.java)

    /**
     * Auth is the only plugin installed, and the server setting is read here once, when Hilt first
     * builds this singleton.
     */
    @Provides
    @Singleton
    fun provideSupabaseClient(): SupabaseClient = createSupabaseClient(
        supabaseUrl = serverOverride ?: SUPABASE_URL,
        supabaseKey = SUPABASE_ANON_KEY
    ) {
        install(Auth)
    }
}
