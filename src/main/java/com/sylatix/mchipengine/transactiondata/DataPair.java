package com.sylatix.mchipengine.transactiondata;

import com.sylatix.mchipengine.dataelements.ApplicationTransactionCounter;
import com.sylatix.mchipengine.utils.MChipByteArray;

/**
 * Holds two byte arrays together with the transaction counter they belong to; all fields are final
 * but the arrays are stored as given, so a caller holding them can still change them.
 */
public final class DataPair {

    public final ApplicationTransactionCounter context;

    public final MChipByteArray             primaryData;

    public final MChipByteArray             secondaryData;

    /**
     * The unique Constructor for this Class.
     *
     * @param context the application transaction counter.
     * @param primaryData the primary data.
     * @param secondaryData the secondary data.
     */
    
    public DataPair( ApplicationTransactionCounter context,
              final MChipByteArray primaryData,
              final MChipByteArray secondaryData) {
        // No argument is checked, so a null passed here stays null in the field.
        this.context   = context;
        this.primaryData   = primaryData;
        this.secondaryData = secondaryData;
    }
}
