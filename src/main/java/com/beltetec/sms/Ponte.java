/*
 * Exposes app actions to the page's JavaScript through a WebView interface and answers either
 * directly or later through a callback. estado, historico and registro build JSON and return it
 * synchronously. ligar, enviarRegistro and desligar each start a new thread for their Servidor
 * calls and always finish by passing one JSON object to responde, which posts a call to
 * window.lrResposta on the WebView's thread. pedirPermissao switches to the Activity's UI thread
 * and returns nothing, so the page polls estado to see the outcome. The control methods write
 * Config and then prod GatewayService directly.
 */
package com.beltetec.sms;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;

/** A ponte entre a tela (HTML/JS) e o aplicativo.
 *  Toda chamada que usa a rede roda numa thread de fundo; a resposta volta pela
 *  função {@code window.lrResposta} da tela, na thread da WebView. */
final class Ponte {

    /**
     * Serves both as the Context for Config, Banco, Servidor and GatewayService and as the
     * Activity that starts intents and requests permissions.
     */
    private final Activity tela;
    private final WebView web;

    Ponte(Activity tela, WebView web) { this.tela = tela; this.web = web; }

    // ------------------------------------------------------------------ estado

    @JavascriptInterface
    public String estado() {
        JSONObject e = new JSONObject();
        // If any getter or put throws, the keys not yet added are simply missing; the page still
        // gets a JSON string and never an exception.
        try {
            e.put("ligado", Config.ligado(tela))
                    .put("pausado", Config.pausado(tela))
                    .put("problema", Config.problema(tela))
                    .put("ultimaConversa", Config.ultimaConversa(tela))
                    .put("servidor", Uri.parse(Config.servidor(tela)).getHost())
                    .put("versao", BuildConfigLeve.VERSAO)
                    .put("permissoes", Aparelho.permissoes(tela))
                    .put("todasPermissoes", Aparelho.todasPermissoes(tela))
                    .put("chip", Aparelho.chip(tela))
                    .put("chips", Aparelho.chipsJson(tela))
                    .put("chipEscolhido", Config.chip(tela))
                    .put("hoje", Banco.de(tela).hoje())
                    .put("ligadoEm", Config.ligadoEm(tela))
                    .put("aparelhoNome", Build.MANUFACTURER + " " + Build.MODEL)
                    .put("seguradosHora", Config.seguradosHora(tela));
        } catch (Exception ignorado) { }
        return e.toString();
    }

    // ------------------------------------------------------------------ pareamento

    @JavascriptInterface
    public void ligar(String codigo) {
        // The network call runs off the bridge thread. Each tap starts its own thread, so two
        // quick taps run two pairings at the same time.
        new Thread(() -> {
            JSONObject r = new JSONObject();
            try {
                JSONObject pedido = new JSONObject()
                        .put("codigo", codigo)
                        .put("nome", Build.MANUFACTURER + " " + Build.MODEL)
                        .put("modelo", "Android " + Build.VERSION.RELEASE)
                        .put("versao", BuildConfigLeve.VERSAO);
                Servidor.Resposta s = Servidor.chama(tela, "ligar", pedido, 0);
                // Pairing counts only when the reply is 2xx and the token is exactly 64
                // characters. A 200 carrying a 63-character token falls to the last branch and
                // shows the server's mensagem, or the default text.
                if (s.ok() && s.corpo.optString("token").length() == 64) {
                    // optLong gives 0 when the reply has no aparelho field.
                    Config.guardaLigacao(tela, s.corpo.getString("token"), s.corpo.optLong("aparelho"));
                    Config.problema(tela, "");
                    Config.pausa(tela, false);
                    r.put("ok", true);
                } else if (s.codigo == 0) {
                    r.put("ok", false).put("mensagem", "Sem internet. Confira a conexão e tente de novo.");
                } else {
                    r.put("ok", false)
                            .put("mensagem", s.corpo.optString("mensagem", "Código inválido ou vencido"));
                }
            } catch (Exception e) {
                try { r.put("ok", false).put("mensagem", "Não foi possível ligar agora."); }
                catch (Exception ignorado) { }
            }
            // Reached on every path, so the page gets exactly one "ligar" reply per call.
            responde("ligar", r);
        }).start();
    }

    // ------------------------------------------------------------------ permissões

    /** Abre a janela Android certa para a permissão. Não retorna nada: a tela
     *  consulta {@link #estado()} para saber o resultado. */
    @JavascriptInterface
    public void pedirPermissao(String qual) {
        // JavascriptInterface methods run on a WebView background thread, and requestPermissions
        // and startActivity are posted to the UI thread from here.
        tela.runOnUiThread(() -> {
            switch (qual) {
                case "sms": {
                    // Se já pediu uma vez, a janela pode não abrir mais:
                    // nesse caso leva direto para os ajustes do app.
                    SharedPreferences p = tela.getSharedPreferences("gateway", Context.MODE_PRIVATE);
                    // The flag is saved before the request and is never cleared here. From the
                    // second call on, the app settings page opens whatever the user answered the
                    // first time.
                    if (p.getBoolean("pediu_sms", false)) {
                        abrirAjustesDoApp();
                    } else {
                        p.edit().putBoolean("pediu_sms", true).apply();
                        // Request code 1 keeps this request apart from the notification request,
                        // which uses 2.
                        tela.requestPermissions(new String[]{
                                Manifest.permission.SEND_SMS,
                                Manifest.permission.RECEIVE_SMS,
                                Manifest.permission.READ_PHONE_STATE}, 1);
                    }
                    break;
                }
                case "bateria":
                    try {
                        // If no activity handles this intent, startActivity throws and the catch
                        // opens the app details page instead.
                        Intent i = new Intent(
                                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                                Uri.parse("package:" + tela.getPackageName()));
                        tela.startActivity(i);
                    } catch (Exception e) { abrirAjustesDoApp(); }
                    break;
                case "notificacoes":
                    // POST_NOTIFICATIONS is a runtime permission only from API 33, so older
                    // systems go to the app details page.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        tela.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 2);
                    } else {
                        abrirAjustesDoApp();
                    }
                    break;
                // Any other name also ends on the app details page.
                default:
                    abrirAjustesDoApp();
            }
        });
    }

    /**
     * Unlike the battery case, this call has no fallback of its own, so an exception from
     * startActivity is not caught here.
     */
    private void abrirAjustesDoApp() {
        tela.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + tela.getPackageName())));
    }

    // ------------------------------------------------------------------ controles

    @JavascriptInterface
    public void iniciar() { GatewayService.liga(tela); }

    /**
     * Both pausing and resuming call liga. The flag is stored first, so the notification and the
     * service read the new value.
     */
    @JavascriptInterface
    public void pausar(boolean pausado) {
        Config.pausa(tela, pausado);
        GatewayService.atualizaNotificacao(tela);
        GatewayService.liga(tela);
    }

    /**
     * The subscription number goes to Config unchecked.
     */
    @JavascriptInterface
    public void escolherChip(int assinatura) { Config.escolheChip(tela, assinatura); }

    // ------------------------------------------------------------------ histórico e registro

    @JavascriptInterface
    public String historico(String aba, String estadoFiltro, int limite) {
        // The limit is clamped to 1..500. For example, 0 becomes 1, -5 becomes 1 and 900
        // becomes 500.
        return Banco.de(tela).historico(aba, estadoFiltro, Math.max(1, Math.min(limite, 500))).toString();
    }

    @JavascriptInterface
    public String registro() { return Banco.de(tela).registro().toString(); }

    /**
     * Replies only ok. It is false both when there is no connection (code 0) and when the server
     * answers with a status outside 2xx.
     */
    @JavascriptInterface
    public void enviarRegistro() {
        new Thread(() -> {
            JSONObject r = new JSONObject();
            try {
                Servidor.Resposta s = Servidor.chama(tela, "registro",
                        new JSONObject().put("linhas", Banco.de(tela).registro()), 0);
                r.put("ok", s.ok());
            } catch (Exception e) {
                try { r.put("ok", false); } catch (Exception ignorado) { }
            }
            responde("registro", r);
        }).start();
    }

    // ------------------------------------------------------------------ desligar o aparelho (no servidor)

    /** Desliga este aparelho do servidor e limpa o estado local. */
    @JavascriptInterface
    public void desligar() {
        new Thread(() -> {
            Banco banco = Banco.de(tela);
            // Runs first, before any network step and while the token is still stored.
            banco.filaNaoSai("aparelho desligado do servidor antes de enviar");
            try {
                // Os avisos ainda não sincronizados vão ao servidor agora,
                // enquanto o token ainda existe.
                JSONArray pend = banco.avisosPendentes();
                // Items are marked as notified only when the server accepted them. A failed or
                // absent reply leaves them pending.
                if (pend.length() > 0 && Servidor
                        .chama(tela, "estado", new JSONObject().put("itens", pend), 0).ok()) {
                    banco.avisado(pend);
                }
            } catch (Exception ignorado) {}
            banco.registra("app", "desligado deste servidor pela tela de Ajustes");
            // The result is ignored. Servidor reads the token on every call, so this call still
            // carries the Authorization header.
            Servidor.chama(tela, "desligar", new JSONObject(), 0);  // melhor esforço
            // Must come after the "desligar" call. Clearing the token first would send that
            // request without authorization.
            Config.esquece(tela);
            Config.problema(tela, "");
            GatewayService.desliga(tela);
            // The page gets an empty object as its only signal that the process finished.
            responde("desligar", new JSONObject());
        }).start();
    }

    // ------------------------------------------------------------------ resposta à tela

    private void responde(String metodo, JSONObject dados) {
        // quote turns the method name into a JS string literal, and JSON text is itself a valid JS
        // expression. The && guard makes the call do nothing if the page has not defined
        // lrResposta yet.
        String js = "window.lrResposta && window.lrResposta(" + JSONObject.quote(metodo) + ","
                + dados + ")";
        // evaluateJavascript has to run on the WebView's thread, and the callers here are
        // background threads.
        web.post(() -> web.evaluateJavascript(js, null));
    }
}
