package com.fenlenix.mcv2.paymentprovider.internal.profiles;

import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.AccountType;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CdCvmModel;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.ProductType;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.UcafVersion;
import com.sylatix.mpsdk.interfaces.McbpV1ToMcbpV2ProfileMappingDefaults;

/**
 * Default values used when mapping MCBP v1 profiles to MCBP v2 profiles.
 */
public class McbpV1ToMcbpV2ProfileMappingImpl implements McbpV1ToMcbpV2ProfileMappingDefaults {
   private CdCvmModel mCdCvmModel;

   /**
    * Returns the account type of the instrument.
    * @return the account type of the instrument. See {@link AccountType}. 
    */
   @Override
   public AccountType getAccountType() {
      // Fixed default: every mapped v1 profile gets UNKNOWN as account type, whatever card it came
      // from.
      return AccountType.UNKNOWN;
   }

   /**
    * Returns the product type of the instrument.
    * @return the product type of the instrument. See {@link ProductType}. 
    */
   @Override
   public ProductType getProductType() {
      // Every mapped profile is reported as COMMERCIAL. No value is taken from the v1 profile.
      return ProductType.COMMERCIAL;
   }

   /**
    * Returns the UCAF type supported by the instrument.
    * @return the UCAF type supported by the instrument. See {@link UcafVersion}. 
    */
   @Override
   public UcafVersion getUcafVersion() {
      // Always V0. A different UCAF version needs a change here, because there is no setter.
      return UcafVersion.V0;
   }

   /**
    * Sets the CVM model of the instrument.
    * @param cdCvmModel the CVM model of the instrument. See {@link CdCvmModel}. 
    */
   public void setCdCvmModel(CdCvmModel cdCvmModel) {
      mCdCvmModel = cdCvmModel;
   }

   /**
    * Checks if AIP Mask for US CL transactions is supported.
    * @return true if AipMask is needed for US Contactless transaction. 
    */
   @Override
   public boolean isUsAipMaskSupported() {
      // Always reports the US contactless AIP mask as supported, for every mapped profile.
      return true;
   }

   /**
    * Checks if the transit is supported for the instrument.
    * @return true if the transit is supported. 
    */
   @Override
   public boolean isTransitSupported() {
      // Transit is never reported as supported for a mapped profile.
      return false;
   }
}
