/*
 * Exposes an MppLiteModule as a CardDataSource. Each getter wraps one section of the module in its
 * own adapter: risk management, contactless or remote payment. A new adapter is built on every
 * call, so nothing is cached between reads. Only the remote section is optional; the other two are
 * wrapped without a null check.
 */
package com.sylatix.upgrade.adapter;

import com.sylatix.upgrade.card.profile.data.source.CardDataSource;
import com.sylatix.upgrade.card.profile.data.source.ContactlessDataSource;
import com.sylatix.upgrade.card.profile.data.source.RemoteDataSource;
import com.sylatix.upgrade.card.profile.data.source.RiskDataSource;
import com.sylatix.upgrade.profile.CardRiskManagementData;
import com.sylatix.upgrade.profile.ContactlessPaymentData;
import com.sylatix.upgrade.profile.MppLiteModule;
import com.sylatix.upgrade.profile.RemotePaymentData;

final class CardDataSourceAdapter implements CardDataSource {
    final MppLiteModule module;

    CardDataSourceAdapter(MppLiteModule mppLiteModule) {
        this.module = mppLiteModule;
    }

    public final RiskDataSource getCardRiskManagementData() {
        CardRiskManagementData cardRiskManagementData = this.module.getCardRiskManagementData();
        return new RiskDataSourceAdapter(cardRiskManagementData);
    }

    public final ContactlessDataSource getContactlessPaymentData() {
        ContactlessPaymentData contactlessPaymentData = this.module.getContactlessPaymentData();
        return new ContactlessDataSourceAdapter(contactlessPaymentData);
    }

    /**
     * Remote payment data can be missing from the module. In that case null is passed through
     * instead of an adapter around null, so callers must check the result before using it.
     */
    public final RemoteDataSource getRemotePaymentData() {
        RemotePaymentData remotePaymentData = this.module.getRemotePaymentData();
        if (remotePaymentData == null) {
            return null;
        }
        return new RemoteDataSourceAdapter(remotePaymentData);
    }
}
