/*
 * Drives the screen's bridge the way the page does. Each test opens Tela under Robolectric with a
 * fresh database and a fake panel running. It takes the WebView out of the content view and gets
 * the Ponte object registered on it. Calls that return a value are read directly. Calls that talk
 * to the server answer later by evaluating window.lrResposta in the WebView, which resposta waits
 * for and parses. The tests cover the loaded page, the state JSON, pairing, permission requests,
 * starting and pausing, SIM choice, history, the log and unpairing.
 */
package com.beltetec.sms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** A tela e cada trabalho da Ponte, chamados como a página chama. */
@RunWith(RobolectricTestRunner.class)
public class TelaTest {

  private Tela tela;
  private WebView web;
  private Ponte ponte;
  private Ajuda.Painel painel;
  /**
   * The last script already used, so resposta waits for a new one instead of returning the same
   * answer twice.
   */
  private String respondido;

  @Before
  public void abre() throws Exception {
    Ajuda.zera();
    painel = new Ajuda.Painel();
    tela = Robolectric.setupActivity(Tela.class);
    web = (WebView) ((ViewGroup) tela.findViewById(android.R.id.content)).getChildAt(0);
    ponte = (Ponte) shadowOf(web).getJavascriptInterface("Ponte");
  }

  @After
  public void fecha() {
    painel.close();
  }

  /** O que a página recebeu em window.lrResposta, pela WebView. */
  private JSONObject resposta(String metodo) throws Exception {
    // Each answer is a call to window.lrResposta with the method name and a JSON object, so the
    // JSON is what lies between this prefix and the final parenthesis.
    String chamada = "window.lrResposta && window.lrResposta(\"" + metodo + "\",";
    String js = Ajuda.espera(metodo, () -> {
      // Runs the main looper's pending work on every try, so answers posted to the main thread get
      // evaluated.
      shadowOf(Looper.getMainLooper()).idle();
      String ultimo = shadowOf(web).getLastEvaluatedJavascript();
      // Compares by reference with the script already used, so only a newly evaluated string
      // counts as a new answer.
      return ultimo != null && ultimo != respondido ? ultimo : null;
    });
    respondido = js;
    assertTrue(js, js.startsWith(chamada));
    return new JSONObject(js.substring(chamada.length(), js.length() - 1));
  }

  private JSONObject estado() throws Exception {
    return new JSONObject(ponte.estado());
  }

  private String servicoIniciado() {
    // Takes the next started service off the shadow's queue, so two calls see two separate starts.
    Intent i = shadowOf(tela.getApplication()).getNextStartedService();
    return i == null ? null : i.getComponent().getClassName();
  }

  @Test
  public void telaAbreAPaginaComAPonte() throws Exception {
    assertEquals("file:///android_asset/tela.html", shadowOf(web).getLastLoadedUrl());
    assertTrue(web.getSettings().getJavaScriptEnabled());
    assertNotNull(ponte);
    try (InputStream pagina = tela.getAssets().open("tela.html")) {
      String html = new String(pagina.readAllBytes(), StandardCharsets.UTF_8);
      // The page must define window.lrResposta and call Ponte.estado(), the names that the bridge
      // and resposta depend on.
      assertTrue(html.contains("window.lrResposta = function") && html.contains("Ponte.estado()"));
    }
  }

  @Test
  public void estadoDizSeEstaLigado() throws Exception {
    JSONObject e = estado();
    assertFalse(e.getBoolean("ligado"));
    // The server shown is the host of the address that Ajuda.Painel pointed the app at.
    assertEquals("127.0.0.1", e.getString("servidor"));
    assertEquals("1.0.1", e.getString("versao"));
    // Each key listed here must be present even before pairing.
    for (String chave : new String[] {"pausado", "problema", "ultimaConversa", "permissoes", "chip",
        "chips", "chipEscolhido", "hoje", "ligadoEm", "aparelhoNome", "seguradosHora"}) {
      assertTrue(chave, e.has(chave));
    }
    painel.pareia();
    assertTrue(estado().getBoolean("ligado"));
  }

  @Test
  public void ligarComCodigo() throws Exception {
    // A wrong code returns the panel's message. The right code stores a 64-character token. An
    // unreachable server gives the bridge's own no-internet message.
    ponte.ligar("000000");
    assertEquals("Código inválido ou vencido.", resposta("ligar").getString("mensagem"));
    ponte.ligar(Ajuda.CODIGO);
    assertTrue(resposta("ligar").getBoolean("ok"));
    assertEquals(64, Config.token(tela).length());
    Ajuda.aponta("http://127.0.0.1:1/api/sms-celular.php");
    ponte.ligar(Ajuda.CODIGO);
    assertEquals("Sem internet. Confira a conexão e tente de novo.", resposta("ligar").getString("mensagem"));
  }

  @Test
  public void pedirPermissao() {
    ShadowActivity sombra = shadowOf(tela);
    ponte.pedirPermissao("sms");
    // The first SMS request uses request code 1 and asks for all three permissions at once; asking
    // again opens the app's settings screen instead.
    assertEquals(1, sombra.getLastRequestedPermission().requestCode);
    assertArrayEquals(new String[] {Manifest.permission.SEND_SMS, Manifest.permission.RECEIVE_SMS,
        Manifest.permission.READ_PHONE_STATE}, sombra.getLastRequestedPermission().requestedPermissions);
    ponte.pedirPermissao("sms");
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, sombra.getNextStartedActivity().getAction());
    // Notifications use request code 2, battery opens the ignore-optimizations screen for this
    // package, and an unknown kind falls back to the app settings screen.
    ponte.pedirPermissao("notificacoes");
    assertEquals(2, sombra.getLastRequestedPermission().requestCode);
    ponte.pedirPermissao("bateria");
    Intent bateria = sombra.getNextStartedActivity();
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, bateria.getAction());
    assertEquals("package:com.beltetec.sms", bateria.getDataString());
    ponte.pedirPermissao("outra");
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, sombra.getNextStartedActivity().getAction());
  }

  @Test
  public void iniciarEPausar() throws Exception {
    painel.pareia();
    // iniciar and pausar(true) each start the service, as the two starts taken from the queue
    // show.
    ponte.iniciar();
    assertEquals(GatewayService.class.getName(), servicoIniciado());
    ponte.pausar(true);
    assertTrue(estado().getBoolean("pausado"));
    assertEquals(GatewayService.class.getName(), servicoIniciado());
    ponte.pausar(false);
    assertFalse(Config.pausado(tela));
  }

  @Test
  public void escolherChip() throws Exception {
    ponte.escolherChip(7);
    assertEquals(7, estado().getInt("chipEscolhido"));
  }

  @Test
  public void historicoPorAbaEEstado() throws Exception {
    Banco banco = Banco.de(tela);
    banco.novo(1, "1188887777", "um", "painel");
    banco.novo(2, "1188887777", "dois", "painel");
    banco.falhou(2, "sem sinal");
    banco.recebido("1199998888", "oi", System.currentTimeMillis());
    // Filtering by "falhou" keeps only row 2 with its reason, an empty filter returns both sent
    // rows, and received SMS are read from their own tab.
    JSONArray falhas = new JSONArray(ponte.historico("enviados", "falhou", 50));
    assertEquals(1, falhas.length());
    assertEquals("sem sinal", falhas.getJSONObject(0).getString("motivo"));
    assertEquals(2, new JSONArray(ponte.historico("enviados", "", 50)).length());
    assertEquals("oi", new JSONArray(ponte.historico("recebidos", "", 50)).getJSONObject(0).getString("texto"));
  }

  @Test
  public void registroEEnviarRegistro() throws Exception {
    Banco.de(tela).registra("app", "linha do teste");
    assertEquals("linha do teste", new JSONArray(ponte.registro()).getJSONObject(0).getString("texto"));
    painel.pareia();
    // enviarRegistro answers later with ok, and the panel prints each log line it received.
    ponte.enviarRegistro();
    assertTrue(resposta("registro").getBoolean("ok"));
    painel.espera("registro: app: linha do teste");
  }

  @Test
  public void desligarDoServidor() throws Exception {
    painel.pareia();
    Banco banco = Banco.de(tela);
    banco.novo(5, "1188887777", "não sai", "painel");
    // Unpairing fails queued row 5 with a fixed reason, reports that failure and the unpairing to
    // the panel, and answers with an empty object. It then leaves no pending notices, forgets the
    // pairing and stops the service.
    ponte.desligar();
    assertEquals(0, resposta("desligar").length());
    assertEquals("aparelho desligado do servidor antes de enviar",
            new JSONArray(ponte.historico("enviados", "falhou", 50)).getJSONObject(0).getString("motivo"));
    painel.espera("estado: #5 falhou");
    painel.espera("desligar: aparelho");
    assertEquals(0, banco.avisosPendentes().length());
    assertFalse(Config.ligado(tela));
    assertEquals(GatewayService.class.getName(),
            shadowOf(tela.getApplication()).getNextStoppedService().getComponent().getClassName());
  }
}
