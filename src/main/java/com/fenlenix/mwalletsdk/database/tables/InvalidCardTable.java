/*
 * Describes one database table of invalid wallet cards, and converts cards to and from its rows. A
 * fixed set of columns can be extended at runtime through registerTableColumn. Registered columns
 * go into two static collections: registeredColumns and orderedColumnList. The creation query, the
 * column-name list, the write filter (addExtPropertiesIfColumnExists) and the read-back of extra
 * properties (getExtraProperties) all depend on those collections. So a column must be registered
 * before these are used if it is to appear in them. CardValues builds the ContentValues for a
 * write, and getCursorReader turns query results back into WalletCard objects.
 */
package com.fenlenix.mwalletsdk.database.tables;

import android.content.ContentValues;
import android.database.Cursor;

import com.fenlenix.mwalletsdk.database.internal.DBColumn;
import com.fenlenix.mwalletsdk.database.internal.DBColumn.DBColumnType;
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

import static com.fenlenix.mwalletsdk.database.internal.DBColumn.DBColumnAttribute.PRIMARY_KEY;

public class InvalidCardTable {
	static public final String TABLE_NAME = "INVALID_CARD";

	/**
	 * Primary key of the table; getPrimaryKeyColumnName and selectionById both return or match on
	 * this column.
	 */
	private static final DBColumn InstrumentIdColumn = DBColumn.buildDBColumn("InstrumentId", DBColumnType.TEXT, PRIMARY_KEY);
	private static final DBColumn IssuerInstrumentIdColumn = DBColumn.buildDBColumn("IssuerInstrumentId", DBColumnType.TEXT);
	private static final DBColumn OriginalSchemeColumn = DBColumn.buildDBColumn("OriginalScheme", DBColumnType.TEXT);
	private static final DBColumn DigitizedCardTypeColumn = DBColumn.buildDBColumn("DigitizedCardType", DBColumnType.TEXT);
	/**
	 * The boolean is stored as an INTEGER, and the cursor reader turns any nonzero value back into
	 * true.
	 */
	private static final DBColumn IsDefaultForPaymentColumn = DBColumn.buildDBColumn("IsDefaultForPayment", DBColumnType.INTEGER);
	private static final DBColumn ImageUriColumn = DBColumn.buildDBColumn("ImageUri", DBColumnType.TEXT);
	private static final DBColumn TermsAndConditionsUrlColumn = DBColumn.buildDBColumn("TermsAndConditionsUrl", DBColumnType.TEXT);
	private static final DBColumn CardStatusColumn = DBColumn.buildDBColumn("CardStatus", DBColumnType.TEXT);
	/**
	 * This is the only column exposed publicly; selectionByTokenReference matches on it, and it
	 * holds the card's token reference.
	 */
	public static final DBColumn TokenIdColumn = DBColumn.buildDBColumn("TokenId", DBColumnType.TEXT);
	private static final DBColumn MaskedPanColumn = DBColumn.buildDBColumn("MaskedPan", DBColumnType.TEXT);
	private static final DBColumn ExpiryDateColumn = DBColumn.buildDBColumn("ExpiryDate", DBColumnType.TEXT);
	private static final DBColumn EligibleForHCEColumn = DBColumn.buildDBColumn("EligibleForHCE", DBColumnType.INTEGER);
	private static final DBColumn DigitizedMaskedPanColumn = DBColumn.buildDBColumn("DigitizedMaskedPan", DBColumnType.TEXT);
	private static final DBColumn CardTypeColumn = DBColumn.buildDBColumn("CardType", DBColumnType.TEXT);
	private static final DBColumn CardHolderColumn = DBColumn.buildDBColumn("CardHolder", DBColumnType.TEXT);
	/**
	 * Stored under the column name "MetadataColumn"; it holds the JSON text of the card metadata,
	 * which the reader returns as a raw string, not a JSONObject.
	 */
	private static final DBColumn MetadataColumn = DBColumn.buildDBColumn("MetadataColumn", DBColumnType.TEXT);

	/**
	 * Holds only the extension columns added through registerTableColumn, never the fixed columns
	 * above, so isColumnRegistered and getExtraProperties see only extensions.
	 */
	private static final Set<DBColumn> registeredColumns = new HashSet<DBColumn>();
	/**
	 * Wrapped in an ArrayList because Arrays.asList alone is fixed-size and registerTableColumn
	 * appends to this list; the order here is the column order of the creation query and of
	 * getColumnNames.
	 */
	private static final List<DBColumn> orderedColumnList = new ArrayList<DBColumn>(Arrays.asList(
			InstrumentIdColumn,
			IssuerInstrumentIdColumn,
			OriginalSchemeColumn,
			DigitizedCardTypeColumn,
			IsDefaultForPaymentColumn,
			ImageUriColumn,
			TermsAndConditionsUrlColumn,
			CardStatusColumn,
			TokenIdColumn,
			MaskedPanColumn,
			ExpiryDateColumn,
			EligibleForHCEColumn,
            DigitizedMaskedPanColumn,
            CardTypeColumn,
            CardHolderColumn,
            MetadataColumn
	));

	/**
	 * Includes every extension column registered up to this call, because they were appended to
	 * orderedColumnList.
	 */
	public static String getCreationQuery() {
		return QueryUtils.getTableCreationQuery(TABLE_NAME, orderedColumnList);
	}

	/**
	 * Builds the statement for one column only; it does not register the column, so it is not
	 * added to registeredColumns or the ordered list.
	 */
	public static String getAddColumnQuery(DBColumn column) {
		return QueryUtils.getAddColumnQuery(TABLE_NAME, column);
	}

	/**
	 * Matches by name with a linear scan, so an ExtProperty named "X" counts only if an extension
	 * column named "X" was registered; fixed columns never match.
	 */
	private static boolean isColumnRegistered(ExtProperty extProperty) {
		for (DBColumn c : registeredColumns)
			if (c.getName().equals(extProperty.getName()))
				return true;
		return false;
	}

	/**
	 * Fluent builder over one ContentValues; only the keys actually set are written, so the same
	 * class serves for full inserts and partial updates, and setting a key twice keeps the last
	 * value.
	 */
	public static class CardValues {
		private ContentValues contentValues = new ContentValues();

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
			// The enum is stored as its toString text, and null stays null; the reader parses it
			// back with DigitizedCardType.fromString.
			contentValues.put(DigitizedCardTypeColumn.getName(), digitizedCardType != null ? digitizedCardType.toString() : null);
			return this;
		}

		public CardValues addValueForDefaultForPayment(boolean isDefaultForPayment) {
			contentValues.put(IsDefaultForPaymentColumn.getName(), isDefaultForPayment);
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

		public CardValues addValueForDigitizedMaskedPAN(String maskedPan) {
			contentValues.put(DigitizedMaskedPanColumn.getName(), maskedPan);
			return this;
		}

		public CardValues addValueForCardType(WalletCardType cardType) {
			// A null type is stored as Unknown, so this setter never writes null into CardType.
			if (cardType == null) cardType = WalletCardType.Unknown;
			contentValues.put(CardTypeColumn.getName(), cardType.toString());
			return this;
		}

		public CardValues addValueForCardHolder(String cardHolder) {
			contentValues.put(CardHolderColumn.getName(), cardHolder);
			return this;
		}

		public CardValues addValueForMetadata(JSONObject metadata) {
			// With null metadata the key is left out entirely rather than put as null.
			if (metadata != null)
				contentValues.put(MetadataColumn.getName(), metadata.toString());
			return this;
		}

		public CardValues addExtProperties(Collection<ExtProperty> extProperties) {
			for (ExtProperty extProperty : extProperties)
				addExtProperty(extProperty);
			return this;
		}

		/**
		 * The property name is used directly as the column key, and the value is cast by its
		 * declared type, so a value whose class differs from getType fails with
		 * ClassCastException. Any type outside the five cases throws InvalidParameterException.
		 */
		public CardValues addExtProperty(ExtProperty extProperty) {
			switch (extProperty.getType()) {
				case STRING:
					contentValues.put(extProperty.getName(), (String) extProperty.getValue());
					break;
				case INTEGER:
					contentValues.put(extProperty.getName(), (Integer) extProperty.getValue());
					break;
				case DOUBLE:
					contentValues.put(extProperty.getName(), (Double) extProperty.getValue());
					break;
				case FLOAT:
					contentValues.put(extProperty.getName(), (Float) extProperty.getValue());
					break;
				case LONG:
					contentValues.put(extProperty.getName(), (Long) extProperty.getValue());
					break;
				default:
					throw new InvalidParameterException("invalid property type " + extProperty.getType());
			}
			return this;
		}

		/**
		 * Skips properties with no registered column of the same name, so the row never names a
		 * column that is unknown here.
		 */
		public CardValues addExtPropertiesIfColumnExists(Collection<ExtProperty> extProperties) {
			for (ExtProperty extProperty : extProperties)
				if (isColumnRegistered(extProperty))
					addExtProperty(extProperty);
			return this;
		}

		public boolean isSetToBecomeDefault() {
			// The containsKey check makes this false when the default flag was never set, instead
			// of looking up a missing key.
			return (contentValues.containsKey(IsDefaultForPaymentColumn.getName()) && contentValues.getAsBoolean(IsDefaultForPaymentColumn.getName()));
		}

		/**
		 * The generic setters below do not check the column name against the schema.
		 */
		public CardValues addStringValue(String columnName, String value) {
			contentValues.put(columnName, value);
			return this;
		}

		public CardValues addIntegerValue(String columnName, Integer value) {
			contentValues.put(columnName, value);
			return this;
		}

		public CardValues addDoubleValue(String columnName, Double value) {
			contentValues.put(columnName, value);
			return this;
		}

		public CardValues addFloatValue(String columnName, Float value) {
			contentValues.put(columnName, value);
			return this;
		}

		public CardValues addBytesValue(String columnName, byte[] value) {
			contentValues.put(columnName, value);
			return this;
		}

		/**
		 * Returns the live instance, so values added after this call still show up in it.
		 */
		public ContentValues getContentValues() {
			return contentValues;
		}

		/**
		 * Fills every fixed column from the card; the token reference goes into TokenId. Extra
		 * properties are filtered by registration, so unregistered ones are dropped silently.
		 */
		public static CardValues createDefaultWithExtProps(WalletCard card) {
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
                    .addValueForMetadata(card.getMetadata())
					.addExtPropertiesIfColumnExists(card.getExtraProperties());
		}
	}


	/**
	 * Each row comes from QueryUtils.getDataFromCursor as a map from column name to value. The map
	 * is read by column name and rebuilt into a WalletCardImpl, and extension columns become the
	 * card's property map.
	 */
	public static ICursorReader<WalletCard> getCursorReader() {
		return new ICursorReader<WalletCard>() {
			@Override
			public List<WalletCard> readCursor(Cursor cursor) {
				List<WalletCard> cards = new ArrayList<>();
				for (Map<String, Object> rowValues : QueryUtils.getDataFromCursor(cursor)) {
					String instrumentId = (String) rowValues.get(InstrumentIdColumn.getName());
					String issuerInstrumentId = (String) rowValues.get(IssuerInstrumentIdColumn.getName());
					String originalScheme = (String) rowValues.get(OriginalSchemeColumn.getName());
					DigitizedCardType digitizedCardType = DigitizedCardType.fromString((String) rowValues.get(DigitizedCardTypeColumn.getName()));
					// An INTEGER of 1 gives true and 0 gives false; any other nonzero value also
					// reads as true.
					boolean isDefaultPayment = (Integer) rowValues.get(IsDefaultForPaymentColumn.getName()) != 0;
					String imageUri = (String) rowValues.get(ImageUriColumn.getName());
					String termsAndConditionsUrl = (String) rowValues.get(TermsAndConditionsUrlColumn.getName());
					WalletCardStatus cardStatus = WalletCardStatus.fromString((String) rowValues.get(CardStatusColumn.getName()));
					String tokenReference = (String) rowValues.get(TokenIdColumn.getName());
					String maskedPan = (String) rowValues.get(MaskedPanColumn.getName());
					String expiryDate = (String) rowValues.get(ExpiryDateColumn.getName());
					boolean eligibleForHCE = (Integer) rowValues.get(EligibleForHCEColumn.getName()) != 0;
					String digitizedMaskedPan = (String) rowValues.get(DigitizedMaskedPanColumn.getName());
                    // The stored card-type text is parsed with fromMotifCardType, not fromString
                    // like the other enums.
                    WalletCardType cardType = WalletCardType.fromMotifCardType((String) rowValues.get(CardTypeColumn.getName()));
                    String cardHolder = (String) rowValues.get(CardHolderColumn.getName());
                    String metadata = (String) rowValues.get(MetadataColumn.getName());
					Map<String, ExtProperty> extProperties = getExtraProperties(rowValues);

					cards.add(new WalletCardImpl.WalletCardBuilder(instrumentId)
							.setIssuerInstrumentId(issuerInstrumentId)
							.setOriginalScheme(originalScheme)
							.setDigitizedCardType(digitizedCardType)
							.setDefaultForPayment(isDefaultPayment)
							.setImageUri(imageUri)
							.setTermsAndConditionsURL(termsAndConditionsUrl)
							.setCardStatus(cardStatus)
							.setTokenReference(tokenReference)
							.setMaskedPan(maskedPan)
							.setExpiryDate(expiryDate)
							.setEligibleForHCE(eligibleForHCE)
							.setDigitizedMaskedPan(digitizedMaskedPan)
                            .setCardType(cardType)
                            .setCardHolder(cardHolder)
                            .setMetadata(metadata)
							.setProperties(extProperties)
							.build());
				}
				return cards;
			}
		};
	}

	/**
	 * Adds the column to both collections, so later creation queries, column-name lists and reads
	 * include it. A duplicate found by registeredColumns.contains throws InvalidParameterException
	 * and leaves both collections unchanged.
	 */
	public static void registerTableColumn(DBColumn column) {
		if (registeredColumns.contains(column))
			throw new InvalidParameterException("column with same name has already defined");
		registeredColumns.add(column);
		orderedColumnList.add(column);
	}

	/**
	 * Builds an ExtProperty for each extension column from the row value and the column's Java
	 * type. A null result is skipped, so that column is simply absent from the map; the map is
	 * keyed by property name.
	 */
	private static Map<String, ExtProperty> getExtraProperties(Map<String, Object> rowValues) {
		Map<String, ExtProperty> extProperties = new HashMap<>();
		for (DBColumn column : registeredColumns) {
			Class<?> type = column.getType().asJavaType();
			ExtProperty extProperty = ExtProperty.buildByDBColumnAndValues(column, rowValues.get(column.getName()), (Class) type);
			if (extProperty == null) continue;
			extProperties.put(extProperty.getName(), extProperty);
		}
		return extProperties;
	}

	/**
	 * Includes registered extension columns after the fixed ones, in orderedColumnList order.
	 */
	public static String[] getColumnNames() {
		return QueryUtils.getColumnNames(orderedColumnList);
	}

	/**
	 * Yields "InstrumentId=?", with the id passed as the selection argument.
	 */
	public static String selectionById() {
		return InstrumentIdColumn.getName() + "=?";
	}

	public static String selectionByTokenReference() {
		return TokenIdColumn.getName() + "=?";
	}

	/**
	 * Matches on the IsDefaultForPayment column; the bound argument must be in the stored integer
	 * form.
	 */
	public static String selectionByDefaultHCE() {
		return IsDefaultForPaymentColumn.getName() + "=?";
	}

	public static String getPrimaryKeyColumnName() {
		return InstrumentIdColumn.getName();
	}
}
