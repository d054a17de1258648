/*
 * The gateway itself: a foreground service with one ongoing notification and one background
 * thread. Round after round the thread reports the pending states and received SMS to the server,
 * then long-polls the server's queue and sends each SMS through the chosen chip. Results come back
 * through ResultadoSms. The thread ends when the service stops or the pairing is gone.
 */
package com.beltetec.sms;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.telephony.SmsManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** O gateway: busca a fila no servidor, manda pelo chip e conta o que aconteceu. */
public class GatewayService extends Service {

    private static final int NOTIFICACAO = 1;
    private static final String CANAL = "canal_estado";
    /** Quantos segundos a fila pode segurar a conversa esperando SMS. */
    private static final int ESPERA_FILA = 30;
    /** Quantos segundos esperar entre rodadas quando nada segura (pausado, sem conexão). */
    private static final int PAUSA = 5;

    /** O serviço rodando agora, ou null. */
    private static volatile GatewayService ativo;

    private volatile boolean parar;
    private Thread rodadas;

    /** Liga o gateway, se o aparelho está pareado com o servidor. */
    static void liga(Context ctx) {
        if (Config.ligado(ctx)) ctx.startForegroundService(new Intent(ctx, GatewayService.class));
    }

    static void desliga(Context ctx) {
        ctx.stopService(new Intent(ctx, GatewayService.class));
    }

    /** Refaz o texto da notificação, se o gateway está rodando. */
    static void atualizaNotificacao(Context ctx) {
        if (ativo == null) return;
        ctx.getSystemService(NotificationManager.class).notify(NOTIFICACAO, notificacao(ctx));
    }

    private static Notification notificacao(Context ctx) {
        JSONObject hoje = Banco.de(ctx).hoje();
        String problema = Config.problema(ctx);
        String texto = (Config.pausado(ctx) ? "Pausado · " : "")
                + (problema.isEmpty() ? "" : problema + " · ")
                + "Hoje: " + hoje.optLong("enviados") + " enviados, " + hoje.optLong("entregues")
                + " entregues, " + hoje.optLong("falharam") + " falharam, "
                + hoje.optLong("na_fila") + " na fila";
        return new Notification.Builder(ctx, CANAL)
                .setSmallIcon(R.drawable.ic_notificacao)
                .setContentTitle(ctx.getString(R.string.nome_app))
                .setContentText(texto)
                .setOngoing(true)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ativo = this;
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                CANAL, getString(R.string.canal_estado), NotificationManager.IMPORTANCE_LOW));
        startForeground(NOTIFICACAO, notificacao(this));
        if (rodadas == null) {
            rodadas = new Thread(this::roda, "gateway");
            rodadas.start();
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        parar = true;
        ativo = null;
        if (rodadas != null) rodadas.interrupt();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void roda() {
        Banco banco = Banco.de(this);
        banco.registra("app", "gateway iniciado");
        long limpou = 0;
        while (!parar && Config.ligado(this)) {
            if (System.currentTimeMillis() - limpou > 60 * 60 * 1000) {
                banco.limpaAntigos();
                limpou = System.currentTimeMillis();
            }
            boolean segurou;
            try {
                segurou = rodada(banco);
            } catch (JSONException e) {
                segurou = false;
            }
            atualizaNotificacao(this);
            if (!segurou) {
                try {
                    Thread.sleep(PAUSA * 1000);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        // A stopped service is already gone; only a lost pairing stops it from here.
        if (!parar) stopSelf();
    }

    /** Uma rodada. Devolve true quando a fila segurou a conversa, e então não precisa esperar. */
    private boolean rodada(Banco banco) throws JSONException {
        JSONArray estados = banco.avisosPendentes();
        if (estados.length() > 0) {
            if (chama(banco, "estado", new JSONObject().put("itens", estados), 0) == null) return false;
            banco.avisado(estados);
        }
        JSONArray recebidos = banco.recebidosPendentes();
        if (recebidos.length() > 0) {
            if (chama(banco, "recebidos", new JSONObject().put("itens", recebidos), 0) == null) return false;
            banco.recebidosAvisados(recebidos);
        }
        if (!Aparelho.tem(this, Manifest.permission.SEND_SMS)) {
            return problema(banco, "Falta a permissão de SMS. Abra o app e permita.");
        }
        if (Config.pausado(this)) return problema(banco, "");
        Servidor.Resposta fila = chama(banco, "fila", new JSONObject(), ESPERA_FILA);
        if (fila == null) return false;
        problema(banco, "");
        Config.seguradosHora(this, fila.corpo.optInt("segurados"));
        JSONArray lista = fila.corpo.optJSONArray("sms");
        for (int i = 0; lista != null && i < lista.length() && !parar; i++) {
            envia(banco, lista.getJSONObject(i));
        }
        return true;
    }

    /** Uma conversa com o servidor: a resposta quando deu 2xx, senão guarda o problema e dá null. */
    private Servidor.Resposta chama(Banco banco, String acao, JSONObject corpo, int esperaSeg) {
        Servidor.Resposta r = Servidor.chama(this, acao, corpo, esperaSeg);
        if (r.ok()) return r;
        if (r.codigo == 0) {
            problema(banco, "Sem conexão com o servidor.");
        } else if (r.codigo == 401 || r.codigo == 403) {
            problema(banco, "O servidor recusou este aparelho. Ligue de novo com um código novo.");
        } else {
            problema(banco, "O servidor respondeu com erro " + r.codigo + ".");
        }
        return null;
    }

    /** Guarda o problema (vazio: nenhum) e anota no registro quando ele muda. Sempre false. */
    private boolean problema(Banco banco, String problema) {
        if (problema.equals(Config.problema(this))) return false;
        Config.problema(this, problema);
        banco.registra(problema.isEmpty() ? "app" : "problema",
                problema.isEmpty() ? "voltou a funcionar" : problema);
        return false;
    }

    /** Guarda o SMS da fila e manda pelo chip escolhido, com uma intenção de envio e uma de
     *  entrega por parte. Id repetido não sai de novo. */
    private void envia(Banco banco, JSONObject sms) {
        long id = sms.optLong("id");
        String numero = sms.optString("numero");
        String texto = sms.optString("texto");
        if (!banco.novo(id, numero, texto, sms.optString("origem"))) return;
        try {
            int chip = Config.chip(this);
            SmsManager sm = chip < 0 ? SmsManager.getDefault() : SmsManager.getSmsManagerForSubscriptionId(chip);
            ArrayList<String> partes = sm.divideMessage(texto);
            banco.partes(id, partes.size());
            ArrayList<PendingIntent> enviados = new ArrayList<>();
            ArrayList<PendingIntent> entregues = new ArrayList<>();
            for (int p = 0; p < partes.size(); p++) {
                enviados.add(ResultadoSms.intencao(this, id, p, ResultadoSms.ENVIADO));
                entregues.add(ResultadoSms.intencao(this, id, p, ResultadoSms.ENTREGUE));
            }
            sm.sendMultipartTextMessage(numero, null, partes, enviados, entregues);
            banco.registra("envio", "#" + id + " entregue ao chip em " + partes.size() + " parte(s)");
        } catch (Exception e) {
            banco.falhou(id, "o aparelho não conseguiu mandar: " + e.getMessage());
            banco.registra("falha", "#" + id + " o aparelho não conseguiu mandar: " + e.getMessage());
        }
    }
}
