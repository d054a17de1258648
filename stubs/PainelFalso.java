/*
 * Stand-in for the SMS panel's server, for runs and tests on this machine; not the real panel.
 * It listens on 127.0.0.1 and answers each action the app posts (?acao=... with a JSON body)
 * from state held in memory, printing what comes in:
 *
 *   java stubs/PainelFalso.java PORT CODE
 *
 * PORT 0 takes a free port; the address is printed first. CODE is the pairing code it accepts.
 * Besides the app's actions it takes "enfileirar" {"numero", "texto"}: the panel's side, which
 * queues an SMS for the phone and answers its id.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/** O painel de mentira: pareia, guarda a fila e recebe estados, recebidos e registro. */
public class PainelFalso {

    /** Quanto tempo a fila segura a conversa quando não há SMS. */
    private static final long ESPERA_FILA_MS = 5000;
    /** Quantos SMS a fila entrega por vez; o resto fica segurado. */
    private static final int POR_VEZ = 10;

    private final String codigo;
    private final SecureRandom sorte = new SecureRandom();
    private final Map<String, Long> tokens = new HashMap<>();
    private final Deque<Map<String, Object>> fila = new ArrayDeque<>();
    private final Map<Long, String> estados = new HashMap<>();
    private final List<Object> recebidos = new ArrayList<>();
    private final List<Object> registro = new ArrayList<>();
    private long proximoAparelho = 1;
    private long proximoSms = 1;

    private PainelFalso(String codigo) {
        this.codigo = codigo;
    }

    public static void main(String[] args) throws IOException {
        PainelFalso painel = new PainelFalso(args[1]);
        HttpServer servidor = HttpServer.create(
                new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        servidor.createContext("/api/sms-celular.php", painel::atende);
        // One thread per call, so a held "fila" call does not hold the others.
        servidor.setExecutor(Executors.newCachedThreadPool());
        servidor.start();
        System.out.println("ouvindo em http://127.0.0.1:" + servidor.getAddress().getPort()
                + "/api/sms-celular.php");
    }

    private void atende(HttpExchange troca) throws IOException {
        Object[] resposta;
        try {
            String consulta = String.valueOf(troca.getRequestURI().getQuery());
            String acao = consulta.startsWith("acao=") ? consulta.substring(5) : "";
            String corpo = new String(troca.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            @SuppressWarnings("unchecked")
            Map<String, Object> pedido = corpo.isBlank() ? new HashMap<>()
                    : (Map<String, Object>) new Leitor(corpo).valor();
            String autorizacao = String.valueOf(troca.getRequestHeaders().getFirst("Authorization"));
            resposta = responde(acao, pedido, autorizacao);
        } catch (Exception e) {
            resposta = new Object[] {400, erro("Pedido inválido: " + e)};
        }
        byte[] dados = escreve(resposta[1]).getBytes(StandardCharsets.UTF_8);
        troca.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        troca.sendResponseHeaders((Integer) resposta[0], dados.length);
        try (OutputStream s = troca.getResponseBody()) {
            s.write(dados);
        }
    }

    /** O código HTTP e o corpo da resposta a uma ação. */
    private synchronized Object[] responde(String acao, Map<String, Object> pedido, String autorizacao)
            throws InterruptedException {
        Map<String, Object> r = new LinkedHashMap<>();
        if (acao.equals("ligar")) {
            if (!codigo.equals(pedido.get("codigo"))) return new Object[] {403, erro("Código inválido ou vencido.")};
            byte[] b = new byte[32];
            sorte.nextBytes(b);
            StringBuilder token = new StringBuilder();
            for (byte x : b) token.append(String.format("%02x", x));
            long aparelho = proximoAparelho++;
            tokens.put(token.toString(), aparelho);
            System.out.println("ligar: aparelho " + aparelho + " (" + pedido.get("nome") + ")");
            r.put("token", token.toString());
            r.put("aparelho", aparelho);
            return new Object[] {200, r};
        }
        Long aparelho = autorizacao.startsWith("Bearer ") ? tokens.get(autorizacao.substring(7)) : null;
        if (aparelho == null) return new Object[] {401, erro("Aparelho não autorizado.")};
        switch (acao) {
            case "fila": {
                long ate = System.currentTimeMillis() + ESPERA_FILA_MS;
                while (fila.isEmpty() && System.currentTimeMillis() < ate) {
                    wait(Math.max(1, ate - System.currentTimeMillis()));
                }
                List<Object> sms = new ArrayList<>();
                while (!fila.isEmpty() && sms.size() < POR_VEZ) {
                    Map<String, Object> um = fila.poll();
                    System.out.println("fila: #" + um.get("id") + " para " + um.get("numero"));
                    sms.add(um);
                }
                r.put("sms", sms);
                r.put("segurados", fila.size());
                break;
            }
            case "estado":
                for (Object o : lista(pedido.get("itens"))) {
                    Map<?, ?> item = (Map<?, ?>) o;
                    estados.put(((Number) item.get("id")).longValue(), String.valueOf(item.get("estado")));
                    System.out.println("estado: #" + item.get("id") + " " + item.get("estado")
                            + " " + item.get("motivo"));
                }
                break;
            case "recebidos":
                for (Object o : lista(pedido.get("itens"))) {
                    Map<?, ?> item = (Map<?, ?>) o;
                    recebidos.add(item);
                    System.out.println("recebido: de " + item.get("numero") + ": " + item.get("texto"));
                }
                break;
            case "registro":
                for (Object o : lista(pedido.get("linhas"))) {
                    Map<?, ?> linha = (Map<?, ?>) o;
                    registro.add(linha);
                    System.out.println("registro: " + linha.get("tipo") + ": " + linha.get("texto"));
                }
                break;
            case "desligar":
                tokens.values().remove(aparelho);
                System.out.println("desligar: aparelho " + aparelho);
                break;
            case "enfileirar": {
                Map<String, Object> sms = new LinkedHashMap<>();
                sms.put("id", proximoSms++);
                sms.put("numero", pedido.get("numero"));
                sms.put("texto", pedido.get("texto"));
                sms.put("origem", "painel");
                fila.add(sms);
                notifyAll();
                System.out.println("enfileirar: #" + sms.get("id") + " para " + sms.get("numero"));
                r.put("id", sms.get("id"));
                break;
            }
            default:
                return new Object[] {400, erro("Ação desconhecida: " + acao)};
        }
        r.put("ok", true);
        return new Object[] {200, r};
    }

    private static Map<String, Object> erro(String mensagem) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("mensagem", mensagem);
        return r;
    }

    private static List<?> lista(Object o) {
        return o instanceof List ? (List<?>) o : List.of();
    }

    /** O valor em texto JSON: mapas, listas, textos, números, booleanos e null. */
    private static String escreve(Object v) {
        StringBuilder b = new StringBuilder();
        if (v instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                b.append(b.length() == 0 ? "{" : ",").append(escreve(String.valueOf(e.getKey())))
                        .append(':').append(escreve(e.getValue()));
            }
            return b.length() == 0 ? "{}" : b.append('}').toString();
        }
        if (v instanceof List) {
            for (Object o : (List<?>) v) b.append(b.length() == 0 ? "[" : ",").append(escreve(o));
            return b.length() == 0 ? "[]" : b.append(']').toString();
        }
        if (!(v instanceof String)) return String.valueOf(v);
        b.append('"');
        for (char c : ((String) v).toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    /** Lê o JSON que o app manda. */
    private static final class Leitor {
        private final String s;
        private int i;

        Leitor(String s) {
            this.s = s;
        }

        Object valor() {
            espacos();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                if (vazio('}')) return m;
                do {
                    espacos();
                    String chave = texto();
                    espacos();
                    if (s.charAt(i++) != ':') throw new IllegalArgumentException("falta ':' em " + i);
                    m.put(chave, valor());
                    espacos();
                } while (s.charAt(i++) == ',');
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                if (vazio(']')) return l;
                do {
                    l.add(valor());
                    espacos();
                } while (s.charAt(i++) == ',');
                return l;
            }
            if (c == '"') return texto();
            int inicio = i;
            while (i < s.length() && ",:]} \t\r\n".indexOf(s.charAt(i)) < 0) i++;
            String t = s.substring(inicio, i);
            if (t.equals("true") || t.equals("false")) return Boolean.valueOf(t);
            if (t.equals("null")) return null;
            return t.matches("-?\\d+") ? (Object) Long.valueOf(t) : (Object) Double.valueOf(t);
        }

        /** Passa da abertura; true quando logo vem o fechamento. */
        private boolean vazio(char fecha) {
            i++;
            espacos();
            if (s.charAt(i) != fecha) return false;
            i++;
            return true;
        }

        private String texto() {
            if (s.charAt(i++) != '"') throw new IllegalArgumentException("falta '\"' em " + i);
            StringBuilder b = new StringBuilder();
            for (char c = s.charAt(i++); c != '"'; c = s.charAt(i++)) {
                if (c == '\\') {
                    c = s.charAt(i++);
                    if (c == 'u') {
                        c = (char) Integer.parseInt(s.substring(i, i + 4), 16);
                        i += 4;
                    } else if ("bfnrt".indexOf(c) >= 0) {
                        c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
                    }
                }
                b.append(c);
            }
            return b.toString();
        }

        private void espacos() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }
    }
}
