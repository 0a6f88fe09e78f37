/*
 * Turns the profile's IccPrivateKeyCrtComponents into IccKeyComponents. It snapshots the five CRT
 * values as byte arrays once, at construction. The getters then serve them under an all-or-nothing
 * rule. DekEncryptor reads these getters in the order U, P, Q, Dp, Dq to build the buffer it
 * encrypts.
 */
package com.sylatix.upgrade.adapter;

import com.sylatix.upgrade.card.profile.data.source.IccKeyComponents;
import com.sylatix.upgrade.profile.IccPrivateKeyCrtComponents;

final class IccKeyComponentsAdapter implements IccKeyComponents {
    final IccPrivateKeyCrtComponents components;
    final byte[] crtCoefficient;
    final byte[] exponentDp;
    final byte[] exponentDq;
    final byte[] primeP;
    final byte[] primeQ;

    /**
     * The components are read eagerly through getBytes(), so a missing profile component throws
     * NullPointerException here rather than in a getter.
     */
    IccKeyComponentsAdapter(IccPrivateKeyCrtComponents iccPrivateKeyCrtComponents) {
        this.components = iccPrivateKeyCrtComponents;
        this.crtCoefficient = iccPrivateKeyCrtComponents.getU().getBytes();
        this.primeP = iccPrivateKeyCrtComponents.getP().getBytes();
        this.primeQ = iccPrivateKeyCrtComponents.getQ().getBytes();
        this.exponentDp = iccPrivateKeyCrtComponents.getDp().getBytes();
        this.exponentDq = iccPrivateKeyCrtComponents.getDq().getBytes();
    }

    /**
     * If any one array is null, every getter returns null. For example, a null Dq also hides P, Q,
     * Dp and U, so callers never get a partial key.
     */
    private boolean hasAllComponents() {
        return this.crtCoefficient != null && this.primeP != null && this.primeQ != null && this.exponentDp != null && this.exponentDq != null;
    }

    public final byte[] getPrimeP() {
        if (hasAllComponents()) {
            return this.primeP;
        }
        return null;
    }

    public final byte[] getPrimeQ() {
        if (hasAllComponents()) {
            return this.primeQ;
        }
        return null;
    }

    public final byte[] getExponentDp() {
        if (hasAllComponents()) {
            return this.exponentDp;
        }
        return null;
    }

    public final byte[] getExponentDq() {
        if (hasAllComponents()) {
            return this.exponentDq;
        }
        return null;
    }

    public final byte[] getCrtCoefficient() {
        if (hasAllComponents()) {
            return this.crtCoefficient;
        }
        return null;
    }
}
