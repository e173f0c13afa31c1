package com.jalvedor.app;

public final class R {
    private R() {}

    public static final class drawable {
        public static int jungle_logo = 0x7f010000;
        private drawable() {}
    }

    public static final class raw {
        public static int pia_ca_rsa_4096 = 0x7f020000;
        private raw() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f030000;
        public static int network_security_config = 0x7f030001;
        private xml() {}
    }
}
