package com.elmerio.app.presentation.auth.login;

/**
 * Holds the class key name used by the lazy map binding of LoginViewModel.
 */
public final class LoginViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  /**
   * Must equal LoginViewModel's fully qualified class name, or lookups by this key miss.
   */
  public static String lazyClassKeyName = "com.elmerio.app.presentation.auth.login.LoginViewModel";

  static LoginViewModel keepFieldType;
}
