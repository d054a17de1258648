package com.beltetec.sms;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;
import android.telephony.SignalStrength;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** O que conta sobre o "telefone": permissões e os chips. */
final class Aparelho {

  /** Tem esta permissão? */
  static boolean tem(Context contexto, String permissao) {
    return contexto.checkSelfPermission(permissao) == PackageManager.PERMISSION_GRANTED;
  }

  /** As permissões que o gateway precisa. */
  static JSONObject permissoes(Context contexto) {
    JSONObject p = new JSONObject();
    try {
      // All three are needed; SEND_SMS without READ_PHONE_STATE still reports false.
      p.put("sms", tem(contexto, Manifest.permission.SEND_SMS)
              && tem(contexto, Manifest.permission.RECEIVE_SMS)
              && tem(contexto, Manifest.permission.READ_PHONE_STATE));
      // Before Android 13 POST_NOTIFICATIONS is not a runtime permission, so it counts as granted
      // there.
      boolean notifTem = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
              || tem(contexto, Manifest.permission.POST_NOTIFICATIONS);
      // permissão dada não basta: as notificações deste app podem estar bloqueadas
      NotificationManager gerenciador = contexto.getSystemService(NotificationManager.class);
      // With no NotificationManager, only the permission decides.
      p.put("notificacoes", notifTem && (gerenciador == null || gerenciador.areNotificationsEnabled()));
      PowerManager pm = (PowerManager) contexto.getSystemService(Context.POWER_SERVICE);
      // A missing PowerManager counts as not exempt from battery optimization.
      p.put("bateria", pm != null && pm.isIgnoringBatteryOptimizations(contexto.getPackageName()));
      // Always true; todasPermissoes does not read this key.
      p.put("iniciar", true);
    } catch (Exception ignorava) {
    }
    return p;
  }

  static boolean todasPermissoes(Context contexto) {
    JSONObject p = permissoes(contexto);
    // Keys missing after a failure in permissoes read as false, so a partial result fails this
    // check.
    return p.optBoolean("sms") && p.optBoolean("notificacoes") && p.optBoolean("bateria");
  }

  /** Que chip está valendo e como está o sinal dele. */
  static JSONObject chip(Context contexto) {
    JSONObject c = new JSONObject();
    try {
      TelephonyManager tm = (TelephonyManager) contexto.getSystemService(Context.TELEPHONY_SERVICE);
      int escolhido = Config.chip(contexto);
      // Pins the manager to the chosen subscription; -1 keeps the system default.
      if (tm != null && escolhido >= 0) tm = tm.createForSubscriptionId(escolhido);
      // pronto só com o chip em SIM_STATE_READY
      if (tm != null) {
        c.put("pronto", tm.getSimState() == TelephonyManager.SIM_STATE_READY);
        c.put("operadora", tm.getSimOperatorName());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
          SignalStrength sinal = tm.getSignalStrength();
          if (sinal != null) c.put("sinal", sinal.getLevel());   // 0 a 4; 0 = sem sinal nenhum
        }
        // o chip escolhido; sem escolha, o primeiro da lista
        for (JSONObject escolha : listaChips(contexto)) {
          // With a choice, other chips are skipped; if the chosen id is not active, the loop ends
          // and "final" is never set.
          if (escolhido >= 0 && escolha.optInt("id") != escolhido) continue;
          if (!escolha.optString("final").isEmpty()) {
            c.put("final", escolha.optString("final"));
          }
          // Falls back to the subscription's carrier name when the SIM reports an empty operator
          // name.
          if (c.optString("operadora").isEmpty()) c.put("operadora", escolha.optString("operadora"));
          return c;
        }
      }
    } catch (Exception ignorava) {
    }
    return c;
  }

  /** Todos os chips instalados no aparelho (pra quem tem mais de um), com operadora, slot e os
   *  4 últimos dígitos do número quando o aparelho passa. */
  static List<JSONObject> listaChips(Context contexto) {
    List<JSONObject> chips = new ArrayList<>();
    // Without READ_PHONE_STATE the list is empty rather than an exception.
    if (!tem(contexto, Manifest.permission.READ_PHONE_STATE)) return chips;
    try {
      SubscriptionManager assinaturas = contexto.getSystemService(SubscriptionManager.class);
      List<SubscriptionInfo> ativos = assinaturas == null ? null : assinaturas.getActiveSubscriptionInfoList();
      if (ativos == null) return chips;
      for (SubscriptionInfo s : ativos) {
        JSONObject c = new JSONObject();
        c.put("id", s.getSubscriptionId());
        // Slot index is 0-based, so the first slot becomes 1; an invalid slot (-1) becomes 0.
        c.put("slot", s.getSimSlotIndex() + 1);
        // A null carrier name becomes the text "null", not an empty string.
        c.put("operadora", String.valueOf(s.getCarrierName()));
        String numero;
        try {
          // Some devices throw on the number lookup; that is treated as having no number.
          numero = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                  ? assinaturas.getPhoneNumber(s.getSubscriptionId())
                  : s.getNumber();
        } catch (Exception aparelhoNaoPassa) {
          numero = "";
        }
        // só os 4 últimos dígitos, pra saber qual é qual
        c.put("final", numero != null && numero.length() >= 4 ? numero.substring(numero.length() - 4) : "");
        chips.add(c);
      }
    } catch (Exception ignorava) {
    }
    // An exception midway returns the chips read so far.
    return chips;
  }

  /** {@link #listaChips} no formato de array JSON. */
  static JSONArray chipsJson(Context contexto) {
    JSONArray a = new JSONArray();
    for (JSONObject c : listaChips(contexto)) a.put(c);
    return a;
  }

  private Aparelho() {
  }
}
