/*
 * Pairs each Visa wallet extra-property key with a same-named database column: IsVisaEnrolled is
 * INTEGER and userEmail is TEXT.
 */
package com.fenlenix.visa.paymentprovider.data;

import com.fenlenix.mwalletsdk.database.internal.DBColumn;

public interface VisaWalletExtDictionary {
    String IS_VISA_ENROLLED_KEY = "IsVisaEnrolled";
    DBColumn IsVisaEnrolled = DBColumn.buildDBColumn(IS_VISA_ENROLLED_KEY, DBColumn.DBColumnType.INTEGER);

    String USER_EMAIL_KEY = "userEmail";
    DBColumn userEmail = DBColumn.buildDBColumn(USER_EMAIL_KEY, DBColumn.DBColumnType.TEXT);
}
