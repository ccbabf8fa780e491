package com.velvelia.pushservice;

/** Автоматически сгенерированный класс. Не модифицируйте! */
public final class BuildConfig {
  public final static boolean DEBUG = true;
}
