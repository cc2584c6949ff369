package com.elmerio.app.presentation.auth.login;

/**
 * Holds the class key name used by the lazy map binding of LoginViewModel.
 */
public final class LoginViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  /**
   * Must match LoginViewModel's fully qualified name, or this key finds nothing.
   */
  public static String lazyClassKeyName = "com.elmerio.app.presentation.auth.login.LoginViewModel";

  static LoginViewModel keepFieldType;
}
