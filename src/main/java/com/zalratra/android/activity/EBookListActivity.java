package com.zalratra.android.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.flurry.android.FlurryAgent;
import com.zalratra.android.R;
import com.zalratra.android.model.ResultCallback;
import com.zalratra.android.model.Ebook;
import com.zalratra.android.model.EBookCollection;
import com.zalratra.android.model.ErrorInfo;

import app.adapter.EbookAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Shows the cached eBook collection at once, then reloads it from the fetch on create and on every
 * swipe.
 */
public class EBookListActivity extends AppCompatActivity implements
		SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener {

	private SwipeRefreshLayout swipeRefreshLayout;
	private ListView listView;
	private EbookAdapter adapter;
	
	private List<Ebook> books;

	public EBookListActivity() {
		super();
		books = new ArrayList<Ebook>();
	}
	
	private void loadEBooks() {
		EBookCollection.fetchEBooks(null, new ResultCallback() {
			@Override
			public void onStart() {
				// Turned back off in onResult whether or not there is an error.
				swipeRefreshLayout.setRefreshing(true);
			}
			@Override
			@SuppressWarnings("unchecked")
			public void onResult(Object result, ErrorInfo error) {
				swipeRefreshLayout.setRefreshing(false);
				// On error the list keeps whatever it already showed.
				if(error != null) {
					return;
				}
				// The same list the adapter holds is cleared and refilled, so notifyDataSetChanged
				// is enough to redraw.
				books.clear();
				// The result must be a LinkedHashMap<Integer, Ebook>, or this cast throws. Its
				// values keep insertion order, so the rows follow the map's order.
				LinkedHashMap<Integer, Ebook> ebooks = (LinkedHashMap<Integer, Ebook>) result;
				books.addAll(ebooks.values());
				adapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onRefresh() {
		FlurryAgent.logEvent("EBookListActivity_SwipeRefreshAction");
		loadEBooks();
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_list_view);

		setTitle("eBooks");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Cached entries fill the list so the screen is not empty while the fetch runs.
		books.addAll(EBookCollection.getInstance().ebooks.values());
		adapter = new EbookAdapter(this, R.layout.layout_ebook_row, books);
		listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		// This must be assigned before loadEBooks, because the callback's onStart uses it.
		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.activity_main_swipe_refresh_layout);
		swipeRefreshLayout.setOnRefreshListener(this);

		loadEBooks();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		Log.d("EBookListActivity", "Title " + books.get(position).getTitle());
		Log.d("EBookListActivity", "URL " + books.get(position).getUrl());

		FlurryAgent.logEvent("EBookListActivity_SelectEbookAction");

		// A read-only mount also counts, because the book only needs to be read.
		boolean mExternalStorageAvailable = false;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			mExternalStorageAvailable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
			mExternalStorageAvailable = true;
		} else {
			// Something else is wrong. It may be one of many other states, but
			// all we need to know is we can neither read nor write
			mExternalStorageAvailable = false;
		}

		if (mExternalStorageAvailable) {
			String urlPath = books.get(position).getUrl();
			// The filename is the last path segment, so ".../books/guide.pdf" gives "guide.pdf".
			// split drops trailing empty strings, so ".../books/" gives "books".
			String[] split = urlPath.split("/");
			String filename = split[split.length - 1];
			Intent intent = null;
			try {
				File extStore = Environment.getExternalStorageDirectory();
				File book = new File(extStore.getAbsolutePath() + "/download/"
						+ filename);
				// If a file with that name exists in the download folder on external storage, that
				// local copy is opened through the app's FileProvider; otherwise the URL is used as is.
				Uri uri = Uri.parse(urlPath);
				if (book.exists()) {
					uri = FileProvider.getUriForFile(this, "com.zalratra.android.provider", book);
				}
				Log.d("EBookListActivity", "Book: " + book.getAbsolutePath());
				intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				startActivity(intent);
			} catch (Exception ex) {
				Toast.makeText(
						EBookListActivity.this,
						"Get a PDF reader for Free from the Android Market to read this book.",
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(EBookListActivity.this,
					"External Storage not available.", Toast.LENGTH_LONG)
					.show();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this);
		FlurryAgent.logEvent("EBookListActivity");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
