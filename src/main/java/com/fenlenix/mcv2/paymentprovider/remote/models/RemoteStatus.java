/*
 * Maps four checkout status strings to enum constants and back. fromMotifStatus accepts only an
 * exact, case-sensitive match, and toString returns that same string, so
 * RemoteStatus.fromMotifStatus(s.toString()) returns s for every constant.
 */
package com.fenlenix.mcv2.paymentprovider.remote.models;

public enum RemoteStatus {
    UserNotified(Constants.USER_NOTIFIED),
    Authorized(Constants.AUTHORIZED),
    Aborted(Constants.ABORTED),
    Error(Constants.ERROR);

    private final String checkoutStatus;

    RemoteStatus(String checkoutStatus) {
        this.checkoutStatus = checkoutStatus;
    }

    public static RemoteStatus fromMotifStatus(String status) {
        // Switching on a null String throws NullPointerException. Any unlisted string, including a
        // lowercase form such as "error", reaches default and yields null.
        switch (status) {
            case Constants.USER_NOTIFIED:
                return UserNotified;
            case Constants.AUTHORIZED:
                return Authorized;

            case Constants.ABORTED:
                return Aborted;

            case Constants.ERROR:
                return Error;

            default:
                break;
        }

        return null;
    }

    @Override
    public String toString() {
        return checkoutStatus;
    }

    private static class Constants {
        private static final String USER_NOTIFIED = "USER_NOTIFIED";
        private static final String AUTHORIZED = "AUTHORIZED";
        private static final String ABORTED = "ABORTED";
        private static final String ERROR = "ERROR";
    }

}
