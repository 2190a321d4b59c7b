package com.fenlerel.msdict.dictionary.v2;

import com.fenlerel.msdict.dictionary.DictionaryException;

/**
 * A record is being fetched; the caller runs again when caching completes.
 */
public class DictionaryInProgressException extends DictionaryException {
}
