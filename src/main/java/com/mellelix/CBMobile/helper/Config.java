/*
 * Holds app-wide constants: request and action codes, names and endpoints for the wallet
 * connector, and string keys for passing data between screens or storing it. Most fields are
 * final. IS_CHECKOUT_PATH, IS_PUSH and CURRENT_INDEX are mutable statics, so whatever one class
 * sets, every other reader sees, with no synchronization and no persistence across process
 * restarts.
 */
package com.mellelix.CBMobile.helper;

public class Config {

    public static final int PERMISSION_READ_PHONE_STATE_TO_ENROLL = 101;
    public static final int CHECKOUT_MANAGE_CODE = 201;
    public static final int AVAILABLE_ADDRESS_CODE = 202;
    public static final int LOAD_PUSH = 333;
    public static final String CBQ_APP_NAME = "cbq";
    /**
     * The app name is passed to MWalletConfiguration.Builder in WalletConfigHelper, together with
     * MOTIF_DOMAIN_NAME.
     */
    public static final String MOTIF_APP_NAME = "fenlenix";
    public static final String MOTIF_SERVER_NAME = "cbqwallet";
    /**
     * Both flags start false and change only when some code assigns them; nothing here resets
     * them.
     */
    public static boolean IS_CHECKOUT_PATH = false;
    public static boolean IS_PUSH = false;

    /**
     * Base URL given to the connector builder in WalletConfigHelper.getConnectorConfig.
     */
    public static final String MOTIF_APP_SERVER = "https://mobwallet.bank.example/json";
    public static final String MOTIF_DOMAIN_NAME = "Default";
    public static final String ADDRESS_UPDATE_KEY = "addressUpdate";
    public static final String ADDRESS_TYPE_KEY = "addressType";
    public static final String INSTRUMENT_ID_KEY = "instrumentId";
    public static final String ADDRESS_WRAPPER_KEY = "addressWrapper";
    public static final String PUSH_PRIORITY = "viewPriority";
    /********************** MOBILE BANKING ***********************************/
    public static final String MODE_URL = "https://mobile.bank.example/mobilebanking/BankService.svc";
    public static final String GOTONAVIGATIONPROCESS="goToNavigationProcess";
    public static final String CRYPTO_PASS="YOUR_CRYPTO_PASS";

    public static final String PUSH_SENDER_ID = "YOUR_PUSH_SENDER_ID";

    public static final String LOGOUT = "Logout";
    public static final String SCAN_QR_CODE_DATA = "SCAN_QR_CODE_DATA";
    public static final String DIRECTION_QUESTDATA = "CBQUESTDATA";
    public static final String DIRECTION_CBQUEST = "DirectionGEOPoints";

    public static final String WALLET_ONBOARBING_DONE = "WALLET_DONE";
    public static final String WALLET_ONBOARBING_PENDING = "WALLET_PENDING";

    public static final String NOTIFICATION ="notification";
    public static final String SEND_CBQUEST_DATA = "cbquestdata";

    public static final int TOKEN_JOB_ID = 10;
    /************** Authentication *************/
    public static final String CHECKOUTID = "CheckoutId";
    public static final String PENDING_CHECKOUT_ID = "PendingCheckoutId";
    /******************** Action Code**************************/
    public static final int NFC_PAYMENT = 400;
    public static final int CHECKOUT_ACTION = 120;
    public static final String AR_SHOWOFFERS_DATA = "ShowOffersData";

    public static final String MASTERCARD_SENDER_ID = "YOUR_MASTERCARD_SENDER_ID";
    /**
     * 60000 equals 60 * 1000, the same value WalletConfigHelper passes as the HTTP timeout.
     */
    public static final int PAYMENT_EXPIRE_TIME = 60000;
    /**
     * Shared mutable index starting at 0; nothing here bounds it or resets it.
     */
    public static int CURRENT_INDEX=0;
}
