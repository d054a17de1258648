package com.beltetec.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Religa o gateway depois que o aparelho acaba de ligar. */
public class AoLigar extends BroadcastReceiver {

  @Override
  public void onReceive(Context contexto, Intent intento) {
    // Runs for any broadcast sent to this receiver, because the intent's action is never checked.
    GatewayService.liga(contexto);
  }
}
