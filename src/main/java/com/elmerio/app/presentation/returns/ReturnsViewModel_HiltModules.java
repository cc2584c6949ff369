package com.elmerio.app.presentation.returns;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

/**
 * Dagger modules that register {@link ReturnsViewModel} in the ViewModel map.
 */
public final class ReturnsViewModel_HiltModules {
  private ReturnsViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Puts ReturnsViewModel into the ViewModel map under a class key that is resolved lazily.
     */
    @Binds
    @IntoMap
    @LazyClassKey(ReturnsViewModel.class)
    public abstract ViewModel binds(ReturnsViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * Adds the same key with the value true, so the key set lists ReturnsViewModel.
     */
    @Provides
    @IntoMap
    @LazyClassKey(ReturnsViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
