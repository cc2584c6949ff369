/*
 * Builds a ReturnsViewModel from a single package-repository provider. Each get call asks the
 * provider for a repository and passes it to newInstance, which runs the constructor. create wraps
 * a provider in a new factory, because the constructor is private.
 */
package com.elmerio.app.presentation.returns;

import com.elmerio.app.domain.repository.PackageRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ReturnsViewModel_Factory implements Factory<ReturnsViewModel> {
  private final Provider<PackageRepository> packageRepositoryProvider;

  private ReturnsViewModel_Factory(Provider<PackageRepository> packageRepositoryProvider) {
    this.packageRepositoryProvider = packageRepositoryProvider;
  }

  @Override
  public ReturnsViewModel get() {
    return newInstance(packageRepositoryProvider.get());
  }

  public static ReturnsViewModel_Factory create(
      Provider<PackageRepository> packageRepositoryProvider) {
    return new ReturnsViewModel_Factory(packageRepositoryProvider);
  }

  public static ReturnsViewModel newInstance(PackageRepository packageRepository) {
    return new ReturnsViewModel(packageRepository);
  }
}
