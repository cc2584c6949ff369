/*
 * Supplies the key-set entry for ReturnsViewModel as a Factory. create returns a single shared
 * instance held by a nested holder class. Both get and provide end in KeyModule.provide, which
 * returns true.
 */
package com.elmerio.app.presentation.returns;

import dagger.internal.Factory;

public final class ReturnsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static ReturnsViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return ReturnsViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final ReturnsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new ReturnsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
