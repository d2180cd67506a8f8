package com.obradex.riddles.fr;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
