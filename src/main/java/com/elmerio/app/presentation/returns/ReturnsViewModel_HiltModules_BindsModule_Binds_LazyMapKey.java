package com.elmerio.app.presentation.returns;

public final class ReturnsViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  /**
   * Name of the class used as the lazy map key; the field below keeps a reference to its type.
   */
  public static String lazyClassKeyName = "com.elmerio.app.presentation.returns.ReturnsViewModel";

  /**
   * The typed field keeps the class referenced, which the string alone would not.
   */
  static ReturnsViewModel keepFieldType;
}
