/*
 * Assembles AppViewModel from four dependencies: the session-observing and sign-out use cases,
 * plus the profile and daily-note repositories. create() stores one provider per dependency. Each
 * get() pulls a value from all four providers and then calls newInstance, so nothing is built
 * until a view model is requested. The Hilt modules in this package register AppViewModel in the
 * view-model map that makes those requests.
 */
package com.elmerio.app.presentation.app;

import com.elmerio.app.domain.repository.DailyNoteRepository;
import com.elmerio.app.domain.repository.ProfileRepository;
import com.elmerio.app.domain.usecase.ObserveSessionUseCase;
import com.elmerio.app.domain.usecase.SignOutUseCase;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AppViewModel_Factory implements Factory<AppViewModel> {
  /**
   * Each provider field is read only inside get(), so creating the dependencies waits until the
   * view model is actually built.
   */
  private final Provider<ObserveSessionUseCase> observeSessionUseCaseProvider;

  private final Provider<SignOutUseCase> signOutUseCaseProvider;

  private final Provider<ProfileRepository> profileRepositoryProvider;

  private final Provider<DailyNoteRepository> dailyNoteRepositoryProvider;

  private AppViewModel_Factory(Provider<ObserveSessionUseCase> observeSessionUseCaseProvider,
      Provider<SignOutUseCase> signOutUseCaseProvider,
      Provider<ProfileRepository> profileRepositoryProvider,
      Provider<DailyNoteRepository> dailyNoteRepositoryProvider) {
    this.observeSessionUseCaseProvider = observeSessionUseCaseProvider;
    this.signOutUseCaseProvider = signOutUseCaseProvider;
    this.profileRepositoryProvider = profileRepositoryProvider;
    this.dailyNoteRepositoryProvider = dailyNoteRepositoryProvider;
  }

  @Override
  public AppViewModel get() {
    // Providers are read in constructor order; these arguments must stay aligned with
    // newInstance's parameter order, because two mismatched types would fail to compile, but a
    // reordering of same-typed arguments would not.
    return newInstance(observeSessionUseCaseProvider.get(), signOutUseCaseProvider.get(), profileRepositoryProvider.get(), dailyNoteRepositoryProvider.get());
  }

  public static AppViewModel_Factory create(
      Provider<ObserveSessionUseCase> observeSessionUseCaseProvider,
      Provider<SignOutUseCase> signOutUseCaseProvider,
      Provider<ProfileRepository> profileRepositoryProvider,
      Provider<DailyNoteRepository> dailyNoteRepositoryProvider) {
    return new AppViewModel_Factory(observeSessionUseCaseProvider, signOutUseCaseProvider, profileRepositoryProvider, dailyNoteRepositoryProvider);
  }

  /**
   * Direct construction path for callers that already hold concrete dependencies; it performs no
   * null checks of its own.
   */
  public static AppViewModel newInstance(ObserveSessionUseCase observeSessionUseCase,
      SignOutUseCase signOutUseCase, ProfileRepository profileRepository,
      DailyNoteRepository dailyNoteRepository) {
    return new AppViewModel(observeSessionUseCase, signOutUseCase, profileRepository, dailyNoteRepository);
  }
}
