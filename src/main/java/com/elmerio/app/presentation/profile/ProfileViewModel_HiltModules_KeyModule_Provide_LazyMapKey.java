package com.elmerio.app.presentation.profile;

public final class ProfileViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  /**
   * Name of the class used as the lazy map key; the field below keeps a reference to its type.
   */
  public static String lazyClassKeyName = "com.elmerio.app.presentation.profile.ProfileViewModel";

  /**
   * The typed field keeps the class referenced, which the string alone would not.
   */
  static ProfileViewModel keepFieldType;
}
