// Stand-in for the horizontal step indicator of the unserved step-view library com.vinay.stepview.
package com.vinay.stepview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.vinay.stepview.models.Step;

import java.util.Collections;
import java.util.List;

/**
 * Draws the steps left to right: each step's icon with its name below, joined by lines. Icon,
 * text colour and line colour follow each step's state.
 */
public class HorizontalStepView extends View {

    private List<Step> steps = Collections.emptyList();
    private Drawable completedIcon, notCompletedIcon, currentIcon;
    private int completedTextColor = Color.BLACK, notCompletedTextColor = Color.GRAY, currentTextColor = Color.BLACK;
    private int completedLineColor = Color.BLACK, notCompletedLineColor = Color.GRAY;
    private int lineLength = 60;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint();

    public HorizontalStepView(Context context) {
        this(context, null);
    }

    public HorizontalStepView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setTextAlign(Paint.Align.CENTER);
        linePaint.setStrokeWidth(dp(2));
        setTextSize(12);
    }

    private float dp(float v) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics());
    }

    private HorizontalStepView changed() {
        requestLayout();
        invalidate();
        return this;
    }

    /** Null leaves no steps. */
    public HorizontalStepView setSteps(List<Step> steps) {
        this.steps = steps == null ? Collections.<Step>emptyList() : steps;
        return changed();
    }

    public HorizontalStepView setCompletedStepIcon(Drawable icon) { completedIcon = icon; return changed(); }

    public HorizontalStepView setNotCompletedStepIcon(Drawable icon) { notCompletedIcon = icon; return changed(); }

    public HorizontalStepView setCurrentStepIcon(Drawable icon) { currentIcon = icon; return changed(); }

    public HorizontalStepView setCompletedStepTextColor(int color) { completedTextColor = color; return changed(); }

    public HorizontalStepView setNotCompletedStepTextColor(int color) { notCompletedTextColor = color; return changed(); }

    public HorizontalStepView setCurrentStepTextColor(int color) { currentTextColor = color; return changed(); }

    public HorizontalStepView setCompletedLineColor(int color) { completedLineColor = color; return changed(); }

    public HorizontalStepView setNotCompletedLineColor(int color) { notCompletedLineColor = color; return changed(); }

    /** Text size in sp. */
    public HorizontalStepView setTextSize(int sp) {
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getResources().getDisplayMetrics()));
        return changed();
    }

    /** Line length between two icons, in dp. */
    public HorizontalStepView setLineLength(int dp) {
        lineLength = dp;
        return changed();
    }

    private Drawable icon(Step step) {
        switch (step.getState()) {
            case COMPLETED: return completedIcon;
            case CURRENT: return currentIcon;
            default: return notCompletedIcon;
        }
    }

    private int iconSize() {
        return (int) dp(24);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int h = steps.isEmpty() ? 0 : (int) (iconSize() + textPaint.getTextSize() * 2 + dp(8));
        setMeasuredDimension(resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int n = steps.size();
        if (n == 0) return;
        float slot = Math.min(getWidth() / (float) n, iconSize() + dp(lineLength));
        float start = (getWidth() - slot * n) / 2f;
        int size = iconSize();
        float top = dp(4);
        for (int i = 0; i < n; i++) {
            Step step = steps.get(i);
            float cx = start + slot * i + slot / 2f;
            if (i + 1 < n) {
                linePaint.setColor(step.getState() == Step.State.COMPLETED ? completedLineColor : notCompletedLineColor);
                canvas.drawLine(cx + size / 2f, top + size / 2f, cx + slot - size / 2f, top + size / 2f, linePaint);
            }
            Drawable d = icon(step);
            if (d != null) {
                d.setBounds((int) (cx - size / 2f), (int) top, (int) (cx + size / 2f), (int) top + size);
                d.draw(canvas);
            }
            textPaint.setColor(step.getState() == Step.State.COMPLETED ? completedTextColor
                    : step.getState() == Step.State.CURRENT ? currentTextColor : notCompletedTextColor);
            if (step.getName() != null) {
                canvas.drawText(step.getName(), cx, top + size + textPaint.getTextSize() * 1.3f, textPaint);
            }
        }
    }
}
