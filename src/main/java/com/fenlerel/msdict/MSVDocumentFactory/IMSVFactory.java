/*
 * Makes the document factory that builds and styles nodes from a sheet.
 */
package com.fenlerel.msdict.MSVDocumentFactory;

import com.fenlerel.asnView.MSVStyleSheet;

public interface IMSVFactory {
	MsvDocumentFactory CrateDocumentFactory(MSVStyleSheet sheet, IMSVCharsetConverter converter);
}
