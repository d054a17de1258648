package com.beltetec.sms;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * O banco do aparelho: os SMS enviados e o estado de cada um, os SMS recebidos e o registro
 * do que o aparelho fez.
 */
final class Banco extends SQLiteOpenHelper {

  private static Banco unico;

  /**
   * One instance on the application context, so every caller shares one connection and the same
   * lock for the synchronized methods.
   */
  static synchronized Banco de(Context contexto) {
    if (unico == null) unico = new Banco(contexto.getApplicationContext());
    return unico;
  }

  private Banco(Context contexto) {
    // Version 1 with an empty onUpgrade: changing the schema needs a higher version and migration
    // code there.
    super(contexto, "gateway.db", null, 1);
  }

  @Override
  public void onCreate(SQLiteDatabase banco) {
    // id has no AUTOINCREMENT because it comes from the caller in novo. avisar holds the state
    // still to be reported, and '' means nothing is pending.
    banco.execSQL("CREATE TABLE enviados ("
            + "id INTEGER PRIMARY KEY, numero TEXT, texto TEXT, origem TEXT, "
            + "estado TEXT, motivo TEXT DEFAULT '', "
            + "chegou INTEGER, enviado INTEGER DEFAULT 0, entregue INTEGER DEFAULT 0, "
            + "partes INTEGER DEFAULT 1, partes_ok INTEGER DEFAULT 0, "
            + "avisar TEXT DEFAULT '')");
    banco.execSQL("CREATE TABLE recebidos ("
            + "id INTEGER PRIMARY KEY AUTOINCREMENT, numero TEXT, texto TEXT, "
            + "quando INTEGER, avisado INTEGER DEFAULT 0)");
    // Serves the avisar <> '' lookup in avisosPendentes and the avisar = '' filter in
    // limpaAntigos.
    banco.execSQL("CREATE INDEX enviados_avisar ON enviados (avisar)");
    // o que o APARELHO fez sozinho
    banco.execSQL("CREATE TABLE registro ("
            + "id INTEGER PRIMARY KEY AUTOINCREMENT, quando INTEGER, tipo TEXT, texto TEXT)");
  }

  /** Anota um acontecimento (e limpa o que tem mais de um dia, pra tabela não engordar). */
  synchronized void registra(String tipo, String texto) {
    SQLiteDatabase banco = getWritableDatabase();
    banco.execSQL("INSERT INTO registro (quando, tipo, texto) VALUES (?, ?, ?)",
            new Object[]{System.currentTimeMillis(), tipo, texto});
    // Pruning runs on every insert. The cutoff is 24 h = 86,400,000 ms back.
    banco.execSQL("DELETE FROM registro WHERE quando < ?",
            new Object[]{System.currentTimeMillis() - 24L * 60 * 60 * 1000});
  }

  /** Os acontecimentos guardados, do mais novo pro mais velho (até 300 linhas). */
  synchronized JSONArray registro() {
    JSONArray linhas = new JSONArray();
    try (Cursor cursor = getReadableDatabase().rawQuery(
            "SELECT quando, tipo, texto FROM registro ORDER BY id DESC LIMIT 300", null)) {
      while (cursor.moveToNext()) {
        JSONObject linha = new JSONObject();
        linha.put("quando", cursor.getLong(0));
        linha.put("tipo", cursor.getString(1));
        linha.put("texto", cursor.getString(2));
        linhas.put(linha);
      }
    } catch (Exception ignorava) {
    }
    return linhas;
  }

  /** Tudo que ainda estava na fila vira falha, com este motivo. */
  synchronized void filaNaoSai(String motivo) {
    getWritableDatabase().execSQL(
            "UPDATE enviados SET estado = 'falhou', motivo = ?, avisar = 'falhou' "
                    + "WHERE estado = 'na_fila'", new Object[]{motivo});
  }

  /** Um SMS acabou de entrar na fila. Id repetido é ignorado. */
  synchronized boolean novo(long id, String numero, String texto, String origem) {
    ContentValues linha = new ContentValues();
    linha.put("id", id);
    linha.put("numero", numero);
    linha.put("texto", texto);
    linha.put("origem", origem);
    linha.put("estado", "na_fila");
    linha.put("chegou", System.currentTimeMillis());
    // CONFLICT_IGNORE returns -1 for an existing id, so false means the repeat was dropped and the
    // stored row was left as it was.
    return getWritableDatabase().insertWithOnConflict("enviados", null, linha,
            SQLiteDatabase.CONFLICT_IGNORE) != -1;
  }

  /** Em quantas partes o SMS vai sair? So vira "enviado" de verdade quando todas sairam. */
  synchronized void partes(long id, int partes) {
    // partes defaults to 1, so a one-part SMS becomes enviado on its first parteEnviada even if
    // this is never called.
    getWritableDatabase().execSQL(
            "UPDATE enviados SET partes = ? WHERE id = ?", new Object[]{partes, id});
  }

  /** Mais uma parte saiu do chip. A ÚLTIMA, e só ela, marca o SMS como "enviado". */
  synchronized void parteEnviada(long id) {
    SQLiteDatabase banco = getWritableDatabase();
    banco.execSQL("UPDATE enviados SET partes_ok = partes_ok + 1 WHERE id = ?",
            new Object[]{id});
    // partes_ok keeps counting in any state, but only a na_fila row changes. Example: with partes
    // = 3 the third call marks it enviado, and later calls change nothing.
    banco.execSQL("UPDATE enviados SET estado = 'enviado', enviado = ?, avisar = 'enviado' "
                    + "WHERE id = ? AND partes_ok >= partes AND estado = 'na_fila'",
            new Object[]{System.currentTimeMillis(), id});
  }

  /** Entregue vale tanto de "na_fila" quanto de "enviado". */
  synchronized void entregue(long id) {
    // na_fila is accepted too, so delivery counts even if sent reports are missing; falhou rows
    // stay falhou.
    getWritableDatabase().execSQL(
            "UPDATE enviados SET estado = 'entregue', entregue = ?, avisar = 'entregue' "
                    + "WHERE id = ? AND estado IN ('na_fila','enviado')",
            new Object[]{System.currentTimeMillis(), id});
  }

  /** O telefone disse não: marca a falha com o motivo, se ainda não estava marcada. */
  synchronized void falhou(long id, String motivo) {
    // This can overwrite enviado or entregue. A second failure keeps the first motivo.
    getWritableDatabase().execSQL(
            "UPDATE enviados SET estado = 'falhou', motivo = ?, avisar = 'falhou' "
                    + "WHERE id = ? AND estado <> 'falhou'", new Object[]{motivo, id});
  }

  /**
   * SMS que o aparelho recebeu. Vai pra uma tabela à parte e não pro enviados.
   *
   * @return o id local do registro
   */
  synchronized long recebido(String numero, String texto, long quando) {
    ContentValues linha = new ContentValues();
    linha.put("numero", numero);
    linha.put("texto", texto);
    linha.put("quando", quando);
    // Returns -1 if the insert fails.
    return getWritableDatabase().insert("recebidos", null, linha);
  }

  /** As mudanças de estado que ainda não foram contadas pro servidor. */
  synchronized JSONArray avisosPendentes() {
    JSONArray pendentes = new JSONArray();
    // At most 50 per call; the rest wait for later calls.
    try (Cursor linhas = getReadableDatabase().rawQuery(
            "SELECT id, avisar, motivo, enviado, entregue FROM enviados WHERE avisar <> '' LIMIT 50", null)) {
      while (linhas.moveToNext()) {
        JSONObject aviso = new JSONObject();
        String estado = linhas.getString(1);
        aviso.put("id", linhas.getLong(0));
        aviso.put("estado", estado);
        aviso.put("motivo", linhas.getString(2));
        // entregue takes the entregue column; other states take enviado, which stays 0 for a
        // falhou that was never sent.
        aviso.put("quando", Util.utc("entregue".equals(estado) ? linhas.getLong(4) : linhas.getLong(3)));
        pendentes.put(aviso);
      }
    } catch (Exception ignorava) {
    }
    return pendentes;
  }

  /**
   * Each entry must carry the id and estado exactly as avisosPendentes returned them.
   */
  synchronized void avisado(JSONArray listaMandados) {
    SQLiteDatabase banco = getWritableDatabase();
    for (int i = 0; i < listaMandados.length(); i++) {
      JSONObject aviso = listaMandados.optJSONObject(i);
      if (aviso == null) continue;
      // id + estado: se o estado avançou enquanto o aviso viajava (na_fila → entregue), a
      // promoção não foi mandada e não pode ser apagada junto.
      banco.execSQL("UPDATE enviados SET avisar = '' WHERE id = ? AND avisar = ?",
              new Object[]{aviso.optLong("id"), aviso.optString("estado")});
    }
  }

  /** O que chegou do cliente e ainda não foi contado pro servidor. */
  synchronized JSONArray recebidosPendentes() {
    JSONArray pendentes = new JSONArray();
    try (Cursor linhas = getReadableDatabase().rawQuery(
            "SELECT id, numero, texto, quando FROM recebidos WHERE avisado = 0 LIMIT 50", null)) {
      while (linhas.moveToNext()) {
        JSONObject recebido = new JSONObject();
        // The local row id goes under "_id", the key recebidosAvisados reads back.
        recebido.put("_id", linhas.getLong(0));
        recebido.put("numero", linhas.getString(1));
        recebido.put("texto", linhas.getString(2));
        recebido.put("quando", Util.utc(linhas.getLong(3)));
        pendentes.put(recebido);
      }
    } catch (Exception ignorava) {
    }
    return pendentes;
  }

  synchronized void recebidosAvisados(JSONArray listaMandados) {
    SQLiteDatabase banco = getWritableDatabase();
    for (int i = 0; i < listaMandados.length(); i++) {
      JSONObject aviso = listaMandados.optJSONObject(i);
      if (aviso == null) continue;
      // A missing _id reads as 0, and AUTOINCREMENT ids start at 1, so nothing is marked.
      banco.execSQL("UPDATE recebidos SET avisado = 1 WHERE id = ?",
              new Object[]{aviso.optLong("_id")});
    }
  }

  /** Contagens do dia corrido (00:00 de hoje até agora). */
  synchronized JSONObject hoje() {
    JSONObject contagens = new JSONObject();
    long inicioDoDia = Util.inicioDoDia();
    SQLiteDatabase banco = getReadableDatabase();
    try {
      // Counts the whole queue, not just today's.
      contagens.put("na_fila", conta(banco, "SELECT count(*) FROM enviados WHERE estado = 'na_fila'", null));
      // Filters by arrival time (chegou), not by send time.
      contagens.put("enviados", conta(banco,
              "SELECT count(*) FROM enviados WHERE estado IN ('enviado','entregue') AND chegou >= ?",
              inicioDoDia));
      contagens.put("entregues", conta(banco,
              "SELECT count(*) FROM enviados WHERE estado = 'entregue' AND chegou >= ?", inicioDoDia));
      contagens.put("falharam", conta(banco,
              "SELECT count(*) FROM enviados WHERE estado = 'falhou' AND chegou >= ?", inicioDoDia));
      contagens.put("recebidos", conta(banco,
              "SELECT count(*) FROM recebidos WHERE quando >= ?", inicioDoDia));
    } catch (Exception ignorava) {
    }
    return contagens;
  }

  private static long conta(SQLiteDatabase banco, String sql, Long arg) {
    // The argument is bound as text; the INTEGER affinity of the column makes SQLite compare it as
    // a number.
    try (Cursor c = banco.rawQuery(sql, arg == null ? null : new String[] {String.valueOf(arg)})) {
      return c.moveToFirst() ? c.getLong(0) : 0;
    }
  }

  /** Histórico de recebidos ou de enviados (opcionalmente de um estado só), do mais novo pro mais velho. */
  synchronized JSONArray historico(String aba, String estadoFiltro, int limite) {
    JSONArray linhas = new JSONArray();
    SQLiteDatabase banco = getReadableDatabase();
    try {
      if ("recebidos".equals(aba)) {
        // A negative limite means no limit in SQLite.
        try (Cursor c = banco.rawQuery("SELECT id, numero, texto, quando, avisado FROM recebidos "
                + "ORDER BY id DESC LIMIT " + limite, null)) {
          while (c.moveToNext()) {
            JSONObject r = new JSONObject();
            r.put("id", c.getLong(0));
            r.put("numero", c.getString(1));
            r.put("texto", c.getString(2));
            r.put("quando", c.getLong(3));
            r.put("avisado", c.getInt(4) == 1);
            linhas.put(r);
          }
        }
      } else {
        boolean temFiltro = estadoFiltro != null && !estadoFiltro.isEmpty();
        // Sorted by arrival time, not by id.
        try (Cursor c = banco.rawQuery(
                "SELECT id, numero, texto, origem, estado, motivo, chegou, enviado, entregue, partes, avisar "
              + "FROM enviados" + (temFiltro ? " WHERE estado = ?" : "")
              + " ORDER BY chegou DESC LIMIT " + limite,
                temFiltro ? new String[] {estadoFiltro} : null)) {
          while (c.moveToNext()) {
            JSONObject s = new JSONObject();
            s.put("id", c.getLong(0));
            s.put("numero", c.getString(1));
            s.put("texto", c.getString(2));
            s.put("origem", c.getString(3));
            s.put("estado", c.getString(4));
            s.put("motivo", c.getString(5));
            s.put("chegou", c.getLong(6));
            s.put("enviado", c.getLong(7));
            s.put("entregue", c.getLong(8));
            s.put("partes", c.getInt(9));
            // avisar is never null: inserts leave it at DEFAULT '' and every update writes a
            // string.
            s.put("avisado", c.getString(10).isEmpty());   // nada pendente de aviso
            linhas.put(s);
          }
        }
      }
    } catch (Exception ignorava) {
    }
    return linhas;
  }

  /** Apaga o que tem mais de 30 dias e já foi avisado. */
  synchronized void limpaAntigos() {
    // The long literal avoids int overflow: 30 days = 2,592,000,000 ms, above 2^31 − 1.
    long passouDoMes = System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000;
    SQLiteDatabase banco = getWritableDatabase();
    // Rows with a pending aviso are kept whatever their age.
    banco.execSQL("DELETE FROM enviados WHERE chegou < ? AND avisar = ''",
            new Object[]{passouDoMes});
    banco.execSQL("DELETE FROM recebidos WHERE quando < ? AND avisado = 1",
            new Object[]{passouDoMes});
  }

  @Override
  public void onUpgrade(SQLiteDatabase banco, int de, int para) {
    // só existe a versão 1
  }
}
