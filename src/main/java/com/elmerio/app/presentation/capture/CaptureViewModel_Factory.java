/*
 * Builds a CaptureViewModel for the dependency graph from three repository providers that are held
 * from construction on. Outside callers get a factory only through create, because the constructor
 * is private. Each get call asks every provider for a value and passes the three to newInstance,
 * which runs the view-model constructor. newInstance can also be called directly when the
 * repositories are already at hand.
 */
package com.elmerio.app.presentation.capture;

import com.elmerio.app.domain.repository.DailyNoteRepository;
import com.elmerio.app.domain.repository.PackageRepository;
import com.elmerio.app.domain.repository.ParcelArchiveRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class CaptureViewModel_Factory implements Factory<CaptureViewModel> {
  /**
   * Providers are stored rather than repositories, so no repository is requested until get runs.
   */
  private final Provider<DailyNoteRepository> dailyNoteRepositoryProvider;

  private final Provider<ParcelArchiveRepository> parcelArchiveRepositoryProvider;

  private final Provider<PackageRepository> packageRepositoryProvider;

  private CaptureViewModel_Factory(Provider<DailyNoteRepository> dailyNoteRepositoryProvider,
      Provider<ParcelArchiveRepository> parcelArchiveRepositoryProvider,
      Provider<PackageRepository> packageRepositoryProvider) {
    this.dailyNoteRepositoryProvider = dailyNoteRepositoryProvider;
    this.parcelArchiveRepositoryProvider = parcelArchiveRepositoryProvider;
    this.packageRepositoryProvider = packageRepositoryProvider;
  }

  @Override
  public CaptureViewModel get() {
    // Java evaluates arguments left to right, so the daily-note provider is asked first, then the
    // parcel-archive one, then the package one.
    return newInstance(dailyNoteRepositoryProvider.get(), parcelArchiveRepositoryProvider.get(), packageRepositoryProvider.get());
  }

  public static CaptureViewModel_Factory create(
      Provider<DailyNoteRepository> dailyNoteRepositoryProvider,
      Provider<ParcelArchiveRepository> parcelArchiveRepositoryProvider,
      Provider<PackageRepository> packageRepositoryProvider) {
    return new CaptureViewModel_Factory(dailyNoteRepositoryProvider, parcelArchiveRepositoryProvider, packageRepositoryProvider);
  }

  public static CaptureViewModel newInstance(DailyNoteRepository dailyNoteRepository,
      ParcelArchiveRepository parcelArchiveRepository, PackageRepository packageRepository) {
    return new CaptureViewModel(dailyNoteRepository, parcelArchiveRepository, packageRepository);
  }
}
