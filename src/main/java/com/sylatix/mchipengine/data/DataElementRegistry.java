/*
 * Stores a transaction's parsed data elements keyed by tag and creates default elements through
 * one builder per class. At class load, each class in the DataElementTags map supplies its builder
 * through a static getBuilder method, so builders and stored elements share the same tag keys.
 * storeElement takes received TLV data: tags with a builder are built and parsed into typed
 * fields, and other tags are kept as raw values. The get methods read the typed fields back,
 * either throwing when one is absent or returning an unstored default.
 */
package com.sylatix.mchipengine.data;

import com.sylatix.mchipengine.tlv.AmountAuthorised;
import com.sylatix.mchipengine.tlv.CvmResults;
import com.sylatix.mchipengine.tlv.DataSourceNumber;
import com.sylatix.mchipengine.tlv.FieldBuilder;
import com.sylatix.mchipengine.tlv.MobileSupport;
import com.sylatix.mchipengine.tlv.TerminalCapabilities;
import com.sylatix.mchipengine.tlv.TerminalCountryCode;
import com.sylatix.mchipengine.tlv.TerminalRiskData;
import com.sylatix.mchipengine.tlv.TlvField;
import com.sylatix.mchipengine.tlv.TransactionCurrencyCode;
import com.sylatix.mchipengine.tlv.UnpredictableNumber;
import com.sylatix.mchipengine.exception.ElementBuildException;
import com.sylatix.mchipengine.data.exceptions.ElementNotFoundException;
import com.sylatix.mchipengine.exception.EmptyException;
import com.sylatix.mchipengine.exception.ParseException2;
import com.sylatix.mchipengine.data.exceptions.InvalidLengthException;
import com.sylatix.mchipengine.utils.DebugLog;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.utils.MChipLogger;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds the data elements of a transaction by their tags. Also keeps a builder
 *     for each known TlvField class, by its tag.
 */
public final class DataElementRegistry {
    /**
     * Keyed by tag bytes, so lookups here and in the element maps rely on MChipByteArray comparing
     * by content.
     */
    private static final HashMap<MChipByteArray, FieldBuilder> builders = new HashMap<>();

    /*
     * This inits the hashmap builders from each class's static getBuilder method
     */
    static {
        for (Map.Entry<Class<?>, MChipByteArray> entry : DataElementTags.getTagMap().entrySet()) {
            try {
                // invoke(null) calls the static getBuilder; a class without one is left out of
                // this map, so newDefaultElement and getOrCreateElement find no builder for it.
                FieldBuilder builder = (FieldBuilder) entry.getKey().getDeclaredMethod("getBuilder").invoke(null);
                builders.put(entry.getValue(), builder);
            } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
                DebugLog.getLogger();
            }
        }
    }

    /**
     * Builds a new default element without touching any stored elements; clazz must be in
     * DataElementTags and have a builder. K is an unchecked cast, so a wrong type only fails at
     * the caller.
     */
    public static <K> K newDefaultElement(Class<? extends TlvField> clazz) {
        HashMap<Class<?>, MChipByteArray> dataElementTags = DataElementTags.getTagMap();
        MChipByteArray tag = dataElementTags.get(clazz);
        return (K) builders.get(tag).build();
    }

    /**
     * Typed shortcuts over getElement: each throws ElementNotFoundException if that element was
     * never stored.
     */
    public final AmountAuthorised getAmountAuthorised() throws ElementNotFoundException {
        return (AmountAuthorised) getElement(AmountAuthorised.class);
    }

    public final TransactionCurrencyCode getTransactionCurrencyCode() throws ElementNotFoundException {
        return (TransactionCurrencyCode) getElement(TransactionCurrencyCode.class);
    }

    public final TerminalCapabilities getTerminalCapabilities() throws ElementNotFoundException {
        return (TerminalCapabilities) getElement(TerminalCapabilities.class);
    }

    public final DataSourceNumber getDataSourceNumber() throws ElementNotFoundException {
        return (DataSourceNumber) getElement(DataSourceNumber.class);
    }

    public final UnpredictableNumber getUnpredictableNumber() throws ElementNotFoundException {
        return (UnpredictableNumber) getElement(UnpredictableNumber.class);
    }

    public final MobileSupport getMobileSupport() throws ElementNotFoundException {
        return (MobileSupport) getElement(MobileSupport.class);
    }

    public final CvmResults getCvmResults() throws ElementNotFoundException {
        return (CvmResults) getElement(CvmResults.class);
    }

    public final TerminalCountryCode getTerminalCountryCode() throws ElementNotFoundException {
        return (TerminalCountryCode) getElement(TerminalCountryCode.class);
    }

    public final TerminalRiskData getTerminalRiskData() throws ElementNotFoundException {
        return (TerminalRiskData) getElement(TerminalRiskData.class);
    }

    private MChipLogger logger = DebugLog.getLogger();

    /**
     * Typed elements by tag, in insertion order, with at most one per tag.
     */
    private LinkedHashMap<MChipByteArray, TlvField> elements = new LinkedHashMap<>();

    /**
     * Raw values for tags that have no builder.
     */
    private LinkedHashMap<MChipByteArray, MChipByteArray> values = new LinkedHashMap<>();

    /**
     * A missing element is built from its default and returned without being stored, so repeated
     * calls give new instances until addElement or storeElement stores one.
     */
    public final <K> K getOrCreateElement(Class<? extends TlvField> type) {
        MChipByteArray tag = DataElementTags.getTag(type);
        if (elements.containsKey(tag) == false) {
            type.getSimpleName();
            return (K) builders.get(tag).build();
        } else {
            return (K) elements.get(tag);
        }
    }

    /**
     * Unlike getOrCreateElement, a missing element is an error here.
     */
    public final <K> K getElement(Class<?> type) throws ElementNotFoundException {
        MChipByteArray tag = DataElementTags.getTag(type);
        if (elements.containsKey(tag) == false) {
            type.getSimpleName();
            throw new ElementNotFoundException();
        } else {
            return (K) elements.get(tag);
        }
    }

    /**
     * The key comes from the element's exact class, so a second element of the same class replaces
     * the first.
     */
    public final void addElement(TlvField element) {
        MChipByteArray tag = DataElementTags.getTag(element.getClass());
        elements.put(tag, element);
        element.getClass().getSimpleName();
        element.getValue();
    }

    /**
     * Serialises a stored element as its tag plus its getRaw bytes; throws if none is stored.
     */
    public final TlvElement buildElementRecord(Class<? extends TlvField> type)
            throws ElementNotFoundException, InvalidLengthException, ElementBuildException, EmptyException {
        MChipByteArray tag = DataElementTags.getTag(type);
        if (elements.containsKey(tag) == false) {
            type.getSimpleName();
            throw new ElementNotFoundException();
        } else {
            return new TlvElement(tag, elements.get(tag).getRaw());
        }
    }

    /**
     * Example: an element with a registered tag and nothing stored yet gets a default field, which
     * is then parsed from elem.value; a later element with the same tag re-parses that same field.
     * A tag with no builder only has its raw value put in values, replacing any earlier one, and
     * is never parsed.
     */
    public final void storeElement(TlvElement elem)
            throws ParseException2 {
        //if there is no existing element add the new one
        if (!elements.containsKey(elem.tag)) {
            FieldBuilder builder = builders.get(elem.tag);
            if (builder != null) {
                elements.put(elem.tag, builder.build());
            } else {
                values.put(elem.tag, elem.value);
                elem.tag.toHexString();
                elem.length.toHexString();
                elem.value.toHexString();
            }
        }

        // Checked again because the branch above may have just added the field; for a tag with no
        // builder this stays false.
        if (elements.containsKey(elem.tag)) {
            TlvField field = elements.get(elem.tag);
            field.getClass().getSimpleName();
            elem.tag.toHexString();
            elem.length.toHexString();
            elem.value.toHexString();
            // A newly added field stays in the registry even when parse throws ParseException2.
            field.parse(elem.value);
        }
    }
}
