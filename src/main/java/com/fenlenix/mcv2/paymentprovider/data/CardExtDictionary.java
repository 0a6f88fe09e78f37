package com.fenlenix.mcv2.paymentprovider.data;

import com.fenlenix.mwalletsdk.database.internal.DBColumn;

/**
 * Dictionary with extensions database field definition based on {@link DBColumn}
 *
 */
public class CardExtDictionary {

    /**
     * Suffix used both as the ext property key and as the column name in the card and invalid card
     * tables.
     */
    public static final String NUMBER_OF_PAYMENT_LEFT_KEY = "MC_numberOfPaymentLeft";
    /**
     * Integer column shared by the card and invalid card tables, so both hold the same name and
     * type.
     */
    public static final DBColumn NUMBER_OF_PAYMENT_LEFT = DBColumn.buildDBColumn(NUMBER_OF_PAYMENT_LEFT_KEY, DBColumn.DBColumnType.INTEGER);

}
