/*
 * Holds the parameters of a remote payment transaction behind read-only getters, produced by a
 * nested builder. The builder collects nullable boxed values, validates them in checkValid and
 * then copies them into primitive fields. Because the constructor is private, build is the only
 * way to get an instance. build throws IllegalArgumentException before any object is made if a
 * required value is missing or the amount is negative. The unpredictable number is the one
 * optional input, and it stays 0 when absent.
 */
package com.fenlenix.mcv2.paymentprovider.remote.models.dsrp;

import com.sylatix.mpsdk.componentinterface.DsrpTransactionContext;
import com.sylatix.mpsdk.componentinterface.RemoteCryptogramType;

import java.util.Date;

public class DsrpTransactionContextImpl implements DsrpTransactionContext {

    private long transactionAmount;
    private int currencyCode;
    private int countryCode;
    private byte transactionType;
    private RemoteCryptogramType cryptogramType;
    private int optionalUnpredictableNumber;
    private Date transactionDate;

    /**
     * Private so that instances come only from Builder.build, which validates first.
     */
    private DsrpTransactionContextImpl(){}

    @Override
    public long getTransactionAmount() {
        return transactionAmount;
    }

    @Override
    public int getCurrencyCode() {
        return currencyCode;
    }

    @Override
    public int getCountryCode() {
        return countryCode;
    }

    @Override
    public byte getTransactionType() {
        return transactionType;
    }

    @Override
    public RemoteCryptogramType getCryptogramType() {
        return cryptogramType;
    }

    @Override
    public int getOptionalUnpredictableNumber() {
        return optionalUnpredictableNumber;
    }

    @Override
    public Date getTransactionDate() {
        return transactionDate;
    }

    public static class Builder {

        /**
         * Boxed types let checkValid tell an unset value, which is null, apart from a legitimate
         * zero.
         */
        private Long transactionAmount;
        private Integer currencyCode;
        private Integer countryCode;
        private Byte transactionType;
        private RemoteCryptogramType cryptogramType;
        /**
         * Held as a Long although the context exposes an int; build narrows it with intValue,
         * which keeps only the low 32 bits, so 4294967297L becomes 1.
         */
        private Long optionalUnpredictableNumber;
        private Date transactionDate;


        public Builder setTransactionAmount(Long transactionAmount) {
            this.transactionAmount = transactionAmount;
            return this;
        }

        public Builder setCurrencyCode(Integer currencyCode) {
            this.currencyCode = currencyCode;
            return this;
        }

        public Builder setCountryCode(Integer countryCode) {
            this.countryCode = countryCode;
            return this;
        }

        public Builder setTransactionType(Byte transactionType) {
            this.transactionType = transactionType;
            return this;
        }

        public Builder setCryptogramType(RemoteCryptogramType cryptogramType) {
            this.cryptogramType = cryptogramType;
            return this;
        }

        public Builder setOptionalUnpredictableNumber(Long optionalUnpredictableNumber) {
            this.optionalUnpredictableNumber = optionalUnpredictableNumber;
            return this;
        }

        public Builder setTransactionDate(Date transactionDate) {
            this.transactionDate = transactionDate;
            return this;
        }

        public DsrpTransactionContextImpl build() {
            // Validation runs before the copy below, so unboxing the required values cannot hit a
            // null.
            checkValid();
            DsrpTransactionContextImpl impl = new DsrpTransactionContextImpl();
            impl.transactionAmount = transactionAmount;
            impl.currencyCode = currencyCode;
            impl.countryCode = countryCode;
            impl.transactionType = transactionType;
            impl.cryptogramType = cryptogramType;
            // Skipped when unset, leaving the field at 0 instead of failing on unboxing null.
            if (optionalUnpredictableNumber != null) {
                impl.optionalUnpredictableNumber = optionalUnpredictableNumber.intValue();
            }
            impl.transactionDate = transactionDate;
            return impl;
        }

        /**
         * Zero is an allowed amount, but a missing or negative amount is rejected, as is a missing
         * currency, country, transaction type, cryptogram type or date. The first failure throws
         * IllegalArgumentException.
         */
        private void checkValid() {
            if ( transactionAmount == null || transactionAmount < 0 ) {
                throw new IllegalArgumentException("transactionAmount must be >= 0");
            }
            if ( currencyCode == null ) {
                throw new IllegalArgumentException("currencyCode must be != null");
            }
            if ( countryCode == null ) {
                throw new IllegalArgumentException("countryCode must be != null");
            }
            if ( transactionType == null ) {
                throw new IllegalArgumentException("transactionType must be != null");
            }
            if ( cryptogramType == null ) {
                throw new IllegalArgumentException("cryptogramType must be != null");
            }
            if (transactionDate == null) {
                throw new IllegalArgumentException("transactionDate must be != null");
            }
        }

    }
}
