/*
 * Lists the calls the engine makes on its screen; MSDictActivity implements them by redrawing its
 * list, title, progress bar, article and image.
 */
package com.fenlerel.msdict.viewer.engine;

import com.fenlerel.asnView.MSVDocumentNode;

import java.io.InputStream;

/**
 * What the engine tells its screen.
 */
public interface MSDEngineCallback {
	void dictionaryChanged();

	void operationCompleted();

	void networkOperationStarted();

	void networkOperationFinnished();

	void loadDocument(String title, MSVDocumentNode doc, String url);

	void setSearchText(String text);

	void scrollList(int index);

	void documentNotFound(String url);

	void imageLoaded(String url, InputStream image);

	void listUpdated();
}
