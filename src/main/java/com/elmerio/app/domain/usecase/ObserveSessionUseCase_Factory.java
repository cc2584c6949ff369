/*
 * Constructs ObserveSessionUseCase from the AuthRepository supplied by its provider. get() fetches
 * the repository and calls newInstance, which invokes the constructor directly.
 * AppViewModel_Factory receives these use cases through a provider.
 */
package com.elmerio.app.domain.usecase;

import com.elmerio.app.domain.repository.AuthRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ObserveSessionUseCase_Factory implements Factory<ObserveSessionUseCase> {
  private final Provider<AuthRepository> authRepositoryProvider;

  private ObserveSessionUseCase_Factory(Provider<AuthRepository> authRepositoryProvider) {
    this.authRepositoryProvider = authRepositoryProvider;
  }

  @Override
  public ObserveSessionUseCase get() {
    return newInstance(authRepositoryProvider.get());
  }

  public static ObserveSessionUseCase_Factory create(
      Provider<AuthRepository> authRepositoryProvider) {
    return new ObserveSessionUseCase_Factory(authRepositoryProvider);
  }

  /**
   * There is no null check here, unlike the module-provided bindings, because a constructor call
   * cannot return null.
   */
  public static ObserveSessionUseCase newInstance(AuthRepository repo) {
    return new ObserveSessionUseCase(repo);
  }
}
