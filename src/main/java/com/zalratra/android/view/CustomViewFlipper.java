package com.zalratra.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ViewFlipper;

import androidx.core.content.ContextCompat;

import com.zalratra.android.R;

/**
 * ViewFlipper that draws a row of page indicator circles near its bottom edge.
 */
public class CustomViewFlipper extends ViewFlipper {

	Paint paint = new Paint();
	Context context;


	public CustomViewFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;

	}


	/**
	 * Scales by densityDpi / 160, so at 480 dpi, 5 dp gives 15 px.
	 */
	public float dpToPx(float dp) {
		return (dp * ((float) context.getResources().getDisplayMetrics().densityDpi
				/ DisplayMetrics.DENSITY_DEFAULT));
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		int width = getWidth();
		float redStartX, yStart, circleRadius, circlePadding, doublePadding, eachCircleDiameter;
		// Indicator centers sit this far above the bottom edge.
		float circleHeightFromViewBottom = dpToPx(11.67f);

		circleRadius = dpToPx(5);
		circlePadding = dpToPx(3.33f);

		doublePadding = 2 * (circleRadius + circlePadding);
		eachCircleDiameter = circleRadius + circlePadding;

		// Each child gets a slot of 2 * (radius + padding), and the row is centered on width / 2,
		// which is integer division. With 160 dpi, 3 children and width 300, the row starts at 150 - 25
		// = 125, and the first center sits half a slot further right.
		redStartX = (width / 2) - ((doublePadding * getChildCount()) / 2) + (doublePadding / 2);
		yStart = getHeight() - circleHeightFromViewBottom;

		paint.setAntiAlias(true);
		canvas.save();

		// A single page or none draws no indicators.
		if(getChildCount()>1)
		for (int i = 0; i < getChildCount(); i++) {
			if (i == getDisplayedChild()) {
				paint.setStyle(Paint.Style.FILL_AND_STROKE);
				paint.setStrokeWidth(dpToPx(2.67f));
				paint.setColor(ContextCompat.getColor(context, R.color.darkBlue));
				paint.setAlpha(180);
				canvas.drawCircle(redStartX, yStart, circleRadius, paint);
			} else {
				paint.setStyle(Paint.Style.STROKE);
				paint.setStrokeWidth(dpToPx(1.67f));
				paint.setColor(ContextCompat.getColor(context, R.color.lightGrey3));
				paint.setAlpha(180);
				canvas.drawCircle(redStartX, yStart, circleRadius, paint);
			}

			// Moves one slot right, the same width as doublePadding.
			redStartX = redStartX + eachCircleDiameter * 2;
		}
		canvas.restore();
	}
}
