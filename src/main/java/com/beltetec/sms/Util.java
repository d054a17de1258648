package com.beltetec.sms;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** As datas: em texto UTC para o servidor e o começo do dia para as contagens. */
final class Util {

  /** O instante em texto UTC, por exemplo "2026-12-16 15:53:01". */
  static String utc(long millis) {
    SimpleDateFormat formato = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    formato.setTimeZone(TimeZone.getTimeZone("UTC"));
    return formato.format(new Date(millis));
  }

  /** Os millis de hoje às 00:00, no fuso do aparelho. */
  static long inicioDoDia() {
    return LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
  }

  private Util() {
  }
}
