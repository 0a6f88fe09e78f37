/*
 * Turns a RelativeLayout into a payment-card view. It inflates a card layout into itself and reads
 * optional image, gradient, name, number and status attributes from XML. It shows them in an image
 * view, a gradient overlay frame and three text views. Every constructor stores the context and
 * attributes and then calls initView, which looks up the child views that all setters use. Later
 * calls can replace the image, the gradient and the texts. The image can be a drawable, a
 * resource, or a resource or URL that Glide loads.
 */
package com.lannofen.paycardview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

public class CardLayout extends RelativeLayout {

    String cardName, cardNumber, cardStatus;
    Drawable gradient, imageFile, imagePlaceHolder, imageError;

    private View view;

    ImageView image;
    FrameLayout alphaLayer;
    TextView card_name, card_number,card_status;
    /**
     * Context used by inflate, obtainStyledAttributes, Glide and the color lookup in
     * setCardStatus.
     */
    private Context mContext;
    private int styleAttr;
    /**
     * Stays null in the one-argument constructor, as styleAttr stays 0. Attribute values then come
     * only from the theme, and any attribute that is still unset reads as null and is skipped in
     * initView.
     */
    private AttributeSet attrs;

    public CardLayout(Context context) {
        super(context);
        this.mContext = context;
        initView();
    }

    public CardLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        this.attrs = attrs;
        initView();
    }

    public CardLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mContext = context;
        this.attrs = attrs;
        this.styleAttr = defStyleAttr;
        initView();
    }

    private void initView() {
        this.view = this;
        // Inflating with this as root attaches the layout's views as children, so the findViewById
        // calls below can find them.
        inflate(mContext, R.layout.card_layout, this);

        TypedArray array = mContext.obtainStyledAttributes(attrs, R.styleable.CardLayout, styleAttr, 0);

        imageFile = array.getDrawable(R.styleable.CardLayout_imageSrc);
        imageError = array.getDrawable(R.styleable.CardLayout_imageError);
        imagePlaceHolder = array.getDrawable(R.styleable.CardLayout_imagePlaceholder);
        gradient = array.getDrawable(R.styleable.CardLayout_gradient);
        cardName = array.getString(R.styleable.CardLayout_cardUserName);
        cardNumber = array.getString(R.styleable.CardLayout_cardNo);
        cardStatus = array.getString(R.styleable.CardLayout_cardStatus);

        image = (ImageView) findViewById(R.id.wall);
        alphaLayer = (FrameLayout) findViewById(R.id.gradientbg);
        card_name = (TextView) findViewById(R.id.card_name);
        card_number = (TextView) findViewById(R.id.card_number);
        card_status = (TextView) findViewById(R.id.card_status);

        // Each null check keeps the inflated layout's own default when that XML attribute is
        // absent.
        if (imageFile != null) setDrawableImage(imageFile);
        if (cardName != null) card_name.setText(cardName);
        if (cardNumber != null) card_number.setText(cardNumber);
        if (cardStatus != null) card_status.setText(cardStatus);


        if (gradient != null) alphaLayer.setBackground(gradient);

        // Recycled only after every read, because a TypedArray must not be used once it is
        // returned.
        array.recycle();
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        image.setScaleType(scaleType);
    }


    public void setGradient(Drawable drawable) {
        alphaLayer.setBackground(drawable);
    }

    /**
     * Leaves the scale type as it is, unlike the resource and URL loaders, which force FIT_XY.
     */
    public void setDrawableImage(Drawable drawable) {
        image.setImageDrawable(drawable);
    }


    /**
     * The int is a drawable resource id loaded through Glide. It is stretched with FIT_XY, shows
     * default_card if the load fails, and skips Glide's transition animation.
     */
    public void setDrawableImage(int drawable) {
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        Glide
                .with(mContext)
                .load(drawable)
                .dontAnimate()
                .error(R.drawable.default_card)
                .into(image);
    }


    /**
     * default_card shows while the load runs and replaces the image if it fails. ARGB_8888 and
     * SIZE_ORIGINAL decode the image at full size and full color depth rather than at the view's
     * size.
     */
    public void setUrlImage(String url) {
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        Glide.with(mContext)
                .load(url).dontAnimate().error(R.drawable.default_card).placeholder(R.drawable.default_card)
                .apply(new RequestOptions()
                        .format(DecodeFormat.PREFER_ARGB_8888)
                        .override(Target.SIZE_ORIGINAL))
                .into(image);
    }

    public void setResImage(int resource, ImageView.ScaleType scaleType) {
        image.setScaleType(scaleType);
        image.setImageResource(resource);
    }

    public void setCardName(String s) {
        card_name.setText(s);
    }

    public void setCardNumber(String number) {
        card_number.setText(number);
    }
    /**
     * Besides setting the status text, recolors the name and number to cardview_dark_background.
     * No method in this class sets those colors back.
     */
    public void setCardStatus(String status) {
        card_status.setText(status);
        card_number.setTextColor(ContextCompat.getColor(mContext, R.color.cardview_dark_background));
        card_name.setTextColor(ContextCompat.getColor(mContext, R.color.cardview_dark_background));
    }

}
