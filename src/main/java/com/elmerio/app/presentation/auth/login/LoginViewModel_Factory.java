/*
 * Builds LoginViewModel from a single SignInWithGoogleUseCase. create() keeps its provider, and
 * each get() fetches the use case and passes it to newInstance, which calls the constructor
 * directly.
 */
package com.elmerio.app.presentation.auth.login;

import com.elmerio.app.domain.usecase.SignInWithGoogleUseCase;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class LoginViewModel_Factory implements Factory<LoginViewModel> {
  private final Provider<SignInWithGoogleUseCase> signInWithGoogleUseCaseProvider;

  private LoginViewModel_Factory(
      Provider<SignInWithGoogleUseCase> signInWithGoogleUseCaseProvider) {
    this.signInWithGoogleUseCaseProvider = signInWithGoogleUseCaseProvider;
  }

  @Override
  public LoginViewModel get() {
    // A use case is requested from the provider on every get(); whether callers share one depends
    // on that provider's binding.
    return newInstance(signInWithGoogleUseCaseProvider.get());
  }

  public static LoginViewModel_Factory create(
      Provider<SignInWithGoogleUseCase> signInWithGoogleUseCaseProvider) {
    return new LoginViewModel_Factory(signInWithGoogleUseCaseProvider);
  }

  public static LoginViewModel newInstance(SignInWithGoogleUseCase signInWithGoogle) {
    return new LoginViewModel(signInWithGoogle);
  }
}
