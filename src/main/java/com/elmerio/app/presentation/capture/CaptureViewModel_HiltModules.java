/*
 * Registers CaptureViewModel with Hilt through two Dagger modules that use the same lazy class
 * key. BindsModule puts the view model into the ViewModel map of the view-model component.
 * KeyModule adds that key to a key set in the activity-retained component, which marks the class
 * for Hilt's ViewModel factory.
 */
package com.elmerio.app.presentation.capture;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

/**
 * Dagger modules that register {@link CaptureViewModel} in the ViewModel map.
 */
public final class CaptureViewModel_HiltModules {
  private CaptureViewModel_HiltModules() {
  }

  @dagger.Module
  @InstallIn(ViewModelComponent.class)
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(CaptureViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(CaptureViewModel vm);
  }

  @dagger.Module
  @InstallIn(ActivityRetainedComponent.class)
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(CaptureViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // The boolean carries no data; only the key's presence in the set matters.
      return true;
    }
  }
}
