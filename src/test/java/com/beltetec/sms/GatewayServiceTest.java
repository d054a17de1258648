/*
 * Runs GatewayService end to end under Robolectric against the fake panel process from Ajuda. Each
 * test starts with a fresh database, a panel paired with the app and SEND_SMS granted. It then
 * starts the service and waits for lines the panel prints or for sends recorded by the SmsManager
 * shadow. The service's background thread does the network work, so the checks poll with
 * Ajuda.espera instead of asserting at once. The tests cover sending through a chosen SIM,
 * forwarding received SMS, pausing, an unreachable server, starting on boot and the notification
 * text.
 */
package com.beltetec.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.SmsManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
public class GatewayServiceTest {

  private final Application app = RuntimeEnvironment.getApplication();
  private Ajuda.Painel painel;
  private ServiceController<GatewayService> servico;

  @Before
  public void prepara() throws Exception {
    Ajuda.zera();
    painel = new Ajuda.Painel();
    painel.pareia();
    shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
  }

  @After
  public void fecha() {
    // Destroying the service sets its stop flag and interrupts the round thread before the panel
    // process goes away.
    if (servico != null) servico.destroy();
    painel.close();
  }

  private void inicia() {
    // startCommand runs onStartCommand, which creates the channel, posts the foreground
    // notification and starts the round thread.
    servico = Robolectric.buildService(GatewayService.class).create().startCommand(0, 1);
  }

  @Test
  public void smsDaFilaSaiPeloChipEscolhidoEOsEstadosVoltamAoServidor() throws Exception {
    // Subscription id 7 is not negative, so the service takes getSmsManagerForSubscriptionId(7)
    // instead of the default manager.
    Config.escolheChip(app, 7);
    // 200 characters are split into two parts, as the asserts show, with one sent intent and one
    // delivery intent per part.
    long id = painel.enfileira("1188887777", "x".repeat(200));
    inicia();
    ShadowSmsManager chip = shadowOf(SmsManager.getSmsManagerForSubscriptionId(7));
    ShadowSmsManager.TextMultipartParams sms =
            Ajuda.espera("o SMS no chip 7", chip::getLastSentMultipartTextMessageParams);
    assertEquals("1188887777", sms.getDestinationAddress());
    assertEquals(2, sms.getParts().size());
    assertEquals(2, sms.getSentIntents().size());
    assertEquals(2, sms.getDeliveryIntents().size());

    // Both parts must report sent before the row turns "enviado", and a later round reports that
    // state to the panel.
    for (PendingIntent saiu : sms.getSentIntents()) Ajuda.transmite(saiu, Activity.RESULT_OK, null);
    painel.espera("estado: #" + id + " enviado");
    // Delivery status 0 on the first part's report is enough for "entregue".
    Ajuda.transmite(sms.getDeliveryIntents().get(0), Activity.RESULT_OK, 0);
    painel.espera("estado: #" + id + " entregue");
  }

  @Test
  public void smsRecebidoChegaAoServidor() throws Exception {
    // A received-SMS broadcast with one UCS-2 PDU. Its receiver starts the service, which the next
    // assertion checks before the test starts the service by hand.
    Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
            .putExtra("pdus", new Object[] {Ajuda.pdu("Olá, tudo bem?", 0)}).putExtra("format", "3gpp");
    app.sendBroadcast(sms);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(GatewayService.class.getName(),
            shadowOf(app).getNextStartedService().getComponent().getClassName());
    inicia();
    painel.espera("recebido: de 1199998888: Ol");
  }

  @Test
  public void pausadoNadaEBuscadoNemEnviado() throws Exception {
    // While paused, rounds still report received SMS but return before asking for the queue, so
    // the queued SMS is never fetched or sent.
    Config.pausa(app, true);
    painel.enfileira("1188887777", "fica na fila");
    // A pending received SMS makes each round print something, which shows that a round ran.
    Banco.de(app).recebido("1199998888", "marca a rodada", System.currentTimeMillis());
    inicia();
    painel.espera("recebido: de 1199998888");
    // Gives the round half a second for any queue call to show up before checking that none did.
    Thread.sleep(500);
    assertFalse(painel.imprimiu("fila: #"));
    assertNull(shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams());
  }

  @Test
  public void semServidorOProblemaFicaGuardado() throws Exception {
    // With the panel closed no call gets an HTTP reply, so chama gets code 0 and stores "Sem
    // conexão com o servidor.".
    painel.close();
    // A pending received SMS makes the first call of the round the "recebidos" report, which fails
    // at once.
    Banco.de(app).recebido("1199998888", "espera a conexão", System.currentTimeMillis());
    inicia();
    Ajuda.espera("o problema", () -> Config.problema(app).isEmpty() ? null : Config.problema(app));
    assertEquals("Sem conexão com o servidor.", Config.problema(app));
  }

  @Test
  public void aoLigarSoIniciaPareado() {
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(GatewayService.class.getName(),
            shadowOf(app).getNextStartedService().getComponent().getClassName());
    // After Config.esquece the same boot broadcast starts no service.
    Config.esquece(app);
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(shadowOf(app).getNextStartedService());
  }

  @Test
  public void notificacaoMostraOEstado() {
    // Paused, so the text begins with "Pausado · " and, with no problem stored, goes straight on
    // to the day's counts.
    Config.pausa(app, true);
    inicia();
    NotificationManager gerenciador = app.getSystemService(NotificationManager.class);
    assertEquals("Estado do gateway", gerenciador.getNotificationChannel("canal_estado").getName());
    Notification n = shadowOf(servico.get()).getLastForegroundNotification();
    assertEquals(R.drawable.ic_notificacao, n.getSmallIcon().getResId());
    assertEquals("Gateway SMS", n.extras.getString(Notification.EXTRA_TITLE));
    assertTrue(n.extras.getString(Notification.EXTRA_TEXT).startsWith("Pausado · Hoje: 0 enviados"));

    Config.pausa(app, false);
    // The new row counts as queued today. atualizaNotificacao re-posts only because the service is
    // running; it uses id 1, the same id startForeground used.
    Banco.de(app).novo(9, "1188887777", "oi", "painel");
    GatewayService.atualizaNotificacao(app);
    String texto = shadowOf(gerenciador).getNotification(1).extras.getString(Notification.EXTRA_TEXT);
    assertTrue(texto, texto.startsWith("Hoje: 0 enviados") && texto.endsWith("1 na fila"));
  }
}
