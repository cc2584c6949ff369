/*
 * Produces the OkHttpClient for injection. Its only input is the SupabaseClient, which is fetched
 * from the provider on each get() and handed to the module's provideOkHttpClient. Resolving the
 * client therefore first resolves the SupabaseClient binding.
 */
package com.elmerio.app.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import io.github.jan.supabase.SupabaseClient;

import okhttp3.OkHttpClient;

public final class AppProvidesModule_ProvideOkHttpClientFactory implements Factory<OkHttpClient> {
  private final Provider<SupabaseClient> supabaseClientProvider;

  private AppProvidesModule_ProvideOkHttpClientFactory(
      Provider<SupabaseClient> supabaseClientProvider) {
    this.supabaseClientProvider = supabaseClientProvider;
  }

  @Override
  public OkHttpClient get() {
    return provideOkHttpClient(supabaseClientProvider.get());
  }

  public static AppProvidesModule_ProvideOkHttpClientFactory create(
      Provider<SupabaseClient> supabaseClientProvider) {
    return new AppProvidesModule_ProvideOkHttpClientFactory(supabaseClientProvider);
  }

  public static OkHttpClient provideOkHttpClient(SupabaseClient supabaseClient) {
    // A null client from the module throws here rather than reaching the classes that asked for
    // it.
    return Preconditions.checkNotNullFromProvides(AppProvidesModule.INSTANCE.provideOkHttpClient(supabaseClient));
  }
}
