package com.beltetec.sms;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/** Apoio dos testes: o painel de mentira num processo, a espera e os PDUs de SMS. */
final class Ajuda {

  static final String CODIGO = "482913";

  /** Cada teste tem seu aplicativo: o banco do teste anterior não vale mais. */
  static void zera() throws Exception {
    Field unico = Banco.class.getDeclaredField("unico");
    unico.setAccessible(true);
    unico.set(null, null);
  }

  /** Aponta o app para este endereço, pela chave "servidor" do Config. */
  static void aponta(String endereco) {
    RuntimeEnvironment.getApplication().getSharedPreferences("gateway", Context.MODE_PRIVATE)
            .edit().putString("servidor", endereco).commit();
  }

  /** Espera até 20 s por um valor não nulo. */
  static <T> T espera(String oQue, Supplier<T> valor) throws InterruptedException {
    for (long ate = System.currentTimeMillis() + 20000; System.currentTimeMillis() < ate; Thread.sleep(20)) {
      T v = valor.get();
      if (v != null) return v;
    }
    fail("não chegou: " + oQue);
    return null;
  }

  /** Dispara a intenção de uma parte com este resultado e, com status, o relatório de entrega,
   *  que a plataforma junta à intenção como extras. */
  static void transmite(PendingIntent intencao, int codigo, Integer status) throws Exception {
    Intent extras = new Intent();
    if (status != null) extras.putExtra("pdu", pdu(null, status)).putExtra("format", "3gpp");
    intencao.send(RuntimeEnvironment.getApplication(), codigo, extras);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Um PDU 3GPP do número 1199998888: o SMS recebido (texto em UCS-2) ou o relatório de entrega. */
  static byte[] pdu(String texto, int status) {
    String hora = "62216151000000";
    StringBuilder hex = new StringBuilder(texto == null
            ? "0006010A811199998888" + hora + hora + String.format("%02X", status)
            : "00040A8111999988880008" + hora + String.format("%02X", texto.length() * 2));
    if (texto != null) for (char c : texto.toCharArray()) hex.append(String.format("%04X", (int) c));
    byte[] b = new byte[hex.length() / 2];
    for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
    return b;
  }

  /** O painel de mentira, stubs/PainelFalso.java, num processo; o app aponta para ele. */
  static final class Painel implements AutoCloseable {
    final String endereco;
    private final Process processo;
    private final List<String> linhas = new ArrayList<>();

    Painel() throws Exception {
      processo = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
              "stubs/PainelFalso.java", "0", CODIGO).redirectErrorStream(true).start();
      BufferedReader saida = new BufferedReader(
              new InputStreamReader(processo.getInputStream(), StandardCharsets.UTF_8));
      String primeira = saida.readLine();
      endereco = primeira.substring(primeira.indexOf("http"));
      Thread leitor = new Thread(() -> {
        try {
          for (String l = saida.readLine(); l != null; l = saida.readLine()) {
            synchronized (linhas) {
              linhas.add(l);
            }
          }
        } catch (Exception fim) {
        }
      });
      leitor.setDaemon(true);
      leitor.start();
      aponta(endereco);
    }

    /** Pareia o app com o painel, como a Ponte faz. */
    void pareia() throws Exception {
      Context app = RuntimeEnvironment.getApplication();
      Servidor.Resposta r = Servidor.chama(app, "ligar", new JSONObject().put("codigo", CODIGO), 0);
      Config.guardaLigacao(app, r.corpo.getString("token"), r.corpo.getLong("aparelho"));
    }

    /** O lado do painel: põe um SMS na fila do aparelho e devolve o id. */
    long enfileira(String numero, String texto) throws Exception {
      return Servidor.chama(RuntimeEnvironment.getApplication(), "enfileirar",
              new JSONObject().put("numero", numero).put("texto", texto), 0).corpo.getLong("id");
    }

    boolean imprimiu(String trecho) {
      synchronized (linhas) {
        return linhas.stream().anyMatch(l -> l.contains(trecho));
      }
    }

    void espera(String trecho) throws InterruptedException {
      Ajuda.espera(trecho, () -> imprimiu(trecho) ? trecho : null);
    }

    @Override
    public void close() {
      processo.destroy();
    }
  }

  private Ajuda() {
  }
}
