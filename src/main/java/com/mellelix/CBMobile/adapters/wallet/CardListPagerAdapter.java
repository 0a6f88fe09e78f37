package com.mellelix.CBMobile.adapters.wallet;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.fenlenix.mwalletsdk.model.card.WalletCard;
import com.fenlenix.mwalletsdk.model.card.WalletCardStatus;
import com.lannofen.paycardview.CardLayout;

import java.util.List;

/**
 * One page per wallet card, each drawn by a CardLayout: the card's image (the default card when it
 * has none), holder, masked number, and the status of a blocked card.
 */
public class CardListPagerAdapter extends PagerAdapter {

    private final Context context;
    private final List<WalletCard> cards;

    /**
     * outsideMode is the wallet opened without sign-in; its list holds only enrolled cards and the
     * pages look the same.
     */
    public CardListPagerAdapter(Context context, List<WalletCard> cards, boolean outsideMode) {
        this.context = context;
        this.cards = cards;
    }

    public WalletCard getCurrentCardResource(int position) {
        return cards.get(position);
    }

    @Override
    public int getCount() {
        return cards.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        WalletCard card = cards.get(position);
        CardLayout page = new CardLayout(context);
        if (!TextUtils.isEmpty(card.getImageURI())) {
            page.setUrlImage(card.getImageURI());
        }
        page.setCardName(card.getCardHolder());
        page.setCardNumber(card.getMaskedPan());
        if (card.getCardStatus() == WalletCardStatus.Blocked) {
            page.setCardStatus(card.getCardStatus().name());
        }
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }
}
