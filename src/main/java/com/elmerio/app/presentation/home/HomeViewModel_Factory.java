/*
 * Builds a HomeViewModel from two repository providers that are kept from construction on. Each
 * get call asks both providers for a value and passes them to newInstance, which runs the
 * view-model constructor. Outside callers reach a factory only through create, since the
 * constructor is private.
 */
package com.elmerio.app.presentation.home;

import com.elmerio.app.domain.repository.DailyNoteRepository;
import com.elmerio.app.domain.repository.ParcelArchiveRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class HomeViewModel_Factory implements Factory<HomeViewModel> {
  private final Provider<DailyNoteRepository> dailyNoteRepositoryProvider;

  private final Provider<ParcelArchiveRepository> parcelArchiveRepositoryProvider;

  private HomeViewModel_Factory(Provider<DailyNoteRepository> dailyNoteRepositoryProvider,
      Provider<ParcelArchiveRepository> parcelArchiveRepositoryProvider) {
    this.dailyNoteRepositoryProvider = dailyNoteRepositoryProvider;
    this.parcelArchiveRepositoryProvider = parcelArchiveRepositoryProvider;
  }

  @Override
  public HomeViewModel get() {
    // The daily-note provider is asked before the parcel-archive provider, because Java evaluates
    // arguments left to right.
    return newInstance(dailyNoteRepositoryProvider.get(), parcelArchiveRepositoryProvider.get());
  }

  public static HomeViewModel_Factory create(
      Provider<DailyNoteRepository> dailyNoteRepositoryProvider,
      Provider<ParcelArchiveRepository> parcelArchiveRepositoryProvider) {
    return new HomeViewModel_Factory(dailyNoteRepositoryProvider, parcelArchiveRepositoryProvider);
  }

  public static HomeViewModel newInstance(DailyNoteRepository dailyNoteRepository,
      ParcelArchiveRepository parcelArchiveRepository) {
    return new HomeViewModel(dailyNoteRepository, parcelArchiveRepository);
  }
}
