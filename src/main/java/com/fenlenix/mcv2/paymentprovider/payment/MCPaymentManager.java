package com.fenlenix.mcv2.paymentprovider.payment;

import com.sylatix.mpsdk.componentinterface.Card;
import com.sylatix.mpsdk.componentinterface.PaymentContext;
import com.sylatix.mpsdk.componentinterface.RolloverInProgressException;
import com.fenlenix.de.utility.logging.impl.DELoggerFactory;
import com.fenlenix.mcv2.paymentprovider.internal.MpSdk;
import com.fenlenix.mwalletsdk.events.MWalletEventManager;
import com.fenlenix.mwalletsdk.hce.HCEProcessor;
import com.fenlenix.mwalletsdk.model.ExtProperty;
import com.fenlenix.mwalletsdk.model.card.WalletCard;
import com.fenlenix.mwalletsdk.model.card.WalletCardStatus;
import com.fenlenix.mwalletsdk.payment.PaymentActivationException;
import com.fenlenix.mwalletsdk.payment.PaymentFailStatus;
import com.fenlenix.mwalletsdk.payment.PaymentManager;
import com.fenlenix.mwalletsdk.payment.PaymentSettings;

import org.slf4j.Logger;

/**
 * Contactless payment state lives in the SDK's card selection manager. This class keeps no
 * selected card of its own.
 */
public class MCPaymentManager implements PaymentManager {

  private static final Logger LOGGER = DELoggerFactory.getLogger(MCPaymentManager.class);

  private MCHCEProcessor hceProcessor = new MCHCEProcessor();

  /**
   * Start the payment
   *
   * @param card the card that will be used to make the payment
   * @param paymentSettings the payment settings
   * @throws PaymentActivationException when we encounter an error is activate the card
   */
  @Override
  public void startPay(WalletCard card, PaymentSettings paymentSettings) throws PaymentActivationException {
    LOGGER.debug("startPay");
    activateCardInternal(card);
  }

  /**
   * Stop the payment
   */
  @Override
  public void stopPayment() {
    LOGGER.debug("Stop payment");
    unselectCardInternal(false);
  }

  /**
   * Deselect card
   */
  private void unselectCardInternal(boolean force) {
    LOGGER.debug("unselectCardInternal");

    // check whether a card is currently selected
    if (MpSdk.getInstance().getCardSelectionManager().isCardSelected(PaymentContext.CONTACTLESS)) {
      MpSdk.getInstance().getCardSelectionManager().unselectCard();
      // update UI
      MWalletEventManager.firePaymentFailed(force ? PaymentFailStatus.CANCELLED_BY_TIMEOUT : PaymentFailStatus.CANCELLED_BY_USER);
    }
  }

  /**
   * Check if a specific card can be payed with (i.e. it is active, has a token reference and payments left).
   *
   * @param  card the card to check
   *
   * @return <code>true</code> if the card can be used for payment,
   *         <code>false</code> otherwise
   */
  @Override
  public boolean canPay(WalletCard card) {
    if (card == null) {
      return false;
    }

    // All three conditions must hold. A card lacking a token reference cannot be looked up in the
    // SDK when payment starts.
    return  (card.getCardStatus()== WalletCardStatus.Active) &&
            (card.getTokenReference() != null) &&
            checkNumberOfPaymentLeft(card);
  }

  /**
   * A missing "MC_numberOfPaymentLeft" property counts as no payments left. Zero or a negative
   * count also yields false.
   */
  private boolean checkNumberOfPaymentLeft(WalletCard card)
  {
    boolean res = false;
    ExtProperty property = card.getExtraProperty("MC_numberOfPaymentLeft");
    if(property!=null)
    {
      // The property value is cast to int, so it must hold an integer.
      int numberOfPaymentLeft = (int)property.getValue();
      res = numberOfPaymentLeft>0;
    }

    return res;
  }

  /**
   * Get the HCE processor used for payments
   *
   * @return the HCE processor
   */
  @Override
  public HCEProcessor getHCEProcessor() {
    return hceProcessor;
  }

  /**
   * Check if a card is currently selected for contactless payment
   *
   * @return <code>true</code> if a card is selected, <code>false</code> otherwise
   */
  @Override
  public boolean isPaymentInitialized() {
    return MpSdk.getInstance().getCardSelectionManager().isCardSelected(PaymentContext.CONTACTLESS);
  }

  /**
   * Activate a card for payment.
   *
   * @param card the card to activate
   * @throws PaymentActivationException when we encounter an error is activate the card
   */
  @Override
  public void activateCardForPayment(WalletCard card) throws PaymentActivationException {
    activateCardInternal(card);
  }

    /**
     * Select a specific card
     * @param cardToSelect the card to select
     * @throws PaymentActivationException
     */
  private void activateCardInternal(WalletCard cardToSelect) throws PaymentActivationException {
    LOGGER.debug("activateCardInternal", cardToSelect);
    Card card = null;
    try{
      card = MpSdk.getInstance().getMcbp().getCardManager().getCardById(cardToSelect.getTokenReference());
      if (card == null) {
        LOGGER.debug("Card not found");
        throw createCardNotFoundException();
      }
      // Selection uses the CONTACTLESS context, which is the same context isPaymentInitialized and
      // unselectCardInternal check.
      MpSdk.getInstance().getCardSelectionManager().setActiveCard(card, PaymentContext.CONTACTLESS);
    } catch(RolloverInProgressException e){
      throw new PaymentActivationException("activateCardInternal exception", e);
    }
  }

  /**
   * Create the exception for a digital card that was not found
   */
  private PaymentActivationException createCardNotFoundException() {
    return new PaymentActivationException("Digital card not found exception");
  }

  /**
   * Suspending default card payments is not supported: does nothing.
   *
   * @param suspend <code>true</code> to suspend default cards payments; <code>false</code> otherwise
   */
  @Override
  public void suspendDefaultCardsPayments(boolean suspend) {
  }

  /**
   * Notify the {@link PaymentManager} that the HCE has deactivated.
   *
   * @param reason the reason for the deactivation
   */
  @Override
  public void onDeactivated(int reason) {
    hceProcessor.onDeactivated(reason);
  }

  /**
   * Notify the {@link PaymentManager} that the payment timed out
   */
  @Override
  public void onPaymentTimeout() {
    handlePaymentTimeout();
  }

  /**
   * Handle the payment timeout by deselecting the card
   */
  private void handlePaymentTimeout() {
    LOGGER.debug("handlePaymentTimeout");
    unselectCardInternal(true);
  }

  /**
   * Get the currently selected card for payment.
   *
   * @return always <code>null</code>
   */
  @Override
  public WalletCard getSelectedCardForPayment() {
    return null;
  }
}
