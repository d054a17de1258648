/*
 * Rebuilds a received SMS from its parts, stores it through Banco with its sender and time, and
 * then starts the gateway service.
 */
package com.beltetec.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

/** Acorda quando entra um SMS, guarda a mensagem e liga o serviço. */
public class SmsRecebido extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // Any other action is ignored.
        if (!Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction())) return;
        SmsMessage[] msgs = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        if (msgs == null || msgs.length == 0) return;

        // Uma mensagem longa chega em partes: juntar tudo de volta.
        StringBuilder corpo = new StringBuilder();
        String remetente = "";
        long quando = System.currentTimeMillis();
        for (SmsMessage m : msgs) {
            if (m == null) continue;
            // The first part that carries a sender address wins.
            if (remetente.isEmpty() && m.getOriginatingAddress() != null) remetente = m.getOriginatingAddress();
            if (m.getMessageBody() != null) corpo.append(m.getMessageBody());
            // The last part with a positive timestamp wins. Without any, the receipt time is kept.
            if (m.getTimestampMillis() > 0) quando = m.getTimestampMillis();
        }

        Banco.de(ctx).recebido(remetente, corpo.toString(), quando);

        // Runs only after the message has been stored.
        GatewayService.liga(ctx);
    }
}
