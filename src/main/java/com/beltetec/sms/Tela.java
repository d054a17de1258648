package com.beltetec.sms;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/** A tela do app: a página dos assets numa WebView, que faz tudo pela {@link Ponte}. */
public class Tela extends Activity {

  @Override
  protected void onCreate(Bundle salvo) {
    super.onCreate(salvo);
    WebView web = new WebView(this);
    web.getSettings().setJavaScriptEnabled(true);
    // The page calls the bridge under this very name: Ponte.estado(), Ponte.ligar(...).
    web.addJavascriptInterface(new Ponte(this, web), "Ponte");
    web.loadUrl("file:///android_asset/tela.html");
    setContentView(web);
  }
}
