/*
 * Yields the PackageApiService by taking a Retrofit from its provider and passing it to the
 * module's providePackageApiService, which decides how the service is built. The factory stores
 * only the provider, so each get() asks for Retrofit again.
 */
package com.elmerio.app.di;

import com.elmerio.app.data.api.PackageApiService;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import retrofit2.Retrofit;

public final class AppProvidesModule_ProvidePackageApiServiceFactory implements Factory<PackageApiService> {
  private final Provider<Retrofit> retrofitProvider;

  private AppProvidesModule_ProvidePackageApiServiceFactory(Provider<Retrofit> retrofitProvider) {
    this.retrofitProvider = retrofitProvider;
  }

  @Override
  public PackageApiService get() {
    return providePackageApiService(retrofitProvider.get());
  }

  public static AppProvidesModule_ProvidePackageApiServiceFactory create(
      Provider<Retrofit> retrofitProvider) {
    return new AppProvidesModule_ProvidePackageApiServiceFactory(retrofitProvider);
  }

  /**
   * Static entry point for a caller that already holds a Retrofit; the null check makes a missing
   * service fail at injection time.
   */
  public static PackageApiService providePackageApiService(Retrofit retrofit) {
    return Preconditions.checkNotNullFromProvides(AppProvidesModule.INSTANCE.providePackageApiService(retrofit));
  }
}
