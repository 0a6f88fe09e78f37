package com.sylatix.mcbp.api;

public final class R {

    private R() {
        // Not instantiable
    }
}
