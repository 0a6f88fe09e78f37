// Stand-in for the unserved arrow indicator com.sembozdemir.viewpagerarrowindicator (wraps a ViewPager).
package com.sembozdemir.viewpagerarrowindicator.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

/**
 * Holds the pager in XML; bind() lays a left and a right arrow over it that page back and
 * forward, each shown only while there is a page in its direction.
 */
public class ViewPagerArrowIndicator extends RelativeLayout {

    private int leftRes, rightRes;
    private ImageView left, right;
    private ViewPager pager;

    public ViewPagerArrowIndicator(Context context) {
        super(context);
    }

    public ViewPagerArrowIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setArrowIndicatorRes(int leftArrowRes, int rightArrowRes) {
        leftRes = leftArrowRes;
        rightRes = rightArrowRes;
        if (left != null) {
            left.setImageResource(leftRes);
            right.setImageResource(rightRes);
        }
    }

    /** May be called again after each reload of the pager's cards. */
    public void bind(ViewPager viewPager) {
        if (left == null) {
            left = arrow(leftRes, ALIGN_PARENT_LEFT, -1);
            right = arrow(rightRes, ALIGN_PARENT_RIGHT, 1);
        }
        if (pager != viewPager) {
            pager = viewPager;
            pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    update();
                }
            });
            pager.addOnAdapterChangeListener((p, oldAdapter, newAdapter) -> update());
        }
        update();
    }

    private ImageView arrow(int res, int side, final int step) {
        ImageView v = new ImageView(getContext());
        if (res != 0) v.setImageResource(res);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(side);
        lp.addRule(CENTER_VERTICAL);
        v.setOnClickListener(view -> pager.setCurrentItem(pager.getCurrentItem() + step));
        addView(v, lp);
        return v;
    }

    private void update() {
        int count = pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
        int at = pager.getCurrentItem();
        left.setVisibility(at > 0 ? View.VISIBLE : View.INVISIBLE);
        right.setVisibility(at < count - 1 ? View.VISIBLE : View.INVISIBLE);
    }
}
