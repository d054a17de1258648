package com.beltetec.sms;

/**
 * Holds only the version; the private constructor blocks instances.
 */
final class BuildConfigLeve {

  /** A versão do app. */
  static final String VERSAO = "1.0.1";

  private BuildConfigLeve() {
  }
}
