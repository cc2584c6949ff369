/*
 * Builds the app's two HTTP clients as singletons: a Ktor HttpClient and a Retrofit instance. Both
 * sit on the one OkHttpClient and parse JSON with the one Json configuration that the graph
 * supplies, so requests from either client share the same connection setup.
 */
package com.elmerio.app.di

import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.serialization.kotlinx.json.json
import javax.inject.Singleton
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/** Providers with no hand-written factory: Dagger writes theirs in this module. */
@Module
@InstallIn(SingletonComponent::class)
object NetworkModule {
    @Provides
    @Singleton
    fun provideHttpClient(okHttpClient: OkHttpClient, json: Json): HttpClient = HttpClient(OkHttp) {
        // Giving Ktor the prebuilt OkHttpClient stops it from building its own, so the two clients
        // cannot drift apart in configuration.
        engine { preconfigured = okHttpClient }
        install(ContentNegotiation) { json(json) }
    }

    /**
     * Relative service paths resolve against this base URL, which Retrofit requires to end with a
     * slash.
     */
    @Provides
    @Singleton
    fun provideRetrofit(okHttpClient: OkHttpClient, json: Json): Retrofit = Retrofit.Builder()
        .baseUrl("https://parcels.example/")
        .client(okHttpClient)
        .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
        .build()
}
