/*
 * Exercises the local database through Banco under Robolectric. Each test starts from a fresh
 * Banco holding five queued SMS with ids 1 to 5. State changes are driven either by calling Banco
 * directly or by firing the PendingIntents that ResultadoSms builds, and the raw row is read back
 * with SQL. The three tests cover part counting and repeated ids, how send and delivery results
 * map to states and reasons, and which old rows limpaAntigos deletes.
 */
package com.beltetec.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Application;
import android.database.Cursor;
import android.telephony.SmsManager;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** As regras do banco e dos resultados de cada parte. */
@RunWith(RobolectricTestRunner.class)
public class BancoTest {

  private final Application app = RuntimeEnvironment.getApplication();
  private Banco banco;

  @Before
  public void prepara() throws Exception {
    // Clears the cached Banco singleton by reflection, so Banco.de builds a new one for this
    // test's application instead of reusing the previous test's database.
    Ajuda.zera();
    banco = Banco.de(app);
    for (long id = 1; id <= 5; id++) banco.novo(id, "1188887777", "oi", "painel");
  }

  /**
   * Joins state and reason with a space and trims, so a row with an empty reason reads as just the
   * state, such as "entregue", and a failure reads like "falhou primeiro"; a missing row reads as
   * "apagado".
   */
  private String estado(long id) {
    try (Cursor c = banco.getReadableDatabase().rawQuery(
            "SELECT estado || ' ' || motivo FROM enviados WHERE id = ?", new String[] {"" + id})) {
      return c.moveToFirst() ? c.getString(0).trim() : "apagado";
    }
  }

  /**
   * Builds the intent for part 0 of the given id, as GatewayService does for each part, and fires
   * it with the result code and optional delivery status.
   */
  private void resultado(long id, String qual, int codigo, Integer status) throws Exception {
    Ajuda.transmite(ResultadoSms.intencao(app, id, 0, qual), codigo, status);
  }

  @Test
  public void transicoesDeEstado() {
    // With two parts the row stays "na_fila" after the first part reports sent; only the second
    // parteEnviada moves it to "enviado".
    banco.partes(1, 2);
    banco.parteEnviada(1);
    assertEquals("na_fila", estado(1));
    banco.parteEnviada(1);
    assertEquals("enviado", estado(1));
    // A repeated id is refused even with a different number and text.
    assertFalse(banco.novo(1, "outro", "repetido", "painel"));

    banco.entregue(2);
    assertEquals("entregue", estado(2));

    // The first failure reason sticks: a second falhou and a later entregue still leave "falhou
    // primeiro".
    banco.falhou(3, "primeiro");
    banco.falhou(3, "segundo");
    banco.entregue(3);
    assertEquals("falhou primeiro", estado(3));

    // Rows 1, 2 and 3 changed state, so three notices are pending; rows 4 and 5 never changed.
    JSONArray avisos = banco.avisosPendentes();
    assertEquals(3, avisos.length());
    // Row 1 changes again after the notices were read, so avisado on the old array leaves its new
    // "entregue" state as the one remaining notice.
    banco.entregue(1);
    banco.avisado(avisos);
    JSONArray resto = banco.avisosPendentes();
    assertEquals(1, resto.length());
    assertEquals("entregue", resto.optJSONObject(0).optString("estado"));
  }

  @Test
  public void resultadosDoEnvioEDaEntrega() throws Exception {
    resultado(1, ResultadoSms.ENVIADO, Activity.RESULT_OK, null);
    assertEquals("enviado", estado(1));
    // RESULT_ERROR_NO_SERVICE fails the row with the reason "sem sinal da operadora".
    resultado(2, ResultadoSms.ENVIADO, SmsManager.RESULT_ERROR_NO_SERVICE, null);
    assertEquals("falhou sem sinal da operadora", estado(2));
    resultado(3, ResultadoSms.ENTREGUE, Activity.RESULT_OK, 0);
    assertEquals("entregue", estado(3));
    // Delivery status 0 gives "entregue", status 40 leaves the row "na_fila", and status 70 fails
    // it with the carrier reason.
    resultado(4, ResultadoSms.ENTREGUE, Activity.RESULT_OK, 40);
    assertEquals("na_fila", estado(4));
    resultado(5, ResultadoSms.ENTREGUE, Activity.RESULT_OK, 70);
    assertEquals("falhou a operadora não conseguiu entregar", estado(5));
  }

  @Test
  public void bancoFicaPequeno() {
    long mesPassado = System.currentTimeMillis() - 31L * 24 * 60 * 60 * 1000;
    banco.registra("app", "velho");
    // Ages every log row by 31 days and then adds a fresh one; registro already counts only the
    // fresh one, before limpaAntigos runs.
    banco.getWritableDatabase().execSQL("UPDATE registro SET quando = ?", new Object[] {mesPassado});
    banco.registra("app", "novo");
    assertEquals(1, banco.registro().length());

    // Row 2 now has a state change that has not yet been reported to the server.
    banco.falhou(2, "ainda não avisado");
    banco.recebido("1199998888", "avisado", mesPassado);
    banco.recebido("1199998888", "não avisado", mesPassado);
    // Marks only the first pending received SMS as reported.
    banco.recebidosAvisados(new JSONArray().put(banco.recebidosPendentes().optJSONObject(0)));
    banco.getWritableDatabase().execSQL("UPDATE enviados SET chegou = ?", new Object[] {mesPassado});
    // After aging every sent row: row 1 is deleted, row 2 with its unreported failure stays, and
    // only the unreported received SMS remains.
    banco.limpaAntigos();
    assertEquals("apagado", estado(1));
    assertEquals("falhou ainda não avisado", estado(2));
    assertEquals(1, banco.historico("recebidos", "", 10).length());
  }
}
