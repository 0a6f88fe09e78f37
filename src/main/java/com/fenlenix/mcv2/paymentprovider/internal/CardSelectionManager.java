/*
 * Keeps at most one selected card, tied to the payment context it was chosen for, and serves it to
 * the SDK as the active card. setActiveCard stores the pair, getActiveCard and isCardSelected
 * match it against the asked context, and unselectCard clears both.
 */
package com.fenlenix.mcv2.paymentprovider.internal;

import com.sylatix.mpsdk.componentinterface.ActiveCardProvider;
import com.sylatix.mpsdk.componentinterface.Card;
import com.sylatix.mpsdk.componentinterface.CardManager;
import com.sylatix.mpsdk.componentinterface.PaymentContext;
import com.fenlenix.de.utility.logging.impl.DELoggerFactory;
import com.fenlenix.mwalletsdk.context.MWalletSdkContext;

import org.slf4j.Logger;

/**
 * Internal manager that provides the card selected for a payment context.
 */
public class CardSelectionManager implements ActiveCardProvider
{
    private static final Logger LOGGER = DELoggerFactory.getLogger(CardSelectionManager.class);
    
    private Card selectedCard = null;
    private PaymentContext selectionContext;
    
    public CardSelectionManager(MWalletSdkContext mWalletSdkContext)
    {
        
    }
    
    @Override
    public Card getActiveCard(PaymentContext paymentContext, CardManager cardManager)
    {
        // Contexts are compared by reference, so an equal but distinct PaymentContext object gets
        // null.
        if (selectionContext == paymentContext)
        {
            return selectedCard;
        }
        else
        {
            return null;
        }
    }
    
    public void setActiveCard(Card card, PaymentContext paymentContext)
    {
        // card must be non-null, since getCardId is called for the log line.
        LOGGER.debug("set active card {} , paymentContext {}", card.getCardId(), paymentContext);
        selectionContext = paymentContext;
        selectedCard = card;
    }
    
    public void unselectCard()
    {
        selectionContext = null;
        selectedCard = null;
    }

    public boolean isCardSelected(PaymentContext paymentContext)
    {
        // After unselectCard this is false for every context, including null, because selectedCard
        // is null.
        return (selectionContext == paymentContext) && selectedCard != null;
    }

}
