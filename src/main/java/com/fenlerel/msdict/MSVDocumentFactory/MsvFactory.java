/*
 * Gives a new MsvDocumentFactory on each call, so every document gets its own builder state.
 */
package com.fenlerel.msdict.MSVDocumentFactory;

import com.fenlerel.asnView.MSVStyleSheet;

public class MsvFactory implements IMSVFactory {

	public MsvDocumentFactory CrateDocumentFactory(MSVStyleSheet sheet,
			IMSVCharsetConverter converter) {
		return new MsvDocumentFactory(sheet, converter);
	}
}
