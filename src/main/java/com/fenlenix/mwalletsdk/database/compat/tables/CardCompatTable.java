/*
 * Describes the legacy card table as an ordered list of column definitions. From that list it
 * builds the creation query, the column-name projection and a cursor reader that turns rows into
 * WalletCard objects. The static columns are shared by the reader, by CardUpdateValues, which
 * fills ContentValues keyed by the same names, and by the extra-property helper. Because table
 * creation and the query projection both come from orderedColumnList, changing that list changes
 * both at once. Boolean flags are kept in INTEGER columns, and the payments-left count leaves the
 * reader as an extended property rather than a builder field.
 */
package com.fenlenix.mwalletsdk.database.compat.tables;

import android.content.ContentValues;
import android.database.Cursor;

import com.fenlenix.mwalletsdk.database.internal.DBColumn;
import com.fenlenix.mwalletsdk.database.utils.ICursorReader;
import com.fenlenix.mwalletsdk.database.utils.QueryUtils;
import com.fenlenix.mwalletsdk.model.ExtProperty;
import com.fenlenix.mwalletsdk.model.card.DigitizedCardType;
import com.fenlenix.mwalletsdk.model.card.WalletCard;
import com.fenlenix.mwalletsdk.model.card.WalletCardStatus;
import com.fenlenix.mwalletsdk.model.card.WalletCardType;
import com.fenlenix.mwalletsdk.model.card.impl.WalletCardImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Declaration of the card table in the database.
 */
public class CardCompatTable {

    /**
     * The table name.
     */
    public static final String TABLE_NAME = "CARD";

    /**
     * InstrumentId is the table's primary key and the value the card builder is constructed from.
     * The other columns carry only a name and a type.
     */
    private static DBColumn InstrumentIdColumn = DBColumn.buildDBColumn("InstrumentId", DBColumn.DBColumnType.TEXT,
            DBColumn.DBColumnAttribute.PRIMARY_KEY);
    private static DBColumn IssuerInstrumentIdColumn
            = DBColumn.buildDBColumn("IssuerInstrumentId", DBColumn.DBColumnType.TEXT);
    private static DBColumn OriginalSchemeColumn = DBColumn.buildDBColumn("OriginalScheme", DBColumn.DBColumnType.TEXT);
    private static DBColumn DigitizedCardTypeColumn = DBColumn.buildDBColumn("DigitizedCardType", DBColumn.DBColumnType.TEXT);
    /**
     * Flags like this one are declared INTEGER; the reader turns 0 into false and any other number
     * into true.
     */
    private static DBColumn IsDefaultForPaymentColumn = DBColumn.buildDBColumn("IsDefaultForPayment", DBColumn.DBColumnType.INTEGER);
    private static DBColumn ImageUriColumn = DBColumn.buildDBColumn("ImageUri", DBColumn.DBColumnType.TEXT);
    private static DBColumn TermsAndConditionsUrlColumn
            = DBColumn.buildDBColumn("TermsAndConditionsUrl", DBColumn.DBColumnType.TEXT);
    private static DBColumn CardStatusColumn = DBColumn.buildDBColumn("CardStatus", DBColumn.DBColumnType.TEXT);
    /**
     * Read back only through getCompatExtraProperties, not through a builder setter.
     */
    private static DBColumn NumberOfPaymentsLeftColumn
            = DBColumn.buildDBColumn("NumberOfPaymentsLeft", DBColumn.DBColumnType.INTEGER);
    /**
     * Stored under the name TokenId but handed to the builder's setTokenReference when read.
     */
    private static DBColumn TokenIdColumn = DBColumn.buildDBColumn("TokenId", DBColumn.DBColumnType.TEXT);
    private static DBColumn MaskedPanColumn = DBColumn.buildDBColumn("MaskedPan", DBColumn.DBColumnType.TEXT);
    private static DBColumn ExpiryDateColumn = DBColumn.buildDBColumn("ExpiryDate", DBColumn.DBColumnType.TEXT);
    private static DBColumn EligibleForHCEColumn = DBColumn.buildDBColumn("EligibleForHCE", DBColumn.DBColumnType.INTEGER);
    private static DBColumn DigitizedMaskedPanColumn
            = DBColumn.buildDBColumn("DigitizedMaskedPan", DBColumn.DBColumnType.TEXT);
    /**
     * CardUpdateValues writes this column with WalletCardType.toString(), while the reader parses
     * it with fromMotifCardType.
     */
    private static DBColumn CardTypeColumn = DBColumn.buildDBColumn("CardType", DBColumn.DBColumnType.TEXT);
    private static DBColumn CardHolderColumn = DBColumn.buildDBColumn("CardHolder", DBColumn.DBColumnType.TEXT);


    /** The list of columns defining the card table. */
    private static List<DBColumn> orderedColumnList = Arrays.asList(
            InstrumentIdColumn,
            IssuerInstrumentIdColumn,
            OriginalSchemeColumn,
            DigitizedCardTypeColumn,
            IsDefaultForPaymentColumn,
            ImageUriColumn,
            TermsAndConditionsUrlColumn,
            CardStatusColumn,
            NumberOfPaymentsLeftColumn,
            TokenIdColumn,
            MaskedPanColumn,
            ExpiryDateColumn,
            EligibleForHCEColumn,
            DigitizedMaskedPanColumn,
            CardTypeColumn,
            CardHolderColumn
    );

    /**
     * Get the database query used for creation of the table.
     *
     * @return the query as a string.
     */
    public static String getCreationQuery() {
        // Column order and attributes come from orderedColumnList, so the created table lines up
        // with the projection returned by getColumnNames.
        return QueryUtils.getTableCreationQuery(TABLE_NAME, orderedColumnList);
    }

    /**
     * Get the cursor reader used to read cursor containing values of this table.
     *
     * @return the cursor reader.
     */
    public static ICursorReader<WalletCard> getCursorReader() {
        // Each call returns a new reader that keeps no state of its own and looks values up only
        // through the static column definitions.
        return new ICursorReader<WalletCard>() {
            @Override
            public List<WalletCard> readCursor(Cursor cursor) {
                List<WalletCard> ret = new ArrayList<>();
                // Rows arrive as maps keyed by column name, so each lookup below uses the column's
                // getName() rather than a cursor index.
                List<Map<String, Object>> dataList = QueryUtils.getDataFromCursor(cursor);
                for (Map<String, Object> data : dataList) {
                    String instrumentId = (String) data.get(InstrumentIdColumn.getName());
                    String issuerInstrumentId = (String) data.get(IssuerInstrumentIdColumn.getName());
                    String originalScheme = (String) data.get(OriginalSchemeColumn.getName());
                    DigitizedCardType digitizedCardType
                            = DigitizedCardType.fromString((String) data.get(DigitizedCardTypeColumn.getName()));
                    // Decoded by comparison with zero: 1 gives true, 0 gives false, and 2 also
                    // gives true.
                    boolean isDefaultForPayment = (Integer) data.get(IsDefaultForPaymentColumn.getName()) != 0;
                    String imageUri = (String) data.get(ImageUriColumn.getName());
                    String termsAndConditionsURL = (String) data.get(TermsAndConditionsUrlColumn.getName());
                    // The stored text is turned back into an enum by WalletCardStatus.fromString;
                    // DigitizedCardType above is parsed the same way with its own fromString.
                    WalletCardStatus cardStatus = WalletCardStatus.fromString((String) data.get(CardStatusColumn.getName()));
                    String tokenId = (String) data.get(TokenIdColumn.getName());
                    String maskedPan = (String) data.get(MaskedPanColumn.getName());
                    String expiryDate = (String) data.get(ExpiryDateColumn.getName());
                    boolean eligibleForHCE = (Integer) data.get(EligibleForHCEColumn.getName()) != 0;
                    String digitizedMaskedPan = (String) data.get(DigitizedMaskedPanColumn.getName());
                    WalletCardType cardType = WalletCardType.fromMotifCardType((String) data.get(CardTypeColumn.getName()));
                    String cardHolder = (String) data.get(CardHolderColumn.getName());

                    // NumberOfPaymentsLeft has no builder setter here, so it is passed on inside
                    // this property map.
                    Map<String, ExtProperty> extraProperties
                            = getCompatExtraProperties(data);

                    // The builder is seeded with the primary-key value; the setters only copy the
                    // decoded row values onto the card.
                    ret.add(new WalletCardImpl.WalletCardBuilder(instrumentId)
                            .setIssuerInstrumentId(issuerInstrumentId)
                            .setOriginalScheme(originalScheme)
                            .setDigitizedCardType(digitizedCardType)
                            .setDefaultForPayment(isDefaultForPayment)
                            .setImageUri(imageUri)
                            .setTermsAndConditionsURL(termsAndConditionsURL)
                            .setCardStatus(cardStatus)
                            .setTokenReference(tokenId)
                            .setMaskedPan(maskedPan)
                            .setExpiryDate(expiryDate)
                            .setEligibleForHCE(eligibleForHCE)
                            .setDigitizedMaskedPan(digitizedMaskedPan)
                            .setCardType(cardType)
                            .setCardHolder(cardHolder)
                            .setProperties(extraProperties)
                            .build()
                    );
                }
                // Holds one card per row in cursor order; an empty cursor yields an empty list.
                return ret;
            }
        };
    }

    /**
     * Get the ordered list of column names.
     *
     * @return the list of column names.
     */
    public static String[] getColumnNames() {
        // Names come back in orderedColumnList order, the same projection the DAO passes to
        // executeQuery.
        return QueryUtils.getColumnNames(orderedColumnList);
    }

    /**
     * Holder for the values to change when doing update query.
     */
    public static class CardUpdateValues {


        /**
         * Holds only entries whose add method was called. A second call for the same column
         * replaces the earlier value, as ContentValues.put does.
         */
        private ContentValues contentValues;

        public CardUpdateValues() {
            contentValues = new ContentValues();
        }

        /**
         * Get the prepared content values.
         *
         * @return the prepared values.
         */
        public ContentValues getContentValues() {
            // Returns the held instance itself, so values added later are visible to whoever
            // already holds it.
            return contentValues;
        }

        public void addValueForInstrumentId(String instrumentId) {
            contentValues.put(InstrumentIdColumn.getName(), instrumentId);
        }

        public void addValueForIssuerInstrumentId(String issuerInstrumentId) {
            contentValues.put(IssuerInstrumentIdColumn.getName(), issuerInstrumentId);
        }

        public void addValueForOriginalScheme(String originalScheme) {
            contentValues.put(OriginalSchemeColumn.getName(), originalScheme);
        }

        public void addValueForDigitizedCardType(DigitizedCardType digitizedCardType) {
            // A null type is stored as null; any other value is stored as its toString() text.
            contentValues.put(DigitizedCardTypeColumn.getName(),
                    digitizedCardType != null ? digitizedCardType.toString() : null);
        }

        public void addValueForDefaultForPayment(boolean isDefaultForPayment) {
            // Put as a Boolean, which isSetToBecomeDefault later reads back with getAsBoolean.
            contentValues.put(IsDefaultForPaymentColumn.getName(), isDefaultForPayment);
        }

        public void addValueForImageUri(String imageUri) {
            contentValues.put(ImageUriColumn.getName(), imageUri);
        }

        public void addValueForTermsAndConditionsUrl(String termsAndConditionsUrl) {
            contentValues.put(TermsAndConditionsUrlColumn.getName(), termsAndConditionsUrl);
        }

        public void addValueForCardStatus(WalletCardStatus cardStatus) {
            contentValues.put(CardStatusColumn.getName(),
                    cardStatus != null ? cardStatus.toString() : null);
        }

        /**
         * Written as a plain int column; on reading it reappears only as an extended property.
         */
        public void addValueForNumberOfPaymentsLeft(int numberOfPaymentsLeft) {
            contentValues.put(NumberOfPaymentsLeftColumn.getName(), numberOfPaymentsLeft);
        }
        
        public void addValueForTokenId(String tokenId) {
            contentValues.put(TokenIdColumn.getName(), tokenId);
        }

        public void addValueForMaskedPan(String maskedPan) {
            contentValues.put(MaskedPanColumn.getName(), maskedPan);
        }

        public void addValueForExpiryDate(String expiryDate) {
            contentValues.put(ExpiryDateColumn.getName(), expiryDate);
        }
        
        public void addValueForEligibleForHCE(boolean eligibleForHCE) {
            contentValues.put(EligibleForHCEColumn.getName(), eligibleForHCE);
        }

        public void addValueForDigitizedMaskedPAN(String digitizedMaskedPAN) {
            contentValues.put(DigitizedMaskedPanColumn.getName(), digitizedMaskedPAN);
        }

        public void addValueForCardType(WalletCardType cardType) {
            // A null type is replaced with WalletCardType.Unknown, so this method never puts null
            // into the column.
            if(cardType == null) {
                cardType = WalletCardType.Unknown;
            }
            contentValues.put(CardTypeColumn.getName(), cardType.toString());
        }

        public void addValueForCardHolder(String cardHolder) {
            contentValues.put(CardHolderColumn.getName(), cardHolder);
        }

        /**
         * The containsKey check keeps a missing key from reaching getAsBoolean, whose null result
         * could not be unboxed by the &&. The method is true only when the flag was explicitly
         * added as true.
         */
        public boolean isSetToBecomeDefault() {
            return contentValues.containsKey(IsDefaultForPaymentColumn.getName())
                    && contentValues.getAsBoolean(IsDefaultForPaymentColumn.getName());
        }
    }

    /**
     * Builds a fresh map with a single entry whose key and property name are the same string. The
     * entry is typed as Integer and holds the row's NumberOfPaymentsLeft value.
     */
    private static Map<String, ExtProperty> getCompatExtraProperties(Map<String, Object> data) {
        Map<String, ExtProperty> extraProperties = new HashMap<>();

        extraProperties.put("MC_numberOfPaymentLeft",
                new ExtProperty<>("MC_numberOfPaymentLeft", Integer.class,
                        (Integer) data.get(NumberOfPaymentsLeftColumn.getName())));

        return extraProperties;
    }
}
