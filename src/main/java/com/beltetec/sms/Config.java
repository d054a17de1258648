package com.beltetec.sms;

import android.content.Context;
import android.content.SharedPreferences;

/** Tudo que fica guardado aqui, uma chave por vez. */
final class Config {

  /** O servidor. */
  static final String SERVIDOR = "https://app.servidor.example/api/sms-celular.php";

  /** Só o domínio do servidor. */
  static final String SERVIDOR_CURTO = "app.servidor.example";

  /** O endereço em uso: {@link #SERVIDOR}, a menos que a chave "servidor" aponte outro. */
  static String servidor(Context contexto) {
    return prefs(contexto).getString("servidor", SERVIDOR);
  }

  private static SharedPreferences prefs(Context contexto) {
    // Application context, so any context works; every key lives in the one private file
    // "gateway".
    return contexto.getApplicationContext().getSharedPreferences("gateway", Context.MODE_PRIVATE);
  }

  static String token(Context contexto) {
    return prefs(contexto).getString("token", "");
  }

  static boolean ligado(Context contexto) {
    // Paired means a non-empty token, so esquece makes this false.
    return !token(contexto).isEmpty();
  }

  /** Pareamento: guarda o token, o id e em que hora virou ligado. */
  static void guardaLigacao(Context contexto, String token, long idAparelho) {
    // apply updates memory at once and writes to disk in the background.
    prefs(contexto).edit()
            .putString("token", token)
            .putLong("aparelho", idAparelho)
            .putLong("ligado_em", System.currentTimeMillis())
            .apply();
  }

  /** Desligar: apaga o token, o id, a hora do pareamento e os segurados. */
  static void esquece(Context contexto) {
    // pausado, chip, ultima_conversa and problema are kept after unpairing.
    prefs(contexto).edit()
            .remove("token").remove("aparelho").remove("ligado_em").remove("segurados_hora")
            .apply();
  }

  /** Quando foi o pareamento. 0 = nunca foi ligado. */
  static long ligadoEm(Context contexto) {
    return prefs(contexto).getLong("ligado_em", 0);
  }

  /** Quantos SMS ficaram segurados na última hora. */
  static int seguradosHora(Context contexto) {
    return prefs(contexto).getInt("segurados_hora", 0);
  }

  static void seguradosHora(Context contexto, int quantos) {
    prefs(contexto).edit().putInt("segurados_hora", quantos).apply();
  }

  /** A fila daqui está pausada? */
  static boolean pausado(Context contexto) {
    return prefs(contexto).getBoolean("pausado", false);
  }

  static void pausa(Context contexto, boolean sim) {
    prefs(contexto).edit().putBoolean("pausado", sim).apply();
  }

  /**
   * Qual subscription (id do SubscriptionManager) sai pela frente. -1 = sem preferência, usa
   * o padrão do sistema.
   */
  static int chip(Context contexto) {
    // -1 means no choice; any other value is used as a subscription id in Aparelho.chip.
    return prefs(contexto).getInt("chip", -1);
  }

  static void escolheChip(Context contexto, int subscription) {
    prefs(contexto).edit().putInt("chip", subscription).apply();
  }

  /** Última conversa com o servidor. 0 = nunca. */
  static long ultimaConversa(Context contexto) {
    return prefs(contexto).getLong("ultima_conversa", 0);
  }

  static void conversou(Context contexto) {
    // Wall-clock time, so a change to the device clock shifts it.
    prefs(contexto).edit().putLong("ultima_conversa", System.currentTimeMillis()).apply();
  }

  /** O problema guardado, ou vazio. */
  static String problema(Context contexto) {
    return prefs(contexto).getString("problema", "");
  }

  static void problema(Context contexto, String problema) {
    prefs(contexto).edit().putString("problema", problema).apply();
  }

  private Config() {
  }
}
