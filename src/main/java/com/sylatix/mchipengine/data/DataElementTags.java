/*
 * Provides one shared class-to-tag map that DataElementRegistry uses both to key stored elements
 * and to find each class's builder. Most tags come from each class's own static getTag, while
 * three generic field classes get literal tags. The enum has no constants and serves only as a
 * holder for static state, filled once when the class is first used.
 */
package com.sylatix.mchipengine.data;

import com.sylatix.mchipengine.tlv.AmountAuthorised;
import com.sylatix.mchipengine.tlv.AmountOther;
import com.sylatix.mchipengine.tlv.BinaryField;
import com.sylatix.mchipengine.tlv.CvmResults;
import com.sylatix.mchipengine.tlv.DataSourceNumber;
import com.sylatix.mchipengine.tlv.MerchantCategoryCode;
import com.sylatix.mchipengine.tlv.MerchantNameLocation;
import com.sylatix.mchipengine.tlv.MobileSupport;
import com.sylatix.mchipengine.tlv.OpaqueField;
import com.sylatix.mchipengine.tlv.TerminalCapabilities;
import com.sylatix.mchipengine.tlv.TerminalCountryCode;
import com.sylatix.mchipengine.tlv.TerminalRiskData;
import com.sylatix.mchipengine.tlv.TerminalType2;
import com.sylatix.mchipengine.tlv.TerminalVerificationResults;
import com.sylatix.mchipengine.tlv.TextField;
import com.sylatix.mchipengine.tlv.TransactionCurrencyCode;
import com.sylatix.mchipengine.tlv.TransactionDate;
import com.sylatix.mchipengine.tlv.TransactionType;
import com.sylatix.mchipengine.tlv.UnpredictableNumber;
import com.sylatix.mchipengine.dataelements.CardVerificationResultsModel;
import com.sylatix.mchipengine.utils.MChipByteArray;

import java.util.HashMap;

/**
 * Maps DE classes to their 2-byte tags in Byte Array form.
 */
public enum DataElementTags {
    /**
     * With no constants, the enum cannot be instantiated and only its statics are used.
     */
    ;

    /**
     * Holds one tag per class, looked up by the exact Class object, so a subclass does not inherit
     * its parent's tag.
     */
    private static HashMap<Class<?>, MChipByteArray> tagsByClass = new HashMap<>();

    private static HashMap<Class<?>, MChipByteArray> extraTagsByClass = new HashMap<Class<?>, MChipByteArray>();

    static {
        tagsByClass.put(AmountAuthorised.class, AmountAuthorised.getTag());
        tagsByClass.put(AmountOther.class, AmountOther.getTag());
        // TextField, OpaqueField and BinaryField get literal tags here rather than tags from a
        // getTag method.
        tagsByClass.put(TextField.class, MChipByteArray.of("5F21"));
        tagsByClass.put(MerchantCategoryCode.class, MerchantCategoryCode.getTag());
        tagsByClass.put(MobileSupport.class, MobileSupport.getTag());
        tagsByClass.put(TerminalCountryCode.class, TerminalCountryCode.getTag());
        tagsByClass.put(TerminalRiskData.class, TerminalRiskData.getTag());
        tagsByClass.put(TerminalType2.class, TerminalType2.getTag());
        tagsByClass.put(TransactionCurrencyCode.class, TransactionCurrencyCode.getTag());
        tagsByClass.put(TransactionDate.class, TransactionDate.getTag());
        tagsByClass.put(TransactionType.class, TransactionType.getTag());
        tagsByClass.put(UnpredictableNumber.class, UnpredictableNumber.getTag());
        tagsByClass.put(DataSourceNumber.class, DataSourceNumber.getTag());
        tagsByClass.put(TerminalVerificationResults.class, TerminalVerificationResults.getTag());
        tagsByClass.put(OpaqueField.class, MChipByteArray.of("9F45"));
        tagsByClass.put(BinaryField.class, MChipByteArray.of("9F4C"));
        tagsByClass.put(CvmResults.class, CvmResults.getTag());
        tagsByClass.put(TerminalCapabilities.class, TerminalCapabilities.getTag());
        tagsByClass.put(MerchantNameLocation.class, MerchantNameLocation.getTag());

        extraTagsByClass.put(CardVerificationResultsModel.class, MChipByteArray.of("5F20"));
    }

    /**
     * Returns null for a class that is not in the map.
     */
    public static MChipByteArray getTag(Class<?> clazz) {
        return tagsByClass.get(clazz);
    }

    /**
     * Returns the live map rather than a copy, so changes made through it affect every later
     * getTag result and the registry's builder setup.
     */
    public static HashMap<Class<?>, MChipByteArray> getTagMap() {
        return tagsByClass;
    }
}
