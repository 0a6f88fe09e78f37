package com.sylatix.mpsdk.mcbp.mchipengine;

public final class R {
    private R() {
        // left empty intentionally
    }
}
