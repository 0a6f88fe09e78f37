/*
 * A delegating CardDataSource that wraps each section in its Wrapped counterpart: risk,
 * contactless and remote. A new wrapper is made on every call, so repeated reads never share
 * wrapper instances.
 */
package com.sylatix.upgrade.adapter;

import com.sylatix.upgrade.card.profile.data.source.CardDataSource;
import com.sylatix.upgrade.card.profile.data.source.ContactlessDataSource;
import com.sylatix.upgrade.card.profile.data.source.RemoteDataSource;
import com.sylatix.upgrade.card.profile.data.source.RiskDataSource;

final class WrappedCardDataSource implements CardDataSource {
    final CardDataSource source;

    WrappedCardDataSource(CardDataSource cardDataSource) {
        this.source = cardDataSource;
    }

    public final RiskDataSource getCardRiskManagementData() {
        return new WrappedRiskDataSource(this.source.getCardRiskManagementData());
    }

    public final ContactlessDataSource getContactlessPaymentData() {
        return new WrappedContactlessDataSource(this.source.getContactlessPaymentData());
    }

    /**
     * A missing remote section stays null instead of being wrapped, the same rule
     * CardDataSourceAdapter follows.
     */
    public final RemoteDataSource getRemotePaymentData() {
        RemoteDataSource remote = this.source.getRemotePaymentData();
        if (remote == null) {
            return null;
        }
        return new WrappedRemoteDataSource(remote);
    }
}
