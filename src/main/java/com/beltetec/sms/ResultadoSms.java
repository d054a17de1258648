/*
 * Builds the PendingIntents attached to each SMS part and receives their broadcasts. The "sent"
 * result comes from the broadcast's result code, and the "delivered" result comes from the status
 * inside the report PDU. Each result becomes a Banco state change plus a log line, and the
 * notification is refreshed at the end.
 */
package com.beltetec.sms;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsMessage;

/** Fica sabendo se cada parte saiu ([ENVIADO]) e se chegou ao celular do cliente
 *  ([ENTREGUE], avisado pela operadora). */
public class ResultadoSms extends BroadcastReceiver {

    /**
     * These strings are both the intent actions set in intencao and the values onReceive
     * dispatches on.
     */
    static final String ENVIADO = "com.beltetec.sms.ENVIADO";
    static final String ENTREGUE = "com.beltetec.sms.ENTREGUE";

    /** Os PendingIntents precisam de requestCodes distintos, senão o Android
     *  reaproveita o mesmo para todas as partes. */
    static PendingIntent intencao(Context ctx, long id, int parte, String qual) {
        Intent i = new Intent(ctx, ResultadoSms.class)
                .setAction(qual).putExtra("id", id).putExtra("parte", parte);
        // Example: id 5, part 2 gives (5*64+2)*2 = 644 for ENVIADO and 645 for ENTREGUE. Codes
        // stay distinct only while parte is below 64 and the result fits in an int.
        int codigo = (int) ((id * 64 + parte) * 2 + (ENTREGUE.equals(qual) ? 1 : 0));
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same code.
        // FLAG_MUTABLE lets the platform add the delivery report's "pdu" and "format" extras.
        return PendingIntent.getBroadcast(ctx, codigo, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    @Override
    public void onReceive(Context ctx, Intent i) {
        // Defaults to 0 when the extra is missing.
        long id = i.getLongExtra("id", 0);
        Banco b = Banco.de(ctx);

        if (ENVIADO.equals(i.getAction())) {
            // The send result is the result code the platform sets on the broadcast.
            int r = getResultCode();
            if (r == android.app.Activity.RESULT_OK) {
                b.parteEnviada(id);
                b.registra("envio", "#" + id + " saiu pelo chip");
            } else {
                b.falhou(id, motivo(r));
                b.registra("falha", "#" + id + " não saiu · " + motivo(r));
            }
        } else if (ENTREGUE.equals(i.getAction())) {
            // -1 stays when there is no PDU or parsing fails. -1 is below 32, so such a report is
            // recorded as delivered.
            int st = -1;
            byte[] pdu = i.getByteArrayExtra("pdu");
            String fmt = i.getStringExtra("format");
            if (pdu != null) try { st = SmsMessage.createFromPdu(pdu, fmt).getStatus(); } catch (Exception ignorado) { }
            if (st < 32) {                  // < 32 é entrega concluída
                b.entregue(id);
                b.registra("entrega", "#" + id + " confirmada pela operadora");
            } else if (st >= 64) {          // >= 64 é falha definitiva
                b.falhou(id, "a operadora não conseguiu entregar");
                b.registra("falha", "#" + id + " a operadora não conseguiu entregar");
            }
        }
        // Runs for every broadcast, whichever branch ran.
        GatewayService.atualizaNotificacao(ctx);
    }

    /**
     * Java matches case labels regardless of their order. GENERIC_FAILURE shares the default text
     * with its numeric code, and the two cases below default are still matched.
     */
    private static String motivo(int r) {
        switch (r) {
            case android.telephony.SmsManager.RESULT_ERROR_RADIO_OFF: return "rádio desligado (modo avião?)";
            case android.telephony.SmsManager.RESULT_ERROR_NO_SERVICE: return "sem sinal da operadora";
            case android.telephony.SmsManager.RESULT_ERROR_NULL_PDU:   return "mensagem inválida";
            case android.telephony.SmsManager.RESULT_ERROR_GENERIC_FAILURE:
            default: return "falha da operadora (código " + r + ")";
            case android.telephony.SmsManager.RESULT_ERROR_SHORT_CODE_NOT_ALLOWED:
                return "número curto não permitido";
            case android.telephony.SmsManager.RESULT_ERROR_LIMIT_EXCEEDED:
                return "limite de SMS do aparelho";
        }
    }
}
