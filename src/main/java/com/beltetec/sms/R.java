package com.beltetec.sms;

public final class R {
    private R() { }

    public static final class string {
        private string() { }
        public static int nome_app = 0x7f030001;
        public static int canal_estado = 0x7f030000;
    }

    public static final class mipmap {
        private mipmap() { }
        public static int ic_launcher = 0x7f020000;
    }

    public static final class drawable {
        private drawable() { }
        public static int ic_notificacao = 0x7f010000;
    }

    public static final class style {
        private style() { }
        public static int Tema = 0x7f040000;
    }
}
