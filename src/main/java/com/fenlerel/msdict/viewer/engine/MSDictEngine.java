/*
 * Android dictionary engine that reads dictionary descriptors from the application's own
 * "dictionary" XML resource, opens wireless dictionary databases cached under a chosen folder, and
 * downloads a whole dictionary one record at a time. Callbacks from audio and caching work are
 * reposted to the Handler created in the constructor, so the base-class handling and the download
 * UI run on the thread that built the engine. downloadDictionary sets downloading mode 2 and calls
 * downloadRecord. Each cachingCompleted for the open database in mode 2 calls downloadRecord
 * again, which either caches the next missing record or advances the index and reposts itself.
 * _cacheFolder is read when each database is created, and _downloadUI is optional throughout.
 */
package com.fenlerel.msdict.viewer.engine;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.fenlerel.asnView.MSVDocumentNode;
import com.fenlerel.debug.DebugUtils;
import com.fenlerel.msdict.MSVDocumentFactory.IMSVCharsetConverter;
import com.fenlerel.msdict.MSVDocumentFactory.IMSVFactory;
import com.fenlerel.msdict.MSVDocumentFactory.MSVCharsetConvertor;
import com.fenlerel.msdict.MSVDocumentFactory.MsvFactory;
import com.fenlerel.msdict.dictionary.DictionaryCorruptedException;
import com.fenlerel.msdict.dictionary.v2.AbstractDecompressor;
import com.fenlerel.msdict.dictionary.v2.Decompressor;
import com.fenlerel.msdict.dictionary.v2.DictionaryChangedException;
import com.fenlerel.msdict.dictionary.v2.DictionaryInProgressException;
import com.fenlerel.msdict.dictionary.v2.IDictionaryDb;
import com.fenlerel.msdict.dictionary.v2.dbimpl.FileSystemCache;
import com.fenlerel.msdict.dictionary.v2.dbimpl.WirelessDictionaryDB;
import com.fenlerel.msdict.viewer.DictDescriptor;
import com.fenlerel.msdict.viewer.MSDictApp;
import com.fenlerel.tdict.base.MSPlayerInterface;
import com.fenlerel.tdict.base.TDictCacheFactory;
import com.fenlerel.tdict.base.TDictServerConnectionFactory;
import com.fenlerel.tdict.local.CacheFactoryAndroid;
import com.fenlerel.tdict.local.MSPlayerAndroid;
import com.fenlerel.tdict.local.ServerConnectionFactoryAndroid;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * MSDict Engine
 */
public class MSDictEngine extends MSDictEngineBase {
	/**
	 * Selectors for setCacheFolder(int). cacheLocation() reports PHONE only when the folder equals
	 * the app's cache directory path, and CARD for anything else, including a null folder.
	 */
	public static final int CACHE_LOCATION_CARD = 0;
	public static final int CACHE_LOCATION_PHONE = 1;

	/**
	 * Receives progress from the download loop. It is optional, since every use checks _downloadUI
	 * for null. In mode 0, askForDownload returning true makes cachingCompleted switch to mode 1.
	 */
	public interface DownloadUI {
		void setProgress(int current, int total);
		void downloadStopped();
		boolean askForDownload();
	}

	/**
	 * Holds the bundle product and site ids read from the root element. The site id stays -1 when
	 * its attribute is absent.
	 */
	public static class BundleInfo
	{
		int _productId;
		int _siteId;

		public BundleInfo(int productId, int siteId)
		{
			_productId = productId;
			_siteId = siteId;			
		}

		public int getProductId() { return _productId; }
		public int getSiteId() { return _siteId; }
	}
	
	/**
	 * Folder given to FileSystemCache for every database and returned as the audio storage path;
	 * it is null until setCacheFolder runs.
	 */
	String _cacheFolder = null;
	/**
	 * Set from the root element's advertising-url attribute, and tested for null by showAds.
	 */
	String _advertisingUrl = null;
	BundleInfo _bundleInfo = null;
	DownloadUI _downloadUI = null; 

	MsvFactory _msvFactory = new MsvFactory();
	/**
	 * Index of the record downloadRecord is working on. downloadDictionary resets it to 0, and it
	 * advances only once that record is cached.
	 */
	int _nextRecordToDownload = 0;

	Context _context;
	/**
	 * Created in the constructor, so posted runnables run on the looper of the thread that builds
	 * the engine.
	 */
	Handler _handler;

	MSPlayerAndroid _audioPlayer; 

	public MSDictEngine(Context context, MSDEngineCallback callback) {
		super(callback);

		_context = context;
		_handler = new Handler();

		_audioPlayer = new MSPlayerAndroid();
	}
	
	/**
	 * Helper function for enumerateDictionaries
	 * Retrieve info about dictionaries from resource xml in the specified package.
	 * @param packageName Package name
	 * @param dictionaries DictDescriptors list for dictionaries in this package.
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	private void loadDictInfoFromRes(String packageName, Vector<DictDescriptor> dictionaries)
		throws XmlPullParserException, IOException {
		// Stays null if the package has no such resource or the lookup throws. In that case the
		// exception is only printed and no descriptors are added.
		XmlResourceParser xml = null;
		try {
			Resources resources = _context.getPackageManager().getResourcesForApplication(packageName);
			// getIdentifier returns 0 when the package has no xml resource named dictionary.
			int id = resources.getIdentifier("dictionary", "xml", packageName);
			if (id != 0)
				xml = resources.getXml(id);
		}
		catch (Exception ex) {
			System.out.println(ex.getMessage());
		}
		
		if (xml != null) {
			Log.d(MSDictEngine.class.getName(), "Found resource xml in package " + packageName);
			try {
				parseDictionaryXml(xml, dictionaries);
			} finally {
				// The parser is closed even when parsing throws, before the exception propagates
				// to enumerateDictionaries.
				xml.close();
			}
		}
	}

	/**
	 * Parse XML
	 * @param parser XML parser
	 * @param dictionaries DictDescriptors list for dictionaries in the XML.
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	private void parseDictionaryXml(XmlPullParser parser, Vector<DictDescriptor> dictionaries)
		throws XmlPullParserException, IOException {
		int eventType = parser.getEventType();
		// Depth of the current element: 1 is the root and 2 its direct children. Deeper elements,
		// and level-2 elements with other names, are ignored.
		int level = 0;
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				level++;
				String elementName = parser.getName();
				if (level == 1) {
					if (!elementName.equals("dictionaries"))
						throw new XmlPullParserException("Expected 'dictionaries' tag", parser, null);
					int productId = -1;
					int siteId = -1;
					// Integer.valueOf throws NumberFormatException on a non-numeric id, and
					// enumerateDictionaries reports it. supports-toc can only set the flag to
					// true; nothing here clears it.
					for (int i = 0; i < parser.getAttributeCount(); i++) {
						String attrName = parser.getAttributeName(i);
						String attrValue = parser.getAttributeValue(i);
						if (attrName.equals("product-id"))
							productId = Integer.valueOf(attrValue);
						else if (attrName.equals("site-id"))
							siteId = Integer.valueOf(attrValue);
						else if (attrName.equals("supports-toc") && attrValue.equalsIgnoreCase("yes"))
							_supportsTOC = true;
						else if (attrName.equals("advertising-url"))
							_advertisingUrl = attrValue;
					}

					// bundle info exists only when a bundle product id is given
					_bundleInfo = null;
					if (productId >= 0)
						_bundleInfo = new BundleInfo(productId, siteId);
				}
				else if (level == 2 && elementName.equals("dictionary")) {
					// Each dictionary's ids default to -1. name and url are required, while lang
					// and audio-server-uri may stay null.
					int productId = -1;
					int siteId = -1;
					String name = null;
					String lang = null;
					String url = null;
					String audioServerUri = null;
					for (int i = 0; i < parser.getAttributeCount(); i++) {
						String attrName = parser.getAttributeName(i);
						String attrValue = parser.getAttributeValue(i);
						if (attrName.equals("product-id"))
							productId = Integer.valueOf(attrValue);
						else if (attrName.equals("site-id"))
							siteId = Integer.valueOf(attrValue);
						else if (attrName.equals("name"))				
							name = attrValue;
						else if (attrName.equals("lang"))
							lang = attrValue;
						else if (attrName.equals("url"))
							url = attrValue;
						else if (attrName.equals("audio-server-uri"))
							audioServerUri = attrValue;
					}
					if (name == null)
						throw new XmlPullParserException("Expected 'name' attribute", parser, null);
					if (url == null)
						throw new XmlPullParserException("Expected 'url' attribute", parser, null);
					dictionaries.add(new DictDescriptor(name, lang, productId, siteId, url, audioServerUri));
				}
				break;
			// Decrementing at every end tag keeps level in step, so a later sibling still
			// registers at depth 2 after a nested element closes.
			case XmlPullParser.END_TAG:
				level--;
				break;
			}
			eventType = parser.next();
		}
	}

	/**
	 * Reposts the base-class handling to _handler, so listeners run on the engine's thread rather
	 * than the thread where playback finished.
	 */
	@Override
	public void audioPlayingFinished(final Throwable thrw) {
		class AudioPlayingFinished implements Runnable
		{
			Throwable _thrw;
			
			AudioPlayingFinished(Throwable thrw) {
				_thrw = thrw;
			}
			
			public void run() {
				MSDictEngine.super.audioPlayingFinished(_thrw);
			}
		}
		_handler.post(new AudioPlayingFinished(thrw));
	}

	/**
	 * Example: after setCacheFolder(CACHE_LOCATION_PHONE) the two paths match and 1 is returned;
	 * any other folder gives 0.
	 */
	public int cacheLocation() {
		return _context.getCacheDir().getAbsolutePath().equals( _cacheFolder ) ? CACHE_LOCATION_PHONE : CACHE_LOCATION_CARD;
	}

	/**
	 * Like audioPlayingFinished, this defers the base handling to the engine's Handler thread.
	 */
	@Override
	public void audioWordListInitFinished(final Throwable throwable) {
		class AudioWordListInitFinished implements Runnable {
			Throwable _throwable;

			AudioWordListInitFinished(Throwable throwable) {
				_throwable = throwable;
			}

			public void run() {
				MSDictEngine.super.audioWordListInitFinished(_throwable);				
			}
		}
		_handler.post(new AudioWordListInitFinished(throwable));
	}

	/**
	 * On the Handler thread, runs the base handling first. Then, only for the database currently
	 * open, it handles the error or takes the next download step for the current mode.
	 */
	@Override
	public void cachingCompleted(IDictionaryDb dictionaryDB, final Throwable thr) {
		class CachingCompleted implements Runnable {
			WirelessDictionaryDB _db;
			Throwable _throwable;
			
			public CachingCompleted(WirelessDictionaryDB dictionaryDB, Throwable thr) {
				_db = dictionaryDB;
				_throwable = thr;
			}

			public void run() {
				MSDictEngine.super.cachingCompleted(_db, _throwable);

				// A result from a database that has since been closed or replaced gets only the
				// base handling.
				if(_db == _dictionaryDb) {
					if (_throwable != null) {
						// A DictionaryInProgressException leaves the UI and mode untouched. Any
						// other failure tells the UI the download stopped and drops mode 2 back to
						// 0.
						if(!DictionaryInProgressException.class.isInstance(_throwable)) {
							if(null != _downloadUI) {
								_downloadUI.downloadStopped();
							}
							if(2 == _db.getDownloadingMode()){
								_db.setDownloadingMode(0);
							}
						}
						
						// The exception message names the product folder, whose cached files under
						// _cacheFolder are cleared once the dictionary is closed.
						if(DictionaryChangedException.class.isInstance(_throwable)) {
							String productDir = _throwable.getMessage();
							closeDictionary();
							FileSystemCache.clear(productDir, _cacheFolder);
						}
					}
					else {
						// downloading modes: 0 - ask for download, 1 - no download, 2 - downloading all records
						switch(_db.getDownloadingMode()) {
						// If a UI is attached and agrees, the mode becomes 1, and later
						// completions then fall into the empty case 1 without asking again.
						case 0:
							if((null != _downloadUI) && _downloadUI.askForDownload()){
								_db.setDownloadingMode(1);
							}
							break;
						case 1:
							break;
						// Mode 2 continues the whole-dictionary loop with the next record.
						case 2:
							downloadRecord();
							break;
						default:
							DebugUtils.Assert(false);
							break;
						}
					}
				}
			}
		}
		// The cast relies on createDictionaryDb, which builds a WirelessDictionaryDB.
		_handler.post(new CachingCompleted((WirelessDictionaryDB)dictionaryDB, thr));		
	}

	/**
	 * Returns false when no dictionary is open, and otherwise true while any record is not yet
	 * cached.
	 */
	public boolean canDownloadDictionary() {
		if(null ==_dictionary){
			return false;
		}
		
		return !_dictionaryDb.IsWholeDbCached();
	}

	/**
	 * Also releases the Android cache and server connection factories that getCacheFactory and
	 * getServerConnectionFactory return.
	 */
	@Override
	public void closeDictionary() {
		super.closeDictionary();
		CacheFactoryAndroid.ReleaseFactory();
		ServerConnectionFactoryAndroid.ReleaseFactory();
	}

	@Override
	protected IMSVCharsetConverter createCharsetConvertor(String charset) {
		return new MSVCharsetConvertor(charset);
	}

	@Override
	protected IDictionaryDb createDictionaryDb(DictDescriptor dictDescriptor) throws Exception {
		// The cache is keyed by the dictionary url inside whatever _cacheFolder holds at this
		// call.
		FileSystemCache fileSystemCache =
			new FileSystemCache(dictDescriptor.getUrl(), _cacheFolder);
		return new WirelessDictionaryDB( dictDescriptor.getUrl(), fileSystemCache, this );
	}

	/**
	 * Opens a fresh database for the dictionary found by url and starts caching every record. If
	 * the lookup, the database creation or RecordCount fails, the error goes to handleError and
	 * nothing starts.
	 */
	public void downloadDictionary(String url) {
		try
		{
			DictDescriptor dd = findDictionaryById(url);
			if (dd == null)
				throw new Exception("Dictionary not found");
			
			// Closing first releases the previous database and the shared factories before
			// _dictionaryDb is replaced.
			closeDictionary();
			_dictionaryDb = createDictionaryDb(dd);
			_audioServerURI = dd.getAudioServerURI();
		}
		catch (Exception ex) {
			handleError(ex);
			return;
		}

		//start download
		WirelessDictionaryDB dictionaryDB = (WirelessDictionaryDB)_dictionaryDb;
		int nRecords;
		try {
			nRecords = dictionaryDB.RecordCount();
		} catch (Exception ex) {
			handleError(ex);
			return;
		}
		// Mode 2 makes each cachingCompleted call downloadRecord, which forms the loop. The first
		// progress call shows records already cached, for example 40 of 500.
		dictionaryDB.setDownloadingMode(2);
		if (_downloadUI != null)
			_downloadUI.setProgress(dictionaryDB.getChachedRecordsCount(), nRecords);			
		_nextRecordToDownload = 0;
		downloadRecord();
	}

	/**
	 * Takes one step of the loop, and returns at once while the database is caching, because that
	 * caching's completion calls back here. Example with 3 records, record 0 already cached: the
	 * index advances to 1 and the method reposts; Cache(1) is requested; on completion record 1 is
	 * cached, so the index advances to 2, and so on until it equals 3 and downloadStopped is sent.
	 */
	void downloadRecord() {
		WirelessDictionaryDB dictionaryDB = (WirelessDictionaryDB)_dictionaryDb;
		if ((dictionaryDB == null) || dictionaryDB.IsCaching())
			return;
		
		try {
			if (_nextRecordToDownload == dictionaryDB.RecordCount()) {
				if (_downloadUI != null)
					_downloadUI.downloadStopped();
			}
			else if (!dictionaryDB.IsCached(_nextRecordToDownload)) {
				dictionaryDB.Cache(_nextRecordToDownload);
			}
			else {
				_nextRecordToDownload++;
				if (_downloadUI != null)
					_downloadUI.setProgress(_nextRecordToDownload, dictionaryDB.RecordCount());
	
				Runnable downloadRecord = new Runnable() {
						public void run() {
							downloadRecord();
						}
					};
				// Posting instead of recursing keeps a long run of already-cached records from
				// deepening the call stack, and lets other queued messages run between steps.
				_handler.post(downloadRecord);
			}
		}
		catch (Exception ex) {
			handleError(ex);
		}
	}

	/**
	 * enumerate installed dictionaries 
	 * @return dictionary descriptors 
	 */
	@Override
	public DictDescriptor[] enumerateDictionaries() {
		// On failure the error is reported and null is returned. A package without the resource
		// yields an empty array instead.
		DictDescriptor[] dictionaries = null;

		Vector<DictDescriptor> vctDictionaries = new Vector<DictDescriptor>();
		try {
			loadDictInfoFromRes(_context.getPackageName(), vctDictionaries);
			
			dictionaries = new DictDescriptor[vctDictionaries.size()];
			vctDictionaries.copyInto(dictionaries);		
		}
		catch (Exception err) {
			handleError(err);
			dictionaries = null;
		}

		return dictionaries;
	}

	@Override
	protected void handleError(Throwable err) {
		MSDictApp.handleError(err);
	}

	public String getAdvertisingUrl() {
		return _advertisingUrl;
	}

	@Override
	public MSPlayerInterface getAudioPlayer() {
		return _audioPlayer;
	}

	public BundleInfo getBundleInfo() {
		return _bundleInfo;
	}

	@Override
	public TDictCacheFactory getCacheFactory() {
		return CacheFactoryAndroid.GetFactory(this);
	}

	public String getCacheFolder() {
		return _cacheFolder;
	}

	@Override
	public AbstractDecompressor getDecompressor() {
		return new Decompressor();
	}

	/**
	 * Falls back to the product id when the bundle id is 0; for example, bundle 0 and product 17
	 * give 17.
	 */
	public short getDictBundleId() {
		short bundleId = _dictionary.BundleId();
		return bundleId == 0? _dictionary.ProductId(): bundleId; 
	}

	/**
	 * Needs an open dictionary. The converter is built from the dictionary's own charset, as in
	 * getDictTitle.
	 */
	public MSVDocumentNode getDictCopyright() throws DictionaryCorruptedException {
		return _dictionary.LoadCopyright( createCharsetConvertor(_dictionary.Charset()) );
	}

	public short getDictProductId() {
		return _dictionary.ProductId();
	}

	public short getDictSiteId() {
		return _dictionary.SiteId();
	}

	public MSVDocumentNode getDictTitle() throws DictionaryCorruptedException {
		return _dictionary.LoadTitle( createCharsetConvertor(_dictionary.Charset()) );
	}

	/**
	 * Returns the path part of the open dictionary's url, or null when none is open.
	 */
	public String getDictionaryId() {
		return !hasOpenDictionary() ? null : _url.getPath();
	}

	@Override
	protected IMSVFactory getMSVFactory() {
		return _msvFactory;
	}

	public String getPublisher() {
		return _dictionary.Publisher();
	}

	@Override
	public TDictServerConnectionFactory getServerConnectionFactory() {
		return ServerConnectionFactoryAndroid.GetFactory();
	}

	@Override
	public String getStoragePathForAudio() {
		return getCacheFolder();
	}

	/**
	 * Detaches the UI only if it is the registered one, so an older screen cannot remove a newer
	 * one.
	 */
	public void removeDownloadUI(DownloadUI downloadUI){
		if(_downloadUI == downloadUI){
			_downloadUI = null;
		}
	}

	/**
	 * CARD uses the plain external-storage folder if it exists, and otherwise the dot-prefixed
	 * variant; neither folder is created here. Any other value throws IllegalArgumentException.
	 */
	public void setCacheFolder(int cacheLocation){
		switch(cacheLocation) {
		case CACHE_LOCATION_CARD:  {
			File f = new File(Environment.getExternalStorageDirectory () + "/Example Vendor/" + _context.getPackageName());
			if(!f.exists()) {
				f = new File(Environment.getExternalStorageDirectory () + "/.Example Vendor/" + _context.getPackageName());
			}
			setCacheFolder(f.getPath());
			break;
		}
		case CACHE_LOCATION_PHONE:
			setCacheFolder( _context.getCacheDir().getAbsolutePath());
			break;
		default:
			throw new IllegalArgumentException();
		}
	}

	public void setCacheFolder(String cacheFolder) {
		_cacheFolder = cacheFolder;
	}

	public void setDownloadUI(DownloadUI downloadUI) {
		_downloadUI = downloadUI;
	}

	/**
	 * Returns true when the root element carried advertising-url; getDictionaries is called before
	 * the check.
	 */
	public boolean showAds() {
		getDictionaries();
		return null != _advertisingUrl;
	}

	/**
	 * Mode 1 makes later caching completions stop calling downloadRecord.
	 */
	public void stopDownloading() {
		((WirelessDictionaryDB)_dictionaryDb).setDownloadingMode(1);
	}
}
