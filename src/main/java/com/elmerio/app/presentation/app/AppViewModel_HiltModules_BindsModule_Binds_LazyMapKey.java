package com.elmerio.app.presentation.app;

/**
 * Holds the class key name used by the lazy map binding of AppViewModel.
 */
public final class AppViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  /**
   * Must equal AppViewModel's fully qualified class name, or lookups by this key miss.
   */
  public static String lazyClassKeyName = "com.elmerio.app.presentation.app.AppViewModel";

  static AppViewModel keepFieldType;
}
