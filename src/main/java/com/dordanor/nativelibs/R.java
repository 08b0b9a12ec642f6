package com.dordanor.nativelibs;

/**
 * Wrapper class for nativelibs module.
 */
public final class R {

  private R() {}
}
