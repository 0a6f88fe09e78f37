/*
 * Defines the CARD table as an ordered list of fixed DBColumn objects plus columns registered at
 * runtime, and converts rows of that table to and from WalletCard objects. getCreationQuery and
 * getColumnNames read the ordered list at call time, so only columns registered before such a call
 * appear in its result. The cursor reader turns each row map from QueryUtils into a
 * WalletCardImpl, mapping fixed columns to builder fields and registered columns to ExtProperty
 * entries. CardValues works the other way, filling a ContentValues keyed by the same column names.
 * The column lists are static, so registrations are shared by every caller.
 */
package com.fenlenix.mwalletsdk.database.tables;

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

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class CardTable {

    public static final String TABLE_NAME = "CARD";

    /**
     * Primary key; selectionById and getPrimaryKeyColumnName both use this column's name.
     */
    private final static DBColumn InstrumentIdColumn = DBColumn.buildDBColumn("InstrumentId", DBColumn.DBColumnType.TEXT, DBColumn.DBColumnAttribute.PRIMARY_KEY);
    private final static DBColumn IssuerInstrumentIdColumn = DBColumn.buildDBColumn("IssuerInstrumentId", DBColumn.DBColumnType.TEXT);
    private final static DBColumn OriginalSchemeColumn = DBColumn.buildDBColumn("OriginalScheme", DBColumn.DBColumnType.TEXT);
    private final static DBColumn DigitizedCardTypeColumn = DBColumn.buildDBColumn("DigitizedCardType", DBColumn.DBColumnType.TEXT);
    /**
     * Stored as an integer; the cursor reader treats any nonzero value as true.
     */
    private final static DBColumn IsDefaultForPaymentColumn = DBColumn.buildDBColumn("IsDefaultForPayment", DBColumn.DBColumnType.INTEGER);
    private final static DBColumn ImageUriColumn = DBColumn.buildDBColumn("ImageUri", DBColumn.DBColumnType.TEXT);
    private final static DBColumn TermsAndConditionsUrlColumn = DBColumn.buildDBColumn("TermsAndConditionsUrl", DBColumn.DBColumnType.TEXT);
    private final static DBColumn CardStatusColumn = DBColumn.buildDBColumn("CardStatus", DBColumn.DBColumnType.TEXT);
    /**
     * TokenIdColumn is the only column declared public here, so other code can refer to it
     * directly.
     */
    public final static DBColumn TokenIdColumn = DBColumn.buildDBColumn("TokenId", DBColumn.DBColumnType.TEXT);
    private final static DBColumn MaskedPanColumn = DBColumn.buildDBColumn("MaskedPan", DBColumn.DBColumnType.TEXT);
    private final static DBColumn ExpiryDateColumn = DBColumn.buildDBColumn("ExpiryDate", DBColumn.DBColumnType.TEXT);
    private final static DBColumn EligibleForHCEColumn = DBColumn.buildDBColumn("EligibleForHCE", DBColumn.DBColumnType.INTEGER);
    private final static DBColumn DigitizedMaskedPanColumn = DBColumn.buildDBColumn("DigitizedMaskedPan", DBColumn.DBColumnType.TEXT);
    private final static DBColumn CardTypeColumn = DBColumn.buildDBColumn("CardType", DBColumn.DBColumnType.TEXT);
    private final static DBColumn CardHolderColumn = DBColumn.buildDBColumn("CardHolder", DBColumn.DBColumnType.TEXT);
    /**
     * The stored column name is "MetadataColumn", so readers and writers both depend on that exact
     * string.
     */
    private final static DBColumn MetadataColumn = DBColumn.buildDBColumn("MetadataColumn", DBColumn.DBColumnType.TEXT);

    // Extra columns registered at runtime, read back as ExtProperty values
    private final static Set<DBColumn> registeredColumns = new HashSet<>();

    /**
     * Wrapped in an ArrayList because Arrays.asList is fixed-size and registerTableColumn appends
     * to this list; the order here is the column order used in creation SQL and getColumnNames.
     */
    private final static List<DBColumn> orderedColumnList = new ArrayList<>(Arrays.asList(
            InstrumentIdColumn, IssuerInstrumentIdColumn, OriginalSchemeColumn, DigitizedCardTypeColumn, IsDefaultForPaymentColumn,
            ImageUriColumn, TermsAndConditionsUrlColumn, CardStatusColumn, TokenIdColumn, MaskedPanColumn,
            ExpiryDateColumn, EligibleForHCEColumn, DigitizedMaskedPanColumn, CardTypeColumn, CardHolderColumn, MetadataColumn));

    public static String getCreationQuery() {
        return QueryUtils.getTableCreationQuery(TABLE_NAME, orderedColumnList);
    }

    /**
     * Builds SQL for the given column only; it does not register the column, so the reader will
     * not pick it up unless registerTableColumn is also called.
     */
    public static String getAddColumnQuery(DBColumn column) {
        return QueryUtils.getAddColumnQuery(TABLE_NAME, column);
    }

    public static ICursorReader<WalletCard> getCursorReader() {
        return new ICursorReader<WalletCard>() {
            @Override
            public List<WalletCard> readCursor(Cursor cursor) {
                // Each map is one row, keyed by column name, which is why every lookup below goes
                // through getName().
                List<Map<String, Object>> mapList = QueryUtils.getDataFromCursor(cursor);
                List<WalletCard> ret = new ArrayList<>();

                for (Map<String, Object> map : mapList) {
                    String instrumentId = (String)map.get(InstrumentIdColumn.getName());
                    String issuerInstrumentId = (String)map.get(IssuerInstrumentIdColumn.getName());
                    String originalScheme = (String)map.get(OriginalSchemeColumn.getName());
                    DigitizedCardType digitizedCardType = DigitizedCardType.fromString((String)map.get(DigitizedCardTypeColumn.getName()));
                    // The cast and unboxing assume the row map holds a non-null Integer here; a
                    // null would throw NullPointerException.
                    boolean isDefaultForPayment = ((Integer)map.get(IsDefaultForPaymentColumn.getName())) != 0;
                    String imageUri = (String)map.get(ImageUriColumn.getName());
                    String termsAndConditionsURL = (String)map.get(TermsAndConditionsUrlColumn.getName());
                    WalletCardStatus cardStatus = WalletCardStatus.fromString((String)map.get(CardStatusColumn.getName()));
                    String tokenReference = (String)map.get(TokenIdColumn.getName());
                    String maskedPan = (String)map.get(MaskedPanColumn.getName());
                    String expiryDate = (String)map.get(ExpiryDateColumn.getName());
                    boolean eligibleForHCE = ((Integer)map.get(EligibleForHCEColumn.getName())) != 0;
                    String digitzedMaskedPan = (String)map.get(DigitizedMaskedPanColumn.getName());
                    // Parsed with fromMotifCardType, while CardValues writes
                    // WalletCardType.toString(), so the two must stay in step.
                    WalletCardType cardType = WalletCardType.fromMotifCardType((String)map.get(CardTypeColumn.getName()));
                    String cardHolder = (String)map.get(CardHolderColumn.getName());
                    String metadata = (String)map.get(MetadataColumn.getName());

                    // Values of runtime-registered columns end up in the card's properties map
                    // rather than in dedicated builder fields.
                    Map<String, ExtProperty> extProperties = getExtraProperties(map);

                    WalletCard card = new WalletCardImpl.WalletCardBuilder(instrumentId)
                            .setIssuerInstrumentId(issuerInstrumentId)
                            .setOriginalScheme(originalScheme)
                            .setDigitizedCardType(digitizedCardType)
                            .setDefaultForPayment(isDefaultForPayment)
                            .setImageUri(imageUri)
                            .setTermsAndConditionsURL(termsAndConditionsURL)
                            .setCardStatus(cardStatus)
                            .setTokenReference(tokenReference)
                            .setMaskedPan(maskedPan)
                            .setExpiryDate(expiryDate)
                            .setEligibleForHCE(eligibleForHCE)
                            .setDigitizedMaskedPan(digitzedMaskedPan)
                            .setCardType(cardType)
                            .setCardHolder(cardHolder)
                            .setMetadata(metadata)
                            .setProperties(extProperties)
                            .build();

                    ret.add(card);
                }
                return ret;
            }
        };
    }

    /**
     * Duplicates are found by name, since DBColumn equality compares names only, e.g. a second
     * "Nickname" column throws even if its type differs. The check covers only columns registered
     * earlier, not the fixed ones.
     */
    public static void registerTableColumn(DBColumn column) {
        if(registeredColumns.contains(column)) {
            throw new InvalidParameterException("column with same name has already defined");
        }

        // Both collections are updated: the set drives getExtraProperties when reading rows, and
        // the list drives the schema SQL and column names.
        registeredColumns.add(column);
        orderedColumnList.add(column);
    }

    /**
     * For each registered column, asJavaType supplies the expected value class (null for NULL
     * columns), and ExtProperty.buildByDBColumnAndValues builds the property from the row value.
     * The result is keyed by property name, so HashSet iteration order does not affect it.
     */
    private static Map<String, ExtProperty> getExtraProperties(Map<String, Object> values) {
        Map<String,  ExtProperty> result = new HashMap<>();

        for (DBColumn column : registeredColumns) {
            Class<?> javaClass = column.getType().asJavaType();
            ExtProperty extProperty = ExtProperty.buildByDBColumnAndValues(column, values.get(column.getName()), (Class) javaClass);
            // A null result means no property for this column in this row, so nothing is added.
            if (extProperty == null) {
                continue;
            }

            result.put(extProperty.getName(), extProperty);
        }

        return result;
    }

    /**
     * Includes registered columns after the fixed ones, in registration order.
     */
    public static String[] getColumnNames() {
        return QueryUtils.getColumnNames(orderedColumnList);
    }

    /**
     * The "?" is a placeholder, so the caller passes the instrument id as the selection argument.
     */
    public static String selectionById() {
        return CardTable.InstrumentIdColumn.getName() + "=?";
    }

    public static String selectionByTokenReference() {
        return CardTable.TokenIdColumn.getName() + "=?";
    }

    /**
     * Filters on IsDefaultForPayment; since the boolean is stored as 1 or 0, the bound argument
     * for default cards is "1".
     */
    public static String selectionByDefaultHCE() {
        return CardTable.IsDefaultForPaymentColumn.getName() + "=?";
    }

    public static String getPrimaryKeyColumnName() {
        return CardTable.InstrumentIdColumn.getName();
    }

    /**
     * Wraps one ContentValues row whose keys are this table's column names; every adder returns
     * this so calls can be chained, and putting the same key again replaces the earlier value.
     */
    public static class CardValues {

       private ContentValues contentValues;

        public CardValues() {
            contentValues = new ContentValues();
        }

        /**
         * Counts the keys set so far, so 0 means nothing would be written.
         */
        public int size() {
            return contentValues.size();
        }

       public CardValues addValueForInstrumentId(String instrumentId) {
           contentValues.put(InstrumentIdColumn.getName(), instrumentId);
           return this;
       }

        public CardValues addValueForIssuerInstrumentId(String issuerInstrumentId) {
            contentValues.put(IssuerInstrumentIdColumn.getName(), issuerInstrumentId);
            return this;
        }

        public CardValues addValueForOriginalScheme(String originalScheme) {
            contentValues.put(OriginalSchemeColumn.getName(), originalScheme);
            return this;
        }

       public CardValues addValueForDigitizedCardType(DigitizedCardType digitizedCardType) {
           // A null type is stored as SQL NULL; otherwise toString() is what fromString later
           // parses.
           contentValues.put(DigitizedCardTypeColumn.getName(), digitizedCardType != null ? digitizedCardType.toString() : null);
           return this;
       }

       public CardValues addValueForDefaultForPayment(boolean defaultForPayment) {
           // Stored as a Boolean, which isSetToBecomeDefault reads back before the row is written.
           contentValues.put(IsDefaultForPaymentColumn.getName(), defaultForPayment);
           return this;
       }

       public CardValues addValueForImageUri(String imageUri) {
           contentValues.put(ImageUriColumn.getName(), imageUri);
           return this;
       }

        public CardValues addValueForTermsAndConditionsUrl(String termsAndConditionsUrl) {
            contentValues.put(TermsAndConditionsUrlColumn.getName(), termsAndConditionsUrl);
            return this;
        }

        public CardValues addValueForCardStatus(WalletCardStatus cardStatus) {
            contentValues.put(CardStatusColumn.getName(), cardStatus != null ? cardStatus.toString() : null);
            return this;
        }

        public CardValues addValueForTokenId(String tokenId) {
            contentValues.put(TokenIdColumn.getName(), tokenId);
            return this;
        }

        public CardValues addValueForMaskedPan(String maskedPan) {
            contentValues.put(MaskedPanColumn.getName(), maskedPan);
            return this;
        }

        public CardValues addValueForExpiryDate(String expiryDate) {
            contentValues.put(ExpiryDateColumn.getName(), expiryDate);
            return this;
        }

        public CardValues addValueForEligibleForHCE(boolean eligibleForHCE) {
            contentValues.put(EligibleForHCEColumn.getName(), eligibleForHCE);
            return this;
        }

        public CardValues addValueForDigitizedMaskedPAN(String digitizedMaskedPAN) {
            contentValues.put(DigitizedMaskedPanColumn.getName(), digitizedMaskedPAN);
            return this;
        }

        public CardValues addValueForCardType(WalletCardType cardType) {
            // A null card type becomes Unknown, so this adder never writes NULL to the column.
            WalletCardType type = cardType != null ? cardType : WalletCardType.Unknown;
            contentValues.put(CardTypeColumn.getName(), type.toString());
            return this;
        }

        public CardValues addValueForCardHolder(String cardHolder) {
            contentValues.put(CardHolderColumn.getName(), cardHolder);
            return this;
        }

        public CardValues addValueForMetadata(JSONObject metadata) {
            // Unlike the other adders, a null argument adds no key at all, so an update built from
            // these values leaves the stored metadata unchanged.
            if (metadata != null) {
                contentValues.put(MetadataColumn.getName(), metadata.toString());
            }
            return this;
        }

        /**
         * Each property is written under its own name, which must match a registered column for
         * the value to land in the table; the switch picks the put overload matching the declared
         * type, and a value of another class fails with ClassCastException.
         */
        public CardValues addExtProperties(Collection<ExtProperty> properties) {
           for (ExtProperty property : properties) {
               switch (property.getType()) {
                   case STRING:
                       contentValues.put(property.getName(), (String)property.getValue());
                   break;
                   case INTEGER:
                       contentValues.put(property.getName(), (Integer)property.getValue());
                   break;
                   case DOUBLE:
                       contentValues.put(property.getName(), (Double)property.getValue());
                   break;
                   case FLOAT:
                       contentValues.put(property.getName(), (Float)property.getValue());
                   break;
                   case LONG:
                       contentValues.put(property.getName(), (Long)property.getValue());
                   break;
                   default:
                       // Throwing stops the loop, but properties already processed stay in
                       // contentValues.
                       throw new InvalidParameterException("invalid property type " + property.getType());
               }
           }
           return this;
        }

        public boolean isSetToBecomeDefault() {
            // The containsKey check comes first because getAsBoolean returns null for a missing
            // key, which would fail to unbox; the result is true only when the flag was set to
            // true.
            return contentValues.containsKey(CardTable.IsDefaultForPaymentColumn.getName())
                    && contentValues.getAsBoolean(CardTable.IsDefaultForPaymentColumn.getName());
        }

        /**
         * The generic adders do not check the key against the schema.
         */
        public CardValues addStringValue(String key, String value) {
            this.contentValues.put(key, value);
            return this;
        }

        public CardValues addIntegerValue(String key, Integer value) {
            this.contentValues.put(key, value);
            return this;
        }

        public CardValues addDoubleValue(String key, Double value) {
            this.contentValues.put(key, value);
            return this;
        }

        public CardValues addFloatValue(String key, Float value) {
            this.contentValues.put(key, value);
            return this;
        }

        public CardValues addBytesValue(String key, byte[] value) {
            this.contentValues.put(key, value);
            return this;
        }

       /**
        * Returns the wrapped instance itself, so later adds on this CardValues also appear in it.
        */
       public ContentValues getContentValues() {
           return contentValues;
       }

       /**
        * Fills every fixed column from the card, but not its ExtProperty values; those need a
        * separate addExtProperties call. A card with null metadata leaves that key out.
        */
       public static CardValues createDefault(WalletCard card) {
           return new CardValues()
                   .addValueForInstrumentId(card.getInstrumentId())
                   .addValueForIssuerInstrumentId(card.getIssuerInstrumentId())
                   .addValueForOriginalScheme(card.getOriginalScheme())
                   .addValueForDigitizedCardType(card.getDigitizationType())
                   .addValueForDefaultForPayment(card.isDefaultForPayment())
                   .addValueForImageUri(card.getImageURI())
                   .addValueForTermsAndConditionsUrl(card.getTermsAndConditionsURL())
                   .addValueForCardStatus(card.getCardStatus())
                   .addValueForTokenId(card.getTokenReference())
                   .addValueForMaskedPan(card.getMaskedPan())
                   .addValueForDigitizedMaskedPAN(card.getDigitizedMaskedPan())
                   .addValueForExpiryDate(card.getExpiryDate())
                   .addValueForEligibleForHCE(card.isEligibleForHCE())
                   .addValueForCardType(card.getCardType())
                   .addValueForCardHolder(card.getCardHolder())
                   .addValueForMetadata(card.getMetadata());
       }
    }
}
