/*
 * Runs the viewer's one screen. Typing in the search field asks the engine for matching phrases,
 * the list shows the engine's phrases by position, and a tap opens that phrase's article. The
 * engine answers through the callback and download methods here, which redraw the list, title,
 * progress bar, article and image. Searches from the editor action or an ACTION_SEARCH intent are
 * saved as recent suggestions and run through exec. _downloading is set by setProgress and cleared
 * by downloadStopped.
 */
package com.fenlerel.msdict.viewer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenlerel.asnView.MSVDocumentNode;
import com.fenlerel.msdict.dictionary.v2.url.QueryBuilder;
import com.fenlerel.msdict.embedded.wireless.collins.mltnosv.R;
import com.fenlerel.msdict.embedded.wireless.collins.mltnosv.SSProvider;
import com.fenlerel.msdict.viewer.engine.MSDEngineCallback;
import com.fenlerel.msdict.viewer.engine.MSDictEngine;

import java.io.InputStream;

/**
 * The start: a search field, the phrase list, and the document with its links and image.
 */
public class MSDictActivity extends Activity implements MSDEngineCallback, MSDictEngine.DownloadUI {

	protected MSDictEngine _engine;
	EditText _search;
	ListView _phrases;
	TextView _article;
	ImageView _image;
	ProgressBar _progress;
	BaseAdapter _adapter;
	/**
	 * Set while setSearchText writes the field, so the text watcher does not turn the engine's own
	 * text back into a findPhrase call.
	 */
	boolean _settingText = false;
	/** A download runs: from its first setProgress until downloadStopped. */
	boolean _downloading = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		_search = (EditText) findViewById(R.id.search);
		_phrases = (ListView) findViewById(R.id.phrases);
		_article = (TextView) findViewById(R.id.article);
		_image = (ImageView) findViewById(R.id.image);
		_progress = (ProgressBar) findViewById(R.id.progress);

		_engine = new MSDictEngine(this, this);
		_engine.setCacheFolder(MSDictEngine.CACHE_LOCATION_PHONE);
		_engine.setDownloadUI(this);

		// Holds no items itself: the count and each row's text come from the engine by position,
		// so notifyDataSetChanged is all it needs when the engine's phrases change.
		_adapter = new BaseAdapter() {
			public int getCount() {
				return _engine.phraseCount();
			}

			public Object getItem(int position) {
				return null;
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				TextView view = convertView != null ? (TextView) convertView
						: (TextView) getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false);
				view.setText(_engine.getPhraseText(position));
				return view;
			}
		};
		_phrases.setAdapter(_adapter);
		_phrases.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				_engine.openArticle(position);
			}
		});
		_search.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				if (!_settingText)
					_engine.findPhrase(s.toString());
			}
		});
		// Any editor action, such as the keyboard's search key, runs a full search and is consumed
		// by returning true.
		_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				search(v.getText().toString());
				return true;
			}
		});
		// Without a link movement method, the ClickableSpans set in loadDocument would not receive
		// taps.
		_article.setMovementMethod(LinkMovementMethod.getInstance());

		DictDescriptor[] dictionaries = _engine.getDictionaries();
		if (dictionaries != null && dictionaries.length > 0)
			_engine.openDictionary(dictionaries[0]);
		// The intent that starts an activity does not arrive through onNewIntent, so it is passed
		// here to run a search the activity was launched with.
		onNewIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		if (Intent.ACTION_SEARCH.equals(intent.getAction()))
			search(intent.getStringExtra(SearchManager.QUERY));
	}

	/**
	 * Opens the article of the text and remembers the query for the suggestions.
	 */
	void search(String text) {
		// The authority must be SSProvider's class name, because the registered suggestions
		// provider builds its authority from its own class name.
		new SearchRecentSuggestions(this, SSProvider.class.getName(), SearchSugguestionsProvider.MODE)
				.saveRecentQuery(text, null);
		QueryBuilder query = new QueryBuilder();
		query.setText(text);
		// The query alone, led by "?", is a URI with no scheme and no path in UriParser's terms,
		// as "?locate&txt=a" parses in UrlTest.
		_engine.exec("?" + query);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		DictDescriptor[] dictionaries = _engine.getDictionaries();
		// Each dictionary item goes into the dictionaries group, and its item id is its index in
		// the array, which onOptionsItemSelected uses to find it again.
		for (int i = 0; dictionaries != null && i < dictionaries.length; ++i)
			menu.add(R.id.dictionaries, i, Menu.NONE, dictionaries[i].getName());
		return true;
	}

	/**
	 * Download is offered only while records are left to fetch, and "Stop download" only while a
	 * download runs (stopDownloading needs a current database).
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.findItem(R.id.download).setEnabled(_engine.canDownloadDictionary());
		menu.findItem(R.id.stop_download).setVisible(_downloading);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The group is tested first because a dictionary item's id is an index into
		// getDictionaries, not a resource id. This relies on that array keeping the order it had
		// when the menu was built.
		if (item.getGroupId() == R.id.dictionaries)
			_engine.openDictionary(_engine.getDictionaries()[id]);
		else if (id == R.id.about)
			loadDocument(null, _engine.aboutDictionary(null), null);
		else if (id == R.id.special_topics)
			_engine.loadSpecialTopicsTOC();
		else if (id == R.id.download)
			_engine.downloadDictionary(_engine.getDictionaryId());
		else if (id == R.id.stop_download) {
			// stopDownloading does not report the stop itself.
			_engine.stopDownloading();
			downloadStopped();
		} else if (id == R.id.pronounce)
			_engine.playSound(_search.getText().toString());
		else
			return super.onOptionsItemSelected(item);
		return true;
	}

	public void dictionaryChanged() {
		// Falls back to the app name when no dictionary is open; this also replaces the progress
		// title after downloadStopped.
		setTitle(_engine.hasOpenDictionary() ? _engine.getName() : getString(R.string.app_name));
		_adapter.notifyDataSetChanged();
	}

	public void operationCompleted() {
	}

	public void networkOperationStarted() {
		_progress.setVisibility(View.VISIBLE);
	}

	public void networkOperationFinnished() {
		_progress.setVisibility(View.GONE);
	}

	/**
	 * Shows the document as text; a link's text opens its href.
	 */
	public void loadDocument(String title, MSVDocumentNode doc, String url) {
		// Flattens the tree in flow order. Text nodes are appended, type 13 nodes add their
		// Attribute(4), and type 2 or 9 nodes start a new line only once some text exists, so no
		// blank line comes first. DocumentsTest's document (a div with "Hi", then a link to "h"
		// around "go") gives "Higo", and tapping "go" runs exec("h").
		SpannableStringBuilder text = new SpannableStringBuilder();
		for (MSVDocumentNode i = doc; i != null; i = i.NextInFlow()) {
			if (i.Type() == 1) {
				int start = text.length();
				text.append(i.Text());
				// A text node is a link only when its direct parent is a type 7 node; that
				// parent's Attribute(1) is the href.
				final String href = i.Parent().Type() == 7 ? i.Parent().Attribute(1) : null;
				if (href != null)
					text.setSpan(new ClickableSpan() {
						public void onClick(View widget) {
							_engine.exec(href);
						}
					}, start, text.length(), 0);
			} else if (i.Type() == 13 && i.Attribute(4) != null)
				text.append(i.Attribute(4));
			else if ((i.Type() == 2 || i.Type() == 9) && text.length() > 0)
				text.append('\n');
		}
		_article.setText(text);
		// Each new document clears the earlier image; imageLoaded sets a new one when it arrives.
		_image.setImageDrawable(null);
	}

	public void setSearchText(String text) {
		// setText calls the text watcher before it returns, so the flag is up exactly while
		// afterTextChanged runs for this change.
		_settingText = true;
		_search.setText(text);
		_settingText = false;
	}

	public void scrollList(int index) {
		_phrases.setSelection(index);
	}

	public void documentNotFound(String url) {
		_article.setText(R.string.not_found);
	}

	public void imageLoaded(String url, InputStream image) {
		_image.setImageBitmap(BitmapFactory.decodeStream(image));
	}

	public void listUpdated() {
		_adapter.notifyDataSetChanged();
	}

	public void setProgress(int current, int total) {
		// The first progress report marks a download as running, which shows "Stop download" in
		// the menu.
		_downloading = true;
		setTitle(getString(R.string.downloading, current, total));
	}

	public void downloadStopped() {
		_downloading = false;
		dictionaryChanged();
	}

	/**
	 * Offers the download of the whole dictionary while records are left to fetch.
	 */
	public boolean askForDownload() {
		// Returns false without a dialog when nothing is left to fetch. True means the offer was
		// shown; the download starts only if the user presses the download button.
		if (!_engine.canDownloadDictionary())
			return false;
		new AlertDialog.Builder(this).setMessage(R.string.download_offer)
				.setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						_engine.downloadDictionary(_engine.getDictionaryId());
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
		return true;
	}
}
