/*
 * Sends one JSON POST to the server, with the action given as a query parameter, and turns every
 * outcome into a Resposta: a status code plus a JSON body. Any exception becomes code 0 with an
 * empty body. The bearer token is read from Config on each call, so clearing it between calls
 * changes the next request.
 */
package com.beltetec.sms;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** As conversas com o servidor. Sempre bloqueia, então só roda em thread de fundo. */
final class Servidor {

    static final class Resposta {
        final int codigo;              // 0 = sem conseguir falar com o servidor
        final JSONObject corpo;
        Resposta(int codigo, JSONObject corpo) { this.codigo = codigo; this.corpo = corpo; }
        /**
         * Only 2xx counts as success.
         */
        boolean ok() { return codigo >= 200 && codigo < 300; }
    }

    /** Uma conversa com o endpoint do servidor. {@code esperaSeg} são os segundos
     *  a mais que a leitura pode esperar pela resposta. */
    static Resposta chama(Context ctx, String acao, JSONObject corpo, int esperaSeg) {
        HttpURLConnection con = null;
        try {
            URL url = new URL(Config.servidor(ctx) + "?acao=" + acao);
            con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("POST");
            con.setConnectTimeout(15000);
            // The read timeout is the base 15 s plus the extra seconds. For example, esperaSeg 0
            // gives 15000 ms and 30 gives 45000 ms.
            con.setReadTimeout((esperaSeg + 15) * 1000);
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            con.setRequestProperty("User-Agent", "BelteTecSMS/" + BuildConfigLeve.VERSAO);
            String token = Config.token(ctx);
            // With an empty token, as during pairing, the request has no Authorization header.
            if (!token.isEmpty()) con.setRequestProperty("Authorization", "Bearer " + token);

            byte[] dados = corpo.toString().getBytes(StandardCharsets.UTF_8);
            // Closing the output stream finishes the body before getResponseCode waits for the
            // reply.
            try (OutputStream s = con.getOutputStream()) { s.write(dados); }

            int codigo = con.getResponseCode();
            // For 4xx and 5xx the body is on the error stream, which can be null.
            InputStream in = codigo >= 400 ? con.getErrorStream() : con.getInputStream();
            String txt = in == null ? "" : le(in);
            JSONObject r;
            // An empty or non-JSON body becomes an empty object, so corpo is never null.
            try { r = new JSONObject(txt); } catch (Exception e) { r = new JSONObject(); }

            // Any HTTP reply, even a 500, is recorded through Config.conversou.
            if (codigo > 0) Config.conversou(ctx);
            return new Resposta(codigo, r);
        } catch (Exception e) {
            // Network errors and timeouts end here as code 0.
            return new Resposta(0, new JSONObject());
        } finally {
            // Runs on every path, including after returns.
            if (con != null) con.disconnect();
        }
    }

    private static String le(InputStream in) throws IOException {
        // try (in; ...) closes the stream passed in, along with the buffer.
        try (in; ByteArrayOutputStream s = new ByteArrayOutputStream()) {
            byte[] b = new byte[8192]; int n;
            while ((n = in.read(b)) > 0) s.write(b, 0, n);
            return s.toString("UTF-8");
        }
    }

    private Servidor() { }
}
