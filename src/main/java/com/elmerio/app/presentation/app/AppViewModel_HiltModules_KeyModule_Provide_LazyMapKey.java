package com.elmerio.app.presentation.app;

/**
 * Holds the class key name used by the lazy map binding of AppViewModel.
 */
public final class AppViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  /**
   * Must match AppViewModel's fully qualified name, or this key finds nothing.
   */
  public static String lazyClassKeyName = "com.elmerio.app.presentation.app.AppViewModel";

  static AppViewModel keepFieldType;
}
