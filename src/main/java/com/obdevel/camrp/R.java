package com.obdevel.camrp;

/**
 * =============================================================
 * R.java — ARCHIVO AUTO-GENERADO
 * =============================================================
 * El sistema de build de Android genera R.java automáticamente
 * leyendo todo lo que hay en res/. Solo agrupa IDs; no escribas
 * lógica aquí.
 * =============================================================
 */
public final class R {

    private R() {}

    /** IDs de las vistas. */
    public static final class id {
        private id() {}

        public static int root     = 0x7f050041;
        public static int viewfinder = 0x7f050056;
        public static int status   = 0x7f050042;
        public static int tally    = 0x7f050050;
        public static int btnServer= 0x7f05002d;
        public static int btnLens  = 0x7f05002c;
        public static int btnStart = 0x7f05002e;
        public static int btnAudio = 0x7f050028;
        public static int btnCalidad = 0x7f050029;
        public static int btnDark  = 0x7f05002b;
        public static int btnCerrar= 0x7f05002a;
        public static int dark     = 0x7f050030;
    }

    /** El layout principal activity_main.xml. */
    public static final class layout {
        private layout() {}
        public static int activity_main = 0x7f070000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f090001;
    }

    public static final class style {
        private style() {}
        public static int BotonPequeno = 0x7f0a0000;
        public static int BotonRedondo = 0x7f0a0001;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f020004;
    }

    public static final class drawable {
        private drawable() {}
        public static int boton_principal = 0x7f040000;
        public static int boton_redondo = 0x7f040001;
        public static int ic_ajustes = 0x7f040002;
        public static int ic_cerrar = 0x7f040009;
        public static int ic_detener = 0x7f04000a;
        public static int ic_iniciar = 0x7f04000b;
        public static int ic_lente = 0x7f04000c;
        public static int ic_luna = 0x7f04000d;
        public static int ic_micro = 0x7f04000e;
        public static int ic_micro_off = 0x7f04000f;
        public static int ic_notif = 0x7f040010;
        public static int pastilla = 0x7f04001e;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_foreground = 0x7f080001;
        public static int ic_launcher_round= 0x7f080002;
    }
}
