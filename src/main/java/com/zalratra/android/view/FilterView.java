/*
 * Inflates a filter row layout into this LinearLayout and reports a tap anywhere on it to a
 * listener, passing back the position given to setPosition. Title, description and the arrow icon
 * are set on children of that inflated layout, so init must run before any setter.
 */
package com.zalratra.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalratra.android.R;

public class FilterView extends LinearLayout implements View.OnClickListener {
	private LinearLayout container;
	private OnFilterClickListener listener;
	private int position;
	private LayoutInflater inflater;
	private ImageView arrowView;

	public FilterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		Log.d("FilterView", "init");
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With a non-null root and no attach flag, inflate attaches the layout to this view and
		// returns this, so container is the same object as this.
		container  = (LinearLayout) inflater.inflate(R.layout.layout_filter_view, this);
		arrowView = container.findViewById(R.id.imageView_icon);
		setOnClickListener(this);
	}

	public void setListener(OnFilterClickListener listener) {
		this.listener = listener;
	}


	/**
	 * Stays 0 until set; it is only handed back in the click callback.
	 */
	public void setPosition(int position) {
		this.position = position;
	}

	public void setTitleAndDescription(String title, String description) {
		TextView titleView = container.findViewById(R.id.textView_title);
		titleView.setText(title);
		TextView descView = container.findViewById(R.id.textView_descriptions);
		descView.setText(description);
	}

	@Override
	public void onClick(View view) {
		Log.d("FilterView", "onClick");
		// Without a listener a tap just logs.
		if (listener!=null)
			listener.onFilterClick(position);
	}

	/**
	 * Takes a View visibility constant such as VISIBLE or GONE.
	 */
	public void setArrowVisibility(int visibility) {
		arrowView.setVisibility(visibility);
	}

	public interface OnFilterClickListener {
		void onFilterClick(int position);
	}
}
