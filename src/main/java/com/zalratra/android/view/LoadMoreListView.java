/*
 * A ListView with a progress footer that asks an OnLoadMoreListener for more rows when a user
 * scroll reaches the end. It registers itself as its own scroll listener and forwards both
 * callbacks to any listener passed to setOnScrollListener. The loading flag blocks repeat requests
 * until the caller runs hideFooter after its data arrives.
 */
package com.zalratra.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.zalratra.android.R;

public class LoadMoreListView extends ListView implements AbsListView.OnScrollListener {

	private LayoutInflater inflater;
	private RelativeLayout footer;

	private ProgressBar progressBar;
	private OnLoadMoreListener loadMoreListener;
	private AbsListView.OnScrollListener externalScrollListener;
	private int scrollState;

	/**
	 * Per list, so a pending load blocks further load-more in this list until hideFooter
	 * runs.
	 */
	private boolean loading;

	public LoadMoreListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initFooter(context);

	}

	private void initFooter(Context context) {
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Not attached here because addFooterView adds it; the null data and false make the footer
		// unselectable.
		footer = (RelativeLayout) inflater.inflate(R.layout.layout_load_more_footer, this, false);
		progressBar = footer.findViewById(R.id.footer_progressBar);
		addFooterView(footer, null, false);
		// Calls the superclass method since the override below only stores an outside listener and
		// never registers it.
		super.setOnScrollListener(this);
	}

	@Override
	public void setOnScrollListener(AbsListView.OnScrollListener l) {
		externalScrollListener = l;
	}

	public void hideFooter() {
		loading = false;
		footer.setVisibility(GONE);
		progressBar.setVisibility(GONE);
	}


	public void fireLoadMore() {
		if (loadMoreListener != null) {
			loadMoreListener.onLoadMore();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (externalScrollListener != null) {
			externalScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
		if (loadMoreListener != null) {
			// When every row fits on screen, for example 8 visible of 8, the spinner is hidden and
			// no load starts.
			if (visibleItemCount == totalItemCount) {
				progressBar.setVisibility(GONE);
				return;
			}

			// For example first 35, visible 5, total 40 gives 40 >= 40, so the last row is
			// showing.
			boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount;

			// Needing a non-idle scroll state means only an actual scroll triggers a load, not a
			// layout pass while idle.
			if (!loading && loadMore && scrollState != 0/*SCROLL_STATE_IDLE*/) {
				progressBar.setVisibility(VISIBLE);
				footer.setVisibility(VISIBLE);
				loading = true;
				fireLoadMore();
			}
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == 0/*SCROLL_STATE_IDLE*/) {
			view.invalidateViews();
		}
		// Kept for onScroll, which reads it to tell user scrolling from idle.
		this.scrollState = scrollState;
		if(externalScrollListener!=null){
            externalScrollListener.onScrollStateChanged(view, scrollState);
		}
	}

	public interface OnLoadMoreListener {
		void onLoadMore();
	}

	public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
		this.loadMoreListener = onLoadMoreListener;
	}

}
