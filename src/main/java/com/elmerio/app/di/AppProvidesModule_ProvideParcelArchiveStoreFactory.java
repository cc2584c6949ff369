/*
 * Creates the DataStore of Preferences for the parcel archive by passing a Context from the
 * provider to the module's provideParcelArchiveStore. It has the same shape as the daily-note
 * store factory, but it calls a different module method, so the two stores come from separate
 * module calls.
 */
package com.elmerio.app.di;

import android.content.Context;

import androidx.datastore.core.DataStore;
import androidx.datastore.preferences.core.Preferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class AppProvidesModule_ProvideParcelArchiveStoreFactory implements Factory<DataStore<Preferences>> {
  private final Provider<Context> contextProvider;

  private AppProvidesModule_ProvideParcelArchiveStoreFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public DataStore<Preferences> get() {
    return provideParcelArchiveStore(contextProvider.get());
  }

  public static AppProvidesModule_ProvideParcelArchiveStoreFactory create(
      Provider<Context> contextProvider) {
    return new AppProvidesModule_ProvideParcelArchiveStoreFactory(contextProvider);
  }

  /**
   * Static form for callers that already hold a Context; it throws if the module returns null.
   */
  public static DataStore<Preferences> provideParcelArchiveStore(Context context) {
    return Preconditions.checkNotNullFromProvides(AppProvidesModule.INSTANCE.provideParcelArchiveStore(context));
  }
}
