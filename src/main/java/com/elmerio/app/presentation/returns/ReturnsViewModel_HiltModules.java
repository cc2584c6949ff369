/*
 * Registers ReturnsViewModel with Hilt through two Dagger modules that use one shared lazy class
 * key. BindsModule places the view model in the ViewModel map of the view-model component.
 * KeyModule adds the same key to a key set in the activity-retained component, which marks the
 * class for Hilt's ViewModel factory.
 */
package com.elmerio.app.presentation.returns;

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
 * Dagger modules that register {@link ReturnsViewModel} in the ViewModel map.
 */
public final class ReturnsViewModel_HiltModules {
  private ReturnsViewModel_HiltModules() {
  }

  @dagger.Module
  @InstallIn(ViewModelComponent.class)
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(ReturnsViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(ReturnsViewModel vm);
  }

  @dagger.Module
  @InstallIn(ActivityRetainedComponent.class)
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(ReturnsViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // Only the presence of the key in the set matters, so this value is always true.
      return true;
    }
  }
}
