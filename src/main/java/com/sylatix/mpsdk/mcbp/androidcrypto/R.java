package com.sylatix.mpsdk.mcbp.androidcrypto;

public final class R {
    public static final class string {
        public static final int app_name = 0x7f110031;

        private string() {
        }
    }

    private R() {
    }
}
