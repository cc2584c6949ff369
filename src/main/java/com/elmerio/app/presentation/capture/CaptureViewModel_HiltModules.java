package com.elmerio.app.presentation.capture;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

/**
 * Dagger modules that register {@link CaptureViewModel} in the ViewModel map.
 */
public final class CaptureViewModel_HiltModules {
  private CaptureViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Puts CaptureViewModel into the ViewModel map under a class key that is resolved lazily.
     */
    @Binds
    @IntoMap
    @LazyClassKey(CaptureViewModel.class)
    public abstract ViewModel binds(CaptureViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * Adds the same key with the value true, so the key set lists CaptureViewModel.
     */
    @Provides
    @IntoMap
    @LazyClassKey(CaptureViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
