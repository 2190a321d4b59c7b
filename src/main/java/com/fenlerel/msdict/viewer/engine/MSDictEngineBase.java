/*
 * Drives an opened dictionary through URL-style commands. Public calls such as findPhrase,
 * openArticle and loadSpecialTopicsTOC build a query string and pass it to exec. exec opens or
 * switches the dictionary database named by the URL path, then hands any query to execQuery.
 * execQuery dispatches on article type and operation to scroll the phrase list or load articles,
 * variants, the special-topics table of contents, images or audio, reporting results through the
 * MSDEngineCallback. When the database throws DictionaryInProgressException, the pending URL is
 * kept in _url and caching is flagged; cachingCompleted later replays exec with that URL.
 */
package com.fenlerel.msdict.viewer.engine;

import com.fenlerel.IntRef;
import com.fenlerel.asnView.MSVDocumentNode;
import com.fenlerel.asnView.MSVStyle;
import com.fenlerel.debug.DebugUtils;
import com.fenlerel.msdict.MSVDocumentFactory.IMSVCharsetConverter;
import com.fenlerel.msdict.MSVDocumentFactory.IMSVFactory;
import com.fenlerel.msdict.dictionary.DictionaryException;
import com.fenlerel.msdict.dictionary.v2.DictV2TOC;
import com.fenlerel.msdict.dictionary.v2.DictionaryInProgressException;
import com.fenlerel.msdict.dictionary.v2.DictionaryV2;
import com.fenlerel.msdict.dictionary.v2.IDictionaryDb;
import com.fenlerel.msdict.dictionary.v2.dbimpl.DictionaryDbCallback;
import com.fenlerel.msdict.dictionary.v2.url.QueryBuilder;
import com.fenlerel.msdict.dictionary.v2.url.QueryParser;
import com.fenlerel.msdict.dictionary.v2.url.Uri;
import com.fenlerel.msdict.dictionary.v2.url.UriBuilder;
import com.fenlerel.msdict.dictionary.v2.url.UriParser;
import com.fenlerel.msdict.viewer.DictDescriptor;
import com.fenlerel.tdict.base.MSPlayerInterface;
import com.fenlerel.tdict.base.MSTalkingDictionaryManager;
import com.fenlerel.tdict.base.TDictCacheFactory;
import com.fenlerel.tdict.base.TDictException;
import com.fenlerel.tdict.base.TDictServerConnectionFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * Abstract engine whose subclasses supply database creation, the document factory, charset
 * converters, the audio player and error reporting. It is the database's caching callback, and
 * exec passes it to the DictionaryV2 constructor as the decompressor provider.
 */
public abstract class MSDictEngineBase 
	implements
		DictionaryDbCallback, 
		DictionaryV2.DecompressorProvider
		{
	/**
	 * The callback receives every result and state change, and most methods call it without a null
	 * check, so it must not be null.
	 */
	public MSDictEngineBase(MSDEngineCallback callback)
	{
		_callback = callback;
	}

	/**
	 * Receives each exception caught here, including caching and audio failures reported back
	 * through the callbacks at the end of the class.
	 */
	abstract protected void 		handleError(Throwable e);
	abstract public TDictCacheFactory getCacheFactory(); 
	abstract public TDictServerConnectionFactory getServerConnectionFactory();
	abstract protected MSPlayerInterface getAudioPlayer();
	abstract public DictDescriptor[] enumerateDictionaries();
	abstract protected IDictionaryDb createDictionaryDb(DictDescriptor descr) throws Exception;
	abstract protected IMSVFactory getMSVFactory(); 
	abstract protected IMSVCharsetConverter createCharsetConvertor(String charsetName);
	abstract public String    getStoragePathForAudio();
	
	MSDEngineCallback 		_callback;
	
	/**
	 * The open dictionary; null means none is open. Most query paths dereference it, so they
	 * assume exec has opened it.
	 */
	DictionaryV2 			_dictionary = null;
	/**
	 * Kept apart from _dictionary because DictionaryV2.Open can throw
	 * DictionaryInProgressException after the database is created; the next exec then reuses this
	 * database and retries the open.
	 */
	IDictionaryDb           _dictionaryDb;
	MSTalkingDictionaryManager _talkDictManager = null;	
	/**
	 * Audio server of the current dictionary's descriptor, reused when an audio query names no
	 * language.
	 */
	String 					_audioServerURI = null;
	/**
	 * Current location: the path is the dictionary id, and a query is left in it only while a
	 * request waits for caching, because exec clears it after a query runs.
	 */
	UriBuilder 				_url;
	boolean                 _supportsTOC    = false;
	DictDescriptor[] 		_dictionaries = null;
	/**
	 * Set when getPhraseText hits uncached data. While set, getPhraseText returns null without
	 * touching the dictionary, until cachingCompleted clears it and asks for a list refresh.
	 */
	boolean                 _updateList   = false;
	/**
	 * True from a DictionaryInProgressException until cachingCompleted.
	 */
	boolean                 _caching      = false;
	
	public boolean isCaching() {
		return _caching;
	}
	
	/**
	 * Enumerated once and cached, so dictionaries added or removed later are not seen by the
	 * lookups below.
	 */
	public DictDescriptor[] getDictionaries()
	{
		if (_dictionaries == null)
		{
			_dictionaries = enumerateDictionaries();
		}
		return _dictionaries;
	}
	
	/**
	 * The query has no path, so exec applies it to the dictionary already open; nothing happens
	 * when none is open.
	 */
	public void findPhrase(String phrase)
	{
		if (_dictionary != null)
		{
			QueryBuilder builder = new QueryBuilder();
			builder.setText(phrase);
			// dictionary article, scroll operation
			builder.setArticleType((byte) 0);
			builder.setOperation((byte) 0);
			exec("?" + builder.toString());
		}
	}
	
	/**
	 * The dictionary is closed before the database it was opened on. A failing database close is
	 * reported, and the field is still cleared. Listeners are notified even when nothing was open.
	 */
	public void closeDictionary()
	{
		if (_dictionary != null)
		{
			_dictionary.Close();
		}

		_dictionary = null;

		if (_dictionaryDb != null)
		{
			try {
				_dictionaryDb.close();
			} catch (IOException e) {
				handleError(e);
			}
			_dictionaryDb = null;
		}
		
		_callback.dictionaryChanged();
	}
	
	public void openDictionary(DictDescriptor dict)
	{
		// The id becomes a URL path with no query, so exec only opens the dictionary, or keeps it
		// if it is already current.
		this.exec(dict.getId());
	}

	public void openArticle(int phraseIndex)
	{
		// Out-of-range indexes are ignored silently; with no open dictionary phraseCount is 0, so
		// every index is ignored.
		if (phraseIndex >= 0 && phraseIndex < phraseCount())
		{
			QueryBuilder builder = new QueryBuilder();
			builder.setIndex(phraseIndex);
			// get operation on a dictionary article
			builder.setOperation((byte) 1);
			builder.setArticleType((byte) 0);
			exec("?" + builder.toString());
		}
	}
	
	public Uri getUri()
	{
		return _url;
	}

	public boolean 	supportsTOC()
	{
		return _supportsTOC;
	}
	
	public boolean 	hasSpecialTopics()
	{
		boolean     res;
		
		if (_dictionary == null)
		{
			res = false;
		}
		else
		{
			IntRef secId = new IntRef();
			IntRef offs = new IntRef();

			// The out-parameters are discarded; only whether a special-topics table exists matters
			// here.
			res = _dictionary.SpecialTopicsTOC(secId, offs);
		}
		return res;
	}
	
	public void 	loadSpecialTopicsTOC()
	{
		exec("?special&locate&txt=");
	}
	
	/**
	 * @param url - URI identifying the command or document to be retrieved
	 */
	public void exec(String url)
	{
		UriParser uri = new UriParser();
		
		uri.Parse(url);
		
		String scheme = uri.getScheme();
		
		// URLs without a scheme are accepted.
		DebugUtils.Assert(scheme == null || scheme.equalsIgnoreCase("msdict"));
		
		String  dictId = uri.getPath();
		
		// A URL without a path only makes sense when a dictionary is already open.
		DebugUtils.Assert(dictId != null || _dictionary != null);
		
		try
		{
			// Switches databases when none exists or the path differs from the current one. This
			// comparison is case-sensitive, while findDictionaryById ignores case.
			if (_dictionaryDb == null || (dictId != null && !dictId.equals(_url.getPath())))
			{
				DictDescriptor  descr = findDictionaryById(dictId);
				
				if (descr == null)
				{
					throw new Exception("Dictionary not found");
				}
				
				// Releases the old dictionary and database before the new database replaces them;
				// this also fires dictionaryChanged.
				closeDictionary();
				
				_dictionaryDb = createDictionaryDb(descr);
				
				_audioServerURI = descr.getAudioServerURI();
			}
			
			// Reached after a switch, or when an earlier Open was interrupted by caching, so the
			// open is retried on the existing database.
			if (_dictionary == null)
			{
				DictionaryV2 d = new DictionaryV2(this);
				d.Open(_dictionaryDb);
				_dictionary = d;
				
				loadAudioModule(_audioServerURI, true);
				
				// A fresh location holding only the path, so any earlier pending query is dropped.
				UriBuilder newUrl = new UriBuilder();

				newUrl.setPath(uri.getPath());	
				
				_url = newUrl;
				
				_callback.dictionaryChanged();
			}
			
			String            query = uri.getQuery();
			
			if (query != null)
			{
				// A path-less query is completed with the current dictionary path, so the URLs
				// execQuery reports carry the dictionary id.
				if (uri.getPath() == null)
				{
					UriBuilder    combined = new UriBuilder(uri);
					
					combined.setPath(_url.getPath());
					
					execQuery(combined);
				}
				else
				{
					execQuery(uri);
				}
				
				// Without this, the cachingCompleted replay of _url would rerun the last query
				// instead of only reopening.
				_url.setQuery(null);
			}
			_callback.operationCompleted();
		}
		catch (DictionaryInProgressException e)
		{
			// The data is not cached yet. The whole request is remembered, with its path filled in
			// from the current location if needed, so cachingCompleted can rerun it.
			// operationCompleted is deliberately not sent yet.
			_caching = true;
			_callback.networkOperationStarted();
			
			if (_url != null)
			{
				UriBuilder    combined = new UriBuilder(uri);
				
				if (combined.getPath() == null)
				{
					combined.setPath(_url.getPath());
				}
				_url = combined;
			}
			else
			{
				_url = new UriBuilder(uri);	
			}
		}
		catch (Exception e)
		{
			// Other failures still end the operation, so the caller is not left waiting.
			handleError(e);
			_callback.operationCompleted();
		}	
	}

	/**
	 * Looks up the phrase's section id and offset, then loads that article with the phrase text as
	 * title.
	 */
	protected void 	loadArticle(int index, String url) throws Exception
	{
		IntRef sectionId = new IntRef();
		IntRef sectionOffset = new IntRef();
		
		_dictionary.GetPhraseData(index, sectionId, sectionOffset);
		loadArticle(_dictionary.GetPhraseText(index), (int) sectionId.value, (int) sectionOffset.value, url);		
	}

	void 	loadArticle(String title, int sectionId, int offset, String url) throws Exception
	{
		// The article is decoded with a converter for the dictionary's charset and built with the
		// subclass's factory.
		MSVDocumentNode toc = _dictionary.LoadArticle(sectionId, offset, createCharsetConvertor(_dictionary.Charset()), getMSVFactory());
		
		_callback.loadDocument(title, toc, url);					
	}
	
	/**
	 * A new manager is built on every call. A null or empty server removes audio, after which
	 * playSound reports TDictException(2). Without reset, the manager also receives the open
	 * dictionary's identity, so that branch needs _dictionary set.
	 */
	public void loadAudioModule(String server, boolean reset) throws Exception
	{
		if (server != null && server.length() > 0)
		{
			_talkDictManager = new MSTalkingDictionaryManager();
			if (reset)
			{
				_talkDictManager.mainDictionaryChanged(this, server);
			}
			else
			{
				// publisher code passed to the talking dictionary manager
				int prCod = 0;

				if (_dictionary.Publisher().equalsIgnoreCase("oxford"))
				{
					prCod = 0;
				}
				else if (_dictionary.Publisher().equalsIgnoreCase("cambridge"))
				{
					prCod = 3;
				}
				else if (_dictionary.Publisher().equalsIgnoreCase("collins"))
				{
					prCod = 4;
				}

				_talkDictManager.mainDictionaryChanged(this, server, (short)prCod, _dictionary.ProductId(), _dictionary.SiteId(), _dictionary.BundleId(), _dictionary.Version(null), _dictionary.Language());
			}
			
			_talkDictManager.setPlayer(getAudioPlayer());

		}
		else
		{
			_talkDictManager = null;
		}
	}
	
	/**
	 * Case-insensitive linear search over the cached list. A null id never matches, so it yields
	 * null.
	 */
	DictDescriptor findDictionaryById(String id)
	{
		DictDescriptor[] dicts = getDictionaries();
		
		for (int i = 0; i < dicts.length; ++i)
		{
			if (dicts[i].getId().equalsIgnoreCase(id))
			{
				return dicts[i];
			}
		}
		return null;
	}
	
	/**
	 * Returns the first other descriptor sharing both product id and site id, or null. Calling
	 * findDictionaryById first fills _dictionaries, which the loop then reads directly.
	 */
	public DictDescriptor findRelatedDictionary(String dictId)
	{
		DictDescriptor res = null;
		DictDescriptor current = findDictionaryById(dictId);
		if (current != null)
		{
			for (int i = 0; i < _dictionaries.length; ++i)
			{
				if (
					current.getProductId() == _dictionaries[i].getProductId() && 
					current.getSiteId()    == _dictionaries[i].getSiteId() &&
					!dictId.equals(_dictionaries[i].getId())
					)
				{
					res = _dictionaries[i];
					break;
				}
			}		
		}
		return res;
	}
	
	/**
	 * Search order: the related dictionary if its language matches fully or by its part before
	 * '-'; else any dictionary with exactly that language; else any whose part before '-' matches;
	 * else a retry with the requested language cut at its first '-'. Example: 'en-GB' with no
	 * match retries as 'en', which can match a dictionary tagged 'en-US' through its main part
	 * 'en'. The retry has no '-', so recursion stops there.
	 */
	public DictDescriptor findRelatedDictionary(String dictId, String language)
	{
		DictDescriptor res = findRelatedDictionary(dictId);
		
		if (res != null)
		{
			String dlang = res.getLanguage();
			if (dlang != null)
			{
				if (dlang.equalsIgnoreCase(language))
				{
					return res;
				}
				
				int pos = dlang.indexOf('-');
				
				String main;

				if (pos >= 0)
				{
					main = dlang.substring(0, pos);
				}
				else
				{
					main = dlang;
				}
				
				if (main.equalsIgnoreCase(language))
				{
					return res;
				}
			}
		}
		
		// From here any dictionary can be chosen, including the one named by dictId.
		res = null;
		
		for (int i = 0; i < _dictionaries.length; ++i)
		{
			DictDescriptor d = _dictionaries[i];
			String dlang = d.getLanguage();
			if (dlang != null && dlang.equalsIgnoreCase(language))
			{
				res = d;
				break;
			}
		}
		
		if (res == null)
		{
			for (int i = 0; i < _dictionaries.length; ++i)
			{
				DictDescriptor d = _dictionaries[i];
				String dlang = d.getLanguage();
				if (dlang != null)
				{
					int pos = dlang.indexOf('-');
					if (pos >= 0)
					{
						String main = dlang.substring(0, pos);
						if (main.equalsIgnoreCase(language))
						{
							res = d;
							break;
						}
					}
				}
			}
		}

		if (res == null)
		{
			int pos = language.indexOf('-');
			if (pos >= 0)
			{
				String main = language.substring(0, pos);
				return findRelatedDictionary(dictId, main);
			}
		}
		
		return res;
	}

	/**
	 * Scrolls the list to the nearest phrase, then loads the variants for the text; makeFirst is
	 * passed through to LoadVariants.
	 */
	void loadVariants(String text, Uri uri, boolean makeFirst) throws Exception
	{
		byte[] buffer = text.getBytes(_dictionary.Charset());
		
		IntRef index = new IntRef();
		
		_dictionary.FindPhrase(buffer, true, index);
		
		int scrollTo = (int) index.value;
		// An index equal to phraseCount is pulled back to the last phrase: with 100 phrases, 100
		// becomes 99. With no phrases it stays 0.
		if (scrollTo == phraseCount() && scrollTo > 0)
		{
			--scrollTo;
		}
		
		_callback.setSearchText(text);
		_callback.scrollList(scrollTo);
		
		MSVDocumentNode varnode = _dictionary.LoadVariants(buffer, makeFirst, createCharsetConvertor(_dictionary.Charset()), getMSVFactory());
		
		if (varnode == null)
		{
			_callback.documentNotFound(uri.toString());
		}
		else
		{
			_callback.loadDocument(text, varnode, uri.toString());
		}
	}
	
	protected void execQuery(Uri args) throws Exception
	{
		// parse query
		
		QueryParser query = new QueryParser();
		
		// Needs an open dictionary: every branch below dereferences _dictionary.
		if (!query.Parse(args.getQuery()))
		{
			throw new Exception("Invalid query");
		}
		
		switch (query.articleType())
		{
			// dictionary article
			case 0:
				{
					// scroll
					if (query.operation() == 0)
					{
						int toScroll;
						
						// locate by title
						if (1 == query.getLocationMethod())
						{
							IntRef  idx = new IntRef();
							
							_dictionary.FindPhrase(query.text().getBytes(_dictionary.Charset()), false, idx);
							toScroll = (int) idx.value;
							
							if (toScroll == phraseCount() && toScroll > 0)
							{
								--toScroll;
							}
						}
						else
						{
							// locate by index
							DebugUtils.Assert(2 == query.getLocationMethod());
							// The index is used as given, with no range check here.
							toScroll = query.index();
						}
						
						_callback.scrollList(toScroll);
					}
					// get article
					else if (query.operation() == 1)
					{
						int    docIndex;
						
						if (1 == query.getLocationMethod())
						{
							IntRef  idx = new IntRef();
							
							// exact tells whether the text matched a phrase. The list scrolls to
							// the nearest phrase either way, but an inexact match reports
							// documentNotFound instead of loading an article.
							boolean   exact = _dictionary.FindPhrase(query.text().getBytes(_dictionary.Charset()), true, idx);
							
							docIndex = (int) idx.value;
							
							int scrollTo = docIndex;
							if (scrollTo == phraseCount() && scrollTo > 0)
							{
								--scrollTo;
							}
							
							_callback.setSearchText(_dictionary.GetPhraseText(scrollTo));
							_callback.scrollList(scrollTo);
							
							if (!exact)
							{
								_callback.documentNotFound(args.toString());
								break;
							}
						}
						else if (2 == query.getLocationMethod())
						{
							docIndex = query.index();
						}
						else
						{
							throw new Exception("Not Implemented");
						}
						
						loadArticle(docIndex, args.toString());						
					}
					// variants
					else if (query.operation() == 2)
					{
						// Operations 2 and 3 differ only in the makeFirst flag.
						loadVariants(query.text(), args, true);
					}
					else if (query.operation() == 3)
					{
						loadVariants(query.text(), args, false);
					}
					else 
					{
						// invalid operation
						throw new Exception("MSDict Query: Invalid operation");
					}
				}
				break;
				
			// special topics table of contents
			case 1:
				{
					IntRef secId = new IntRef();
					IntRef offs = new IntRef();

					// Dictionaries without a special-topics table report the URL as not found.
					if (!_dictionary.SpecialTopicsTOC(secId, offs))
					{
						_callback.documentNotFound(args.toString());
						break;
					}				
					
					MSVDocumentNode toc = _dictionary.LoadArticle((int) secId.value, (int) offs.value, createCharsetConvertor(_dictionary.Charset()), getMSVFactory());
					
					// Operation 1 treats the query text as an entry id in the table and loads that
					// entry's article under the entry's text; operation 0 shows the table itself,
					// with its links rewritten.
					if (query.operation() == 1)
					{
						if (1 != query.getLocationMethod())
						{
							throw new Exception("Not Implemented");
						}
						
						DictV2TOC  tocHelper = new DictV2TOC(toc);
						
						if (!tocHelper.GetArticleDataById(query.text(), secId, offs))
						{
							_callback.documentNotFound(args.toString());
							break;
						}
						
						loadArticle(tocHelper.TextById(query.text()), (int) secId.value, (int) offs.value, args.toString());
					}
					else if (query.operation() == 0)
					{
						toc = convertTOCArticle(toc);
						
						_callback.loadDocument(null, toc, args.toString());
					}
					else
					{
						throw new Exception("MSDict Query: Invalid operation");
					}
				}
				break;
				
			// image
			case 2:
				{
					// Images are located only by index.
					if (2 != query.getLocationMethod())
					{
						throw new Exception("Not Implemented");
					}
					
					// The first reader is read to the end and then released. The stream gets a
					// second reader from a new LoadImage call, and that reader is released when
					// the stream is closed.
					DictionaryV2.IRawDataReader	dr = _dictionary.LoadImage(query.index());
					byte[] buf = new byte[1000];
					int 	s = dr.Read(buf, buf.length);
                    while (s > 0)
					{
						s = dr.Read(buf, buf.length);
					}
					dr.Release();
					dr = _dictionary.LoadImage(query.index());
					// The stream owns the second reader and releases it on close, so whoever
					// receives imageLoaded must close the stream.
					InputStream is = new RowDataInputStream(dr);
					// The image is reported under its query alone, without the dictionary path.
					_callback.imageLoaded("?" + args.getQuery(), is);
				}
				break;
				
			// audio
			case 3:
			{
				if (1 != query.getLocationMethod())
				{
					throw new Exception("Not Implemented");
				}
				
				String  serverPath = null;
			
				// With a language, the audio server of the matching related dictionary is used.
				// The manager is rebuilt in both branches.
				if (query.getLanguage() != null)
				{
					// resolve related dictionary
					DictDescriptor d = findRelatedDictionary(args.getPath(), query.getLanguage());
					
					if (d == null || d.getAudioServerURI() == null)
					{
						throw new Exception("Missing dictionary");
					}
					
					serverPath = d.getAudioServerURI();
					loadAudioModule(serverPath, true);
				}
				else
				{
					loadAudioModule(_audioServerURI, true);
				}

				// loadAudioModule leaves the manager null when the chosen server URI is null or
				// empty.
				if (_talkDictManager == null)
				{
					throw new TDictException(2);
				}

				// The matching networkOperationFinnished comes from audioPlayingFinished.
				_callback.networkOperationStarted();
				
				_talkDictManager.sayWord(this, query.text());
			}
				
		}
	}
	
	/**
	 * Uses the manager as it is, without rebuilding it; completion arrives through
	 * audioPlayingFinished.
	 */
	public void playSound(String word)
	{
		if (_talkDictManager != null)
		{
			_callback.networkOperationStarted();
			
			_talkDictManager.sayWord(this, word);
		}
		else
		{
			handleError(new TDictException(2));
		}
	}
	
	public boolean hasOpenDictionary()
	{
		return _dictionary != null;
	}

	public boolean isDictionarySpecialized()
	{
		return _dictionary == null ? false : _dictionary.IsSpecialized();
	}
	
	public int phraseCount()
	{
		return _dictionary == null ? 0 : _dictionary.PhraseCount();
	}
	
	public String getName()
	{
		return _dictionary != null ? _dictionary.Name() : null;
	}
	
	/**
	 * Adapts a raw data reader to InputStream through a 65535-byte buffer that is refilled once it
	 * is used up. A DictionaryException while reading is treated as end of stream.
	 */
	static class RowDataInputStream extends InputStream
	{
		DictionaryV2.IRawDataReader    _reader;
		byte[]			_buf = new byte[65535];
		int             _offset = 0;
		int             _len = 0;
		
		public RowDataInputStream(DictionaryV2.IRawDataReader inner)
		{
			_reader = inner;
		}
		
		@Override
		public void close() throws IOException {
			// Releases the reader handed over by execQuery.
			_reader.Release();
			_reader = null;
			super.close();
		}

		@Override
		public int read() throws IOException 
		{
			// When the reader returns zero or less, _offset is not below _len after the refill, so
			// -1 is returned.
			if (_offset == _len)
			{
				try {
					_len = _reader.Read(_buf, _buf.length);
				} catch (DictionaryException e) {
					return -1;
				}
				_offset = 0;				
			}
			int res = -1;
            if (_offset < _len)
            {
                // The mask yields 0..255, keeping -1 free to mean end of stream.
                res = _buf[_offset] & 255;
                ++_offset;
            }
  		    return res;
		}
	}

	public MSTalkingDictionaryManager getTDictMgr()
	{
		return _talkDictManager;
	}
		
	/**
	 * A fixed set of product and site id pairs whose tables of contents lose deeply nested lists
	 * in convertTOCArticle; needs an open dictionary.
	 */
	protected boolean removeTOCNestedLists()
	{
		boolean res;

		if (_dictionary.ProductId() == 26 && _dictionary.SiteId() == 1)
		{
			res = true;
		}
		else if (_dictionary.ProductId() == 59 && _dictionary.SiteId() == 4)
		{
			res = true;
		}
		else if (_dictionary.ProductId() == 59 && _dictionary.SiteId() == 5)
		{
			res = true;
		}
		else if (_dictionary.ProductId() == 56 && _dictionary.SiteId() == 3)
		{
			res = true;
		}
		else if (_dictionary.ProductId() == 56 && _dictionary.SiteId() == 4)
		{
			res = true;
		}
		else if (_dictionary.ProductId() == 56 && _dictionary.SiteId() == 5)
		{
			res = true;
		}
		else
		{
			res = false;
		}

		return res;
	}

	/**
	 * Walks every node in flow order and styles list items and links. Each link's attribute 1 is
	 * rewritten into a special-topics get query (article type 1, operation 1) carrying its
	 * locator. The locator is attribute 2, or else the text of the link's single text child: a
	 * link whose only child reads 'Grammar' gets '?' plus the builder's query for that text.
	 */
	MSVDocumentNode convertTOCArticle(MSVDocumentNode toc)
	{
		// prepare styles
		MSVStyle  linkStyle = new MSVStyle();
		linkStyle.textColor = 0xff;
	    linkStyle.textDecoration = 1;
	    linkStyle.mask = 8704;
	  	
	    MSVStyle  liStyle = new MSVStyle();
	    liStyle.bottomPadding = 2;
	    liStyle.topPadding = 2;
	    liStyle.mask = 16384;
	    
	    boolean  removeNested = removeTOCNestedLists();
	    
		// convert nodes
	    MSVDocumentNode  i = toc;

	    while (i != null)
	    {
	    	// list
	    	if (i.Type() == 8)
	    	{
	    		if (removeNested)
	    		{
	    			int  depth = 0;
	    			
	    			MSVDocumentNode  listP = i.Parent();
	    			
	    			while (listP != null)
	    			{
	    				if (listP.Type() == 8)
	    				{
	    					++depth;
	    				}
	    				
	    				listP = listP.Parent();
	    			}
	    			
	    			// A list with two or more enclosing lists is freed, for example a list inside
	    			// a list inside a list. The walk first steps back to the previous node, so
	    			// NextInFlow continues from a node still in the tree.
	    			if (depth >= 2)
		    		{
		    		   MSVDocumentNode  killNode = i;
		    		   
		    		   i = killNode.PrevInFlow();
		    		   
		    		   killNode.FreeMSVDocumentNode();
		    		}
	    		}
	    	}
	    	// list item
	    	else if (i.Type() == 9)
	    	{
	    		i.SetStyle(liStyle);
	    	}
	    	// link
	    	else if (i.Type() == 7)
	    	{
	    		String a = i.Attribute(1);
	    		if (a != null)
	    		{
	    			i.SetStyle(linkStyle);
	    			
	    			QueryBuilder  query = new QueryBuilder();
	    			
	    			query.setArticleType((byte) 1);
	    			query.setOperation((byte) 1);
	    			
	    			String  locator = i.Attribute(2);
	    			
	    			if (locator == null)
	    			{
	    				DebugUtils.Assert(i.FirstChild() != null &&
	    					   i.FirstChild().Type() == 1 &&
	    					   i.FirstChild() == i.LastChild());
	    				
	    				locator = i.FirstChild().Text();
	    			}
	    			query.setText(locator);
	    			
	    			a = "?" + query.toString();
	    			i.SetAttribute(1, a);
	    		}
	    	}
	    	
	    	i = i.NextInFlow();
	    }
	    
	    return toc;
	}
	
	public MSVDocumentNode aboutDictionary(MSVDocumentNode additional)
	{
		MSVDocumentNode result;
		
		if (_dictionary == null)
		{
			result = null;
		}
		else
		{
			IMSVCharsetConverter converter = createCharsetConvertor(_dictionary.Charset());
			
			try
			{
				MSVDocumentNode   about = MSVDocumentNode.Create(0);
				
				MSVStyle aboutStyle = new MSVStyle();

				aboutStyle.rightMargin = 2;
				aboutStyle.leftMargin = 2;
				aboutStyle.bottomMargin = 2;
				aboutStyle.topMargin = 2;

				aboutStyle.mask = 2;

				about.SetStyle(aboutStyle);

				MSVDocumentNode   branding = about.AppendChild(2);
				MSVStyle  brandStyle = new MSVStyle();
				brandStyle.alignment = 2;
				brandStyle.mask = 4;
				branding.SetStyle(brandStyle);

				MSVDocumentNode  textElement = branding.AppendChild(13);
				textElement.SetAttribute(4, _dictionary.Publisher());


				MSVDocumentNode  title = _dictionary.LoadTitle(converter);
				MSVStyle    styleTitle = new MSVStyle();
				styleTitle.fontSize = 2;
				styleTitle.fontStyle = 2;
				styleTitle.alignment = 2;
				styleTitle.bottomMargin = 1;

				styleTitle.mask = 86;

				title.SetStyle(styleTitle);

				about.AppendChild(title);

				if (additional != null)
				{
					about.AppendChild(additional);
				}

				about.AppendChild(_dictionary.LoadCopyright(converter));

				result = about;
			}
			catch (Exception e)
			{
				handleError(e);
				
				result = null;
			}

		}
		return result;
	}
	
	/**
	 * Returns null while a list update is pending. The first DictionaryInProgressException sets
	 * _updateList, so later calls skip the dictionary until cachingCompleted clears it.
	 */
	public String  getPhraseText(int index)
	{
		String res = null;
		
		if (_dictionary != null && !_updateList)
		{
			try {
				res = _dictionary.GetPhraseText(index);
			} catch (DictionaryInProgressException e) {
				_updateList = true;
				_caching = true;
				_callback.networkOperationStarted();
			} catch (Exception e) {
				handleError(e);
			}
		}

		return res;
	}
	
	/**
	 * On success, refreshes the list if needed and replays exec with _url, which holds the request
	 * interrupted by caching or just the dictionary path. On error, the request is not retried and
	 * the operation ends.
	 */
	public void    cachingCompleted(IDictionaryDb dict, Throwable error)
	{
		_caching = false;
		_callback.networkOperationFinnished();
		if (error != null)
		{
			_updateList = false;
			handleError(error);
			_callback.operationCompleted();
		}
		else
		{
			if (_updateList)
			{
				_updateList = false;
				_callback.listUpdated();
			}
			this.exec(_url.toString());				
		}
	}
	
	/**
	 * The callback is null-checked here, unlike in the rest of the class.
	 */
	public void audioWordListInitFinished(Throwable cause)
	{
		if (cause != null)
		{
			handleError(cause);
		}
		if (_callback != null)
		{
			_callback.listUpdated();
		}
	}
	
	/**
	 * Closes the network operation opened by playSound or an audio query.
	 */
	public void audioPlayingFinished(Throwable cause)
	{
		if (cause != null)
		{
			handleError(cause);
		}
		if (_callback != null)
		{
			_callback.networkOperationFinnished();
		}
	}
}
