package com.fenlenix.mwalletsdk.network;

public enum MotifService {

    /**
     * Equivalent of {@code security} Motif Service Name
     */
    SECURITY("security"),

    /**
     * Equivalent of {@code fenlenix} Motif Service Name
     */
    FENLENIX("fenlenix"),

    /**
     * Equivalent of {@code wallet} Motif Service Name
     */
    WALLET("wallet");

    /**
     * toString gives the lower-case service name. For example, WALLET yields "wallet", while
     * name() yields "WALLET".
     */
    private final String serviceName;

    MotifService(final String serviceName) {
        this.serviceName = serviceName;
    }

    @Override
    public String toString() {
        return this.serviceName;
    }
}
