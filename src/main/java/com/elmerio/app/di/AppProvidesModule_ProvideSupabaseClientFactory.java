/*
 * Provides the SupabaseClient with no inputs by calling the module's provideSupabaseClient. The
 * OkHttpClient factory takes its SupabaseClient through a provider of this type.
 */
package com.elmerio.app.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import io.github.jan.supabase.SupabaseClient;

public final class AppProvidesModule_ProvideSupabaseClientFactory implements Factory<SupabaseClient> {
  @Override
  public SupabaseClient get() {
    return provideSupabaseClient();
  }

  /**
   * Returns the single stateless factory held by InstanceHolder; every caller shares it.
   */
  public static AppProvidesModule_ProvideSupabaseClientFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static SupabaseClient provideSupabaseClient() {
    return Preconditions.checkNotNullFromProvides(AppProvidesModule.INSTANCE.provideSupabaseClient());
  }

  private static final class InstanceHolder {
    static final AppProvidesModule_ProvideSupabaseClientFactory INSTANCE = new AppProvidesModule_ProvideSupabaseClientFactory();
  }
}
