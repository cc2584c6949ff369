package com.elmerio.app.presentation.home;

public final class HomeViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  /**
   * Name of the class used as the lazy map key; the field below keeps a reference to its type.
   */
  public static String lazyClassKeyName = "com.elmerio.app.presentation.home.HomeViewModel";

  /**
   * The typed field keeps the class referenced, which the string alone would not.
   */
  static HomeViewModel keepFieldType;
}
