package cl.bralevex.pedidos;

public final class R {

    public static final class string {
        public static final int app_name      = 0x7f020000;
        public static final int cfg_ayuda     = 0x7f020001;
        public static final int cfg_conectar  = 0x7f020002;
        public static final int cfg_servidor  = 0x7f020003;
        public static final int cfg_titulo    = 0x7f020004;
        public static final int scan_ayuda    = 0x7f020005;
        public static final int scan_permiso  = 0x7f020006;
        public static final int scan_titulo   = 0x7f020007;
        public static final int url_creador   = 0x7f020008;
    }

    public static final class mipmap {
        public static final int ic_launcher      = 0x7f010000;
    }
}
