/*
 * Supplies the kotlinx Json instance by calling AppProvidesModule.INSTANCE.provideJson() and
 * throwing if it returns null.
 */
package com.elmerio.app.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import kotlinx.serialization.json.Json;

public final class AppProvidesModule_ProvideJsonFactory implements Factory<Json> {
  @Override
  public Json get() {
    return provideJson();
  }

  public static AppProvidesModule_ProvideJsonFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static Json provideJson() {
    return Preconditions.checkNotNullFromProvides(AppProvidesModule.INSTANCE.provideJson());
  }

  /**
   * The holder class initializes only when create() first reads INSTANCE, so the shared factory is
   * built once, on demand.
   */
  private static final class InstanceHolder {
    static final AppProvidesModule_ProvideJsonFactory INSTANCE = new AppProvidesModule_ProvideJsonFactory();
  }
}
