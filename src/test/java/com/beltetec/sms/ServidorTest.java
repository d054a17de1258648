/*
 * Checks Servidor.chama against the fake panel process, and the last-contact time it keeps in
 * Config. Each call becomes a Resposta: a success with a JSON body, an error status with the
 * panel's message, a status with an empty body when the path is wrong, or code 0 when nothing
 * answers. The second test shows that, without the pairing token, the panel refuses other calls.
 */
package com.beltetec.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServidorTest {

  private final Application app = RuntimeEnvironment.getApplication();
  private Ajuda.Painel painel;

  @Before
  public void prepara() throws Exception {
    painel = new Ajuda.Painel();
  }

  @After
  public void fecha() {
    painel.close();
  }

  private Servidor.Resposta ligar(String codigo) throws Exception {
    // Removes the stored last-contact time first, so each check of ultimaConversa sees only the
    // effect of this call.
    app.getSharedPreferences("gateway", Context.MODE_PRIVATE).edit().remove("ultima_conversa").commit();
    return Servidor.chama(app, "ligar", new JSONObject().put("codigo", codigo), 0);
  }

  @Test
  public void cadaRespostaViraResposta() throws Exception {
    Servidor.Resposta certo = ligar(Ajuda.CODIGO);
    assertTrue(certo.ok());
    assertEquals(64, certo.corpo.getString("token").length());
    assertTrue(Config.ultimaConversa(app) > 0);

    Servidor.Resposta errado = ligar("000000");
    assertFalse(errado.ok());
    assertEquals(403, errado.codigo);
    assertEquals("Código inválido ou vencido.", errado.corpo.getString("mensagem"));
    // A refused code still counts as contact with the server.
    assertTrue(Config.ultimaConversa(app) > 0);

    // Same server with a different path: the panel answers 404, and the body comes back as an
    // empty object.
    Ajuda.aponta(painel.endereco.replace("/api/", "/outra/"));
    Servidor.Resposta semJson = ligar(Ajuda.CODIGO);
    assertEquals(404, semJson.codigo);
    assertEquals(0, semJson.corpo.length());

    // An address where nothing answers gives code 0 and leaves no last-contact time.
    Ajuda.aponta("http://127.0.0.1:1/api/sms-celular.php");
    Servidor.Resposta semServidor = ligar(Ajuda.CODIGO);
    assertEquals(0, semServidor.codigo);
    assertEquals(0, Config.ultimaConversa(app));
  }

  @Test
  public void oTokenSoVaiDepoisDoPareamento() throws Exception {
    // Before pairing there is no token, and the panel answers 401.
    assertEquals(401, Servidor.chama(app, "registro", new JSONObject(), 0).codigo);
    painel.pareia();
    assertEquals(200, Servidor.chama(app, "registro", new JSONObject(), 0).codigo);
  }
}
