/*
 * Supplies the app-wide CoroutineScope by delegating to the AppProvidesModule object; the factory
 * keeps no state, so one shared factory instance serves every request.
 */
package com.elmerio.app.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import kotlinx.coroutines.CoroutineScope;

public final class AppProvidesModule_ProvideApplicationScopeFactory implements Factory<CoroutineScope> {
  @Override
  public CoroutineScope get() {
    return provideApplicationScope();
  }

  public static AppProvidesModule_ProvideApplicationScopeFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static CoroutineScope provideApplicationScope() {
    // A null result from the module method makes checkNotNullFromProvides throw here instead of
    // injecting null.
    return Preconditions.checkNotNullFromProvides(AppProvidesModule.INSTANCE.provideApplicationScope());
  }

  private static final class InstanceHolder {
    static final AppProvidesModule_ProvideApplicationScopeFactory INSTANCE = new AppProvidesModule_ProvideApplicationScopeFactory();
  }
}
