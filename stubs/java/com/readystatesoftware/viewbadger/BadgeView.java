/*
 * Stand-in for com.readystatesoftware.viewbadger.BadgeView (android-viewbadger by jgilfelt): the library
 * was never published to a Maven registry. Written from the app's callers: a small rounded TextView
 * drawn in the top-right corner over its target view (through the target's overlay, so the target's
 * own layout is left as it is), shown and hidden on request.
 */
package com.readystatesoftware.viewbadger;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class BadgeView extends TextView {
    private static final int DEFAULT_BADGE_COLOR = Color.RED;

    private final View target;
    private final boolean overTargetItself;
    private final GradientDrawable badgeBackground = new GradientDrawable();
    private final int margin;
    private boolean shown;

    /**
     * The badge starts hidden. The target must be a ViewGroup or sit in one.
     */
    public BadgeView(Context context, View target) {
        super(context);
        this.target = target;
        this.margin = dp(2);

        setTextColor(Color.WHITE);
        setTypeface(Typeface.DEFAULT_BOLD);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        setGravity(Gravity.CENTER);
        setPadding(dp(5), dp(1), dp(5), dp(1));
        setMinWidth(dp(18));
        badgeBackground.setCornerRadius(dp(9));
        badgeBackground.setColor(DEFAULT_BADGE_COLOR);
        setBackground(badgeBackground);
        setVisibility(View.GONE);

        ViewGroup host;
        if (target instanceof ViewGroup) {
            host = (ViewGroup) target;
            overTargetItself = true;
        } else {
            host = (ViewGroup) target.getParent();
            overTargetItself = false;
        }
        host.getOverlay().add(this);
        target.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                placeOverTarget();
            }
        });
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /**
     * Overlay children are not laid out by their parent, so the badge measures and places itself.
     */
    private void placeOverTarget() {
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        measure(unspecified, unspecified);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        int right = overTargetItself ? target.getWidth() : target.getRight();
        int top = overTargetItself ? 0 : target.getTop();
        int left = right - width - margin;
        layout(left, top + margin, left + width, top + margin + height);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // also called by TextView's constructor, before the target is known
        if (target != null) {
            placeOverTarget();
        }
    }

    public void setBadgeBackgroundColor(int badgeColor) {
        badgeBackground.setColor(badgeColor);
        invalidate();
    }

    public void show() {
        shown = true;
        setVisibility(View.VISIBLE);
        placeOverTarget();
    }

    public void hide() {
        shown = false;
        setVisibility(View.GONE);
    }

    /** Whether show() was called last (whether or not the target is on screen). */
    @Override
    public boolean isShown() {
        return shown;
    }
}
