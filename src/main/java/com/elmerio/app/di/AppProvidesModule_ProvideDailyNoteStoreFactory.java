/*
 * Builds the DataStore of Preferences for daily notes: get() pulls a Context from the injected
 * provider and passes it to the module's provideDailyNoteStore, rejecting a null result. No value
 * is cached in this factory, so every get() calls the module method again.
 */
package com.elmerio.app.di;

import android.content.Context;

import androidx.datastore.core.DataStore;
import androidx.datastore.preferences.core.Preferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class AppProvidesModule_ProvideDailyNoteStoreFactory implements Factory<DataStore<Preferences>> {
  private final Provider<Context> contextProvider;

  private AppProvidesModule_ProvideDailyNoteStoreFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public DataStore<Preferences> get() {
    // The Context is fetched on each get(), not when the factory is created.
    return provideDailyNoteStore(contextProvider.get());
  }

  public static AppProvidesModule_ProvideDailyNoteStoreFactory create(
      Provider<Context> contextProvider) {
    return new AppProvidesModule_ProvideDailyNoteStoreFactory(contextProvider);
  }

  public static DataStore<Preferences> provideDailyNoteStore(Context context) {
    return Preconditions.checkNotNullFromProvides(AppProvidesModule.INSTANCE.provideDailyNoteStore(context));
  }
}
