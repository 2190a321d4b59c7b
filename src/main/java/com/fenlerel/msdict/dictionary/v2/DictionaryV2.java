/*
 * Reads a dictionary from an IDictionaryDb; Open must run first, because it parses record 0 into
 * the header that most other methods read. Lookups share one DictV2List, and each call re-attaches
 * it to the main, variant or image list records, with the matching comparator, before querying.
 * Comparators and the stylesheet are built lazily from their records on first need, and a record
 * not yet cached raises DictionaryInProgressException. Each article record is read whole, unpacked
 * by a decompressor from the provider, and parsed as BER data into an MSVDocumentNode tree through
 * a document factory.
 */
package com.fenlerel.msdict.dictionary.v2;

import com.fenlerel.IntRef;
import com.fenlerel.NumbReader;
import com.fenlerel.asnView.BERParser;
import com.fenlerel.asnView.MSVDocumentNode;
import com.fenlerel.asnView.MSVStyle;
import com.fenlerel.asnView.MSVStyleSheet;
import com.fenlerel.asnView.MSVStylesheetLoader;
import com.fenlerel.debug.DebugUtils;
import com.fenlerel.msdict.MSVDocumentFactory.IMSVCharsetConverter;
import com.fenlerel.msdict.MSVDocumentFactory.IMSVFactory;
import com.fenlerel.msdict.MSVDocumentFactory.MsvDocumentFactory;
import com.fenlerel.msdict.dictionary.DictionaryCorruptedException;
import com.fenlerel.msdict.dictionary.DictionaryException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

public class DictionaryV2 {

    /**
     * Supplies the decompressor for LoadArticle, which asks for one on every article it loads.
     */
    public interface DecompressorProvider {
        AbstractDecompressor getDecompressor();
    }

    private DecompressorProvider _decompressorProvider;

    public DictionaryV2(DecompressorProvider decompressorProvider) {
        _decompressorProvider = decompressorProvider;
    }

    /**
     * Stores 0 into pVersion when one is given and returns 0.
     */
    public static int MaxSupportedVersion(IntRef pVersion) {
        if (pVersion != null)
            pVersion.value = 0L;

        return 0;
    }

    /**
     * Appends a type 9 child styled as a variant item, a type 7 child styled as a variant link
     * inside it with attribute 1 set to "?idx=" plus the index (for example "?idx=42"), and a type
     * 1 text node inside that. The main list is re-attached because PhraseIndex, called between
     * AddVariant calls in LoadVariants, leaves the shared list on the variant records.
     */
    protected void AddVariant(int phraseIndex,
                              IMSVCharsetConverter pCharsetConv, MSVDocumentNode pRoot)
            throws DictionaryException, IOException {
        MSVDocumentNode pLi = pRoot.AppendChild(9);
        pLi.SetStyle(m_pStylesheet.Style(STYLE_LI_VARIANT));
        MSVDocumentNode pA = pLi.AppendChild(7);
        pA.SetStyle(m_pStylesheet.Style(STYLE_A_VARIANT));
        pA.SetAttribute(1, "?idx=" + phraseIndex);

        m_pList.AttachList(m_pStrComparator, m_pHeader.ListRecords());
        String text = m_pList.GetPhraseText(phraseIndex, Charset());
        MSVDocumentNode pText = pA.AppendChild(1);
        pText.SetText(text);
    }

    public short BundleId() {
        return m_pHeader.BundleId();
    }

    /**
     * Starts caching only when no caching is already running. If the record is still absent
     * afterwards, for instance because another cache run is busy, the call fails with
     * DictionaryInProgressException instead of waiting.
     */
    protected void CacheIfMissing(int record)
            throws DictionaryInProgressException, DictionaryChangedException,
            DictionaryCorruptedException, IOException {
        if (!m_pDB.IsCached(record)) {
            if (!m_pDB.IsCaching())
                m_pDB.Cache(record);
            if (!m_pDB.IsCached(record))
                throw new DictionaryInProgressException();
        }
    }

    /**
     * Falls back to Cp1252 when the header names no charset. The result is what the list uses to
     * decode phrase text and search keys.
     */
    public String Charset() {
        String charset = m_pHeader.Charset();
        if (charset == null)
            return "Cp1252";
        return charset;
    }

    /**
     * Drops all loaded state, so a later call that reads the header or the database needs a new
     * Open; the comparators and stylesheet are then rebuilt lazily.
     */
    public void Close() {
        m_pList = null;
        m_pStrComparator = null;
        m_pVarStrComparator = null;
        m_pHeader = null;
        m_pStylesheet = null;
        m_pDB = null;
    }

    /**
     * Finds the phrases matching key in the main list and stores the first index and the match
     * count. The comparator is built from the whole StrcmpRecord on first use and kept for later
     * calls.
     */
    public void FindPhrase(byte[] key, boolean whole, IntRef pPhraseIndex,
                           IntRef pCount) throws DictionaryException, IOException {
        DebugUtils.Assert(m_pHeader != null);

        if (m_pStrComparator == null) {
            int strcmpRecord = m_pHeader.StrcmpRecord();
            CacheIfMissing(strcmpRecord);
            int recLen = m_pDB.RecordLength(strcmpRecord);
            byte[] buf = new byte[recLen];
            m_pDB.Read(strcmpRecord, 0, buf);
            m_pStrComparator = new StrComparatorV2(buf);
        }

        if (m_pList == null) {
            m_pList = new DictV2List();
            m_pList.AttachDB(m_pDB);
        }

        m_pList.AttachList(m_pStrComparator, m_pHeader.ListRecords());
        m_pList.FindPhrase(key, whole, pPhraseIndex, pCount);
    }

    /**
     * Prepares the comparator and list as the range form does, but stores a single index and
     * returns the list's boolean result.
     */
    public boolean FindPhrase(byte[] key, boolean whole, IntRef pIndex)
            throws DictionaryException, IOException {
        DebugUtils.Assert(m_pHeader != null);

        if (m_pStrComparator == null) {
            int strcmpRecord = m_pHeader.StrcmpRecord();
            CacheIfMissing(strcmpRecord);
            int recLen = m_pDB.RecordLength(strcmpRecord);
            byte[] buf = new byte[recLen];
            m_pDB.Read(strcmpRecord, 0, buf);
            m_pStrComparator = new StrComparatorV2(buf);
        }

        if (m_pList == null) {
            m_pList = new DictV2List();
            m_pList.AttachDB(m_pDB);
        }

        m_pList.AttachList(m_pStrComparator, m_pHeader.ListRecords());
        return m_pList.FindPhrase(key, whole, pIndex);
    }

    /**
     * Searches the variant list with its own comparator, always as a whole-key match. A header
     * without variant list records yields index 0 and count 0 without reading the database.
     */
    public void FindPhraseVariants(byte[] key, IntRef pIndex, IntRef pCount)
            throws DictionaryException, IOException {
        DebugUtils.Assert(m_pHeader != null);

        if (m_pHeader.VariantListRecords() == null) {
            pCount.value = 0;
            pIndex.value = 0;
            return;
        }

        if (m_pVarStrComparator == null) {
            int strcmpRecord = m_pHeader.VariantStrcmpRecord();
            CacheIfMissing(strcmpRecord);
            int recLen = m_pDB.RecordLength(strcmpRecord);
            byte[] buf = new byte[recLen];
            m_pDB.Read(strcmpRecord, 0, buf);
            m_pVarStrComparator = new StrComparatorV2(buf);
        }

        if (m_pList == null) {
            m_pList = new DictV2List();
            m_pList.AttachDB(m_pDB);
        }

        m_pList.AttachList(m_pVarStrComparator, m_pHeader.VariantListRecords());
        m_pList.FindPhrase(key, true, pIndex, pCount);
    }

    /**
     * Fills in the record holding the phrase's article and the offset within that record; the last
     * two outputs of GetPhraseInfo are not requested.
     */
    public void GetPhraseData(int phraseIndex, IntRef pArticleRec,
                              IntRef pArticleOffset) throws DictionaryInProgressException,
            DictionaryChangedException, DictionaryCorruptedException,
            IOException {
        DebugUtils.Assert(m_pHeader != null);

        if (m_pList == null) {
            m_pList = new DictV2List();
            m_pList.AttachDB(m_pDB);
        }

        m_pList.AttachList(m_pStrComparator, m_pHeader.ListRecords());
        m_pList.GetPhraseInfo(phraseIndex, pArticleRec, pArticleOffset, null,
                null);
    }

    public String GetPhraseSearchKey(int i)
            throws DictionaryInProgressException, DictionaryChangedException,
            DictionaryCorruptedException, IOException {
        DebugUtils.Assert(m_pHeader != null);

        if (m_pList == null) {
            m_pList = new DictV2List();
            m_pList.AttachDB(m_pDB);
        }

        m_pList.AttachList(m_pStrComparator, m_pHeader.ListRecords());
        return m_pList.GetPhraseSearchKey(i, Charset());
    }

    public String GetPhraseText(int i) throws DictionaryInProgressException,
            DictionaryChangedException, DictionaryCorruptedException,
            IOException {
        DebugUtils.Assert(m_pHeader != null);

        if (m_pList == null) {
            m_pList = new DictV2List();
            m_pList.AttachDB(m_pDB);
        }

        m_pList.AttachList(m_pStrComparator, m_pHeader.ListRecords());
        return m_pList.GetPhraseText(i, Charset());
    }

    public boolean IsSpecialized() {
        return m_pHeader.IsSpecialized();
    }

    public String Language() {
        return m_pHeader.Language();
    }

    /**
     * Maps a position counted across all list records to the record holding it, subtracting each
     * record's phrase count in turn. With counts 100 and 50, position 120 gives the second record
     * and stores 20 in pRel. A position at or past the total returns -1 and leaves pRel unchanged.
     */
    protected int ListRecordByPos(int pos, IntRef pRel) {
        int i = 0;
        while (i < m_pHeader.ListRecords().length) {
            if (pos >= m_pHeader.ListRecords()[i].nPhraseCount) {
                pos -= m_pHeader.ListRecords()[i].nPhraseCount;
                ++i;
            } else {
                if (pRel != null)
                    pRel.value = pos;

                return m_pHeader.ListRecords()[i].nRecord;
            }
        }

        return -1;
    }

    /**
     * Reads this layout from the record: the top three bits of byte 0 give vacantBits (0 to 7),
     * bytes 1 and 2 give the length of the first compressed run, which starts at byte 3, and the
     * rest of the stream starts at offset. With Decompressor, pCompressedData is changed in place,
     * so the buffer serves one decoding only.
     */
    protected byte[] decompressArticle(AbstractDecompressor pDecompressor,
                                       byte[] pCompressedData, int offset)
            throws DictionaryCorruptedException {
        DebugUtils.Assert(offset >= 4 && offset < pCompressedData.length);
        byte vacantBits = 0;
        int length = 0;
        try {
            ByteArrayInputStream is = new ByteArrayInputStream(pCompressedData);
            vacantBits = (byte) (is.read() >> 5);
            DebugUtils.Assert(vacantBits != -1);
            length = NumbReader.read2Unsigned(is, (byte) 1);
        } catch (NumbReader.NumbReaderStreamEndException ex) {
            DebugUtils.Assert(false);
        } catch (IOException ex) {
            DebugUtils.Assert(false);
        }

        // length must fit in the record after the three header bytes, so a 100-byte record allows
        // at most 97.
        if (offset < 0 || offset >= pCompressedData.length || length <= 0
                || length > pCompressedData.length - 3)
            throw new DictionaryCorruptedException();

        pDecompressor.start(pCompressedData, 3, length, vacantBits,
                pCompressedData, offset);

        Vector vBlocks = new Vector();
        int blockLen = 0, blockCount = 0;
        // Output is pulled in 256-byte blocks until one comes back short. A full block always
        // triggers one more call, so a stream ending exactly on a block boundary adds a final
        // empty block.
        do {
            byte[] block = new byte[0x100];

            blockLen = pDecompressor.get(block);
            vBlocks.addElement(block);
            ++blockCount;
        } while (blockLen >= 0x100);
        if (blockLen < 0)
            blockLen = 0;

        byte[] article = null;
        // All blocks except the last are full: three blocks with 40 bytes in the last give 2 * 256
        // + 40 = 552 bytes. An empty result is returned as null.
        int articleSize = blockCount * 0x100 - 0x100 + blockLen;
        if (articleSize == 0)
            article = null;
        else {
            article = new byte[articleSize];
            int offset2 = 0;

            for (int i = 0; i < vBlocks.size() - 1; ++i) {
                byte[] block = (byte[]) vBlocks.elementAt(i);
                System.arraycopy(block, 0, article, offset2, 0x100);
                offset2 += 0x100;
            }

            // The last block is only partially filled
            byte[] block = (byte[]) vBlocks.elementAt(vBlocks.size() - 1);
            System.arraycopy(block, 0, article, offset2, blockLen);
        }

        return article;
    }

    /**
     * Returned by LoadImage to read a phrase's image data from the database.
     */
    public interface IRawDataReader {
        public int Read(byte[] buf, int off) throws IOException,
                DictionaryChangedException, DictionaryInProgressException,
                DictionaryCorruptedException;

        public void Release() throws IOException;
    }

    /**
     * The stylesheet is loaded first because the document factory is built from it. The whole
     * article record is then read, and the article starting at articleOffset inside it is unpacked
     * and parsed.
     */
    public MSVDocumentNode LoadArticle(int articleRec, int articleOffset,
                                       IMSVCharsetConverter pCharsetConv, IMSVFactory pFactoryFactory)
            throws DictionaryCorruptedException,
            DictionaryInProgressException, DictionaryChangedException,
            IOException {

        if (m_pStylesheet == null) {
            CacheIfMissing(m_pHeader.StylesheetRecord());
            LoadStylesheet();
        }

        CacheIfMissing(articleRec);
        byte[] pCompressedData = new byte[m_pDB.RecordLength(articleRec)];
        m_pDB.Read(articleRec, 0, pCompressedData);
        AbstractDecompressor pDecompressor = _decompressorProvider.getDecompressor();
        byte[] pArticle = decompressArticle(pDecompressor, pCompressedData,
                articleOffset);

        // Create document from byte array
        MsvDocumentFactory pFactory = pFactoryFactory
                .CrateDocumentFactory(m_pStylesheet, pCharsetConv);
        BERParser asn = new BERParser();
        asn.SetDataHandler(pFactory);
        // A true result from Parse counts as corruption here, whereas LoadStylesheet keeps feeding
        // chunks for as long as Parse returns true.
        if (asn.Parse(pArticle))
            throw new DictionaryCorruptedException();

        return pFactory.Document();
    }

    public MSVDocumentNode LoadCopyright(IMSVCharsetConverter pCharsetConv)
            throws DictionaryCorruptedException {
        if (m_pHeader.Copyright().length == 0)
            return null;
        MSVStyleSheet pStylesheet = new MSVStyleSheet();
        {
            MSVStyle pStyle;

            // Create
            pStyle = new MSVStyle();
            // Store style
            pStyle.textColor = 0xff;
            pStyle.textDecoration = 1;
            pStyle.mask = 8704;
            // Insert into stylesheet
            pStylesheet.InsertStyle("a", pStyle);
        }
        // Create document from byte array
        MsvDocumentFactory pFactory = new MsvDocumentFactory(pStylesheet,
                pCharsetConv);
        BERParser asn = new BERParser();
        asn.SetDataHandler(pFactory);
        if (asn.Parse(m_pHeader.Copyright()))
            throw new DictionaryCorruptedException();

        return pFactory.Document();
    }

    /**
     * Attaches the shared list to the image list record. There, the two outputs of GetPhraseInfo
     * are passed to RawDataReaderImpl as the offset and length of the image data.
     */
    public IRawDataReader LoadImage(int phraseIndex) throws IOException,
            DictionaryCorruptedException, DictionaryInProgressException,
            DictionaryChangedException {
        DebugUtils.Assert(m_pHeader != null);

        if (m_pList == null) {
            m_pList = new DictV2List();
            m_pList.AttachDB(m_pDB);
        }

        m_pList.AttachList(m_pStrComparator, m_pHeader.ImageListRecord());
        IntRef pImageOffset = new IntRef();
        IntRef pImageLen = new IntRef();
        m_pList.GetPhraseInfo(phraseIndex, pImageOffset, pImageLen, null, null);

        return new RawDataReaderImpl(m_pDB, (int) pImageOffset.value,
                (int) pImageLen.value);
    }

    /**
     * Always installs a new stylesheet. When the header names record 0, the stylesheet stays empty
     * and the three variant styles are not added either. Otherwise the record must already be
     * cached, which LoadArticle and LoadVariants ensure through CacheIfMissing.
     */
    protected void LoadStylesheet() throws DictionaryCorruptedException,
            IOException {
        m_pStylesheet = new MSVStyleSheet();
        if (m_pHeader.StylesheetRecord() == 0)
            return;
        if (!m_pDB.IsCached(m_pHeader.StylesheetRecord()))
            DebugUtils.Assert(false);

        int offset = 0;
        byte[] buf = new byte[1000];
        BERParser asn = new BERParser();
        MSVStylesheetLoader pLoader = new MSVStylesheetLoader(m_pStylesheet);
        asn.SetDataHandler(pLoader);
        int read = 0;
        // Chunks of up to 1000 bytes are read and parsed until Parse returns false, and offset
        // advances by the bytes read. A record that ends first is corrupted.
        do {
            read = m_pDB.Read(m_pHeader.StylesheetRecord(), offset, buf);
            if (read == 0)
                throw new DictionaryCorruptedException();
            // Parse receives a copy trimmed to the bytes actually read, so a short final chunk
            // carries no stale bytes left from the previous read.
            if (!asn.Parse(Arrays.copyOf(buf, read)))
                break;
            offset += read;
        } while (true);

        // Style of the variant links
        {
            // The styles for variant links, items and body, used by AddVariant and LoadVariants,
            // are added after the parsed styles.
            MSVStyle st = new MSVStyle();
            st.fontSize = 2;
            st.fontStyle = 2;
            st.textDecoration = 1;
            st.textColor = 0x365F91L;
            st.mask = 8784;
            m_pStylesheet.InsertStyle(STYLE_A_VARIANT, st);
        }

        // Style of the variant list items
        {
            MSVStyle st = new MSVStyle();
            st.topPadding = 2;
            st.bottomPadding = 2;
            st.mask = 16384;
            m_pStylesheet.InsertStyle(STYLE_LI_VARIANT, st);
        }

        // Style of the variants body
        {
            MSVStyle st = new MSVStyle();
            st.topPadding = 2;
            st.bottomPadding = 2;
            st.leftPadding = 2;
            st.rightPadding = 2;
            st.mask = 16384;
            m_pStylesheet.InsertStyle(STYLE_BODY_VARIANT, st);
        }
    }

    /**
     * Works like LoadCopyright, but the title is parsed with an empty stylesheet.
     */
    public MSVDocumentNode LoadTitle(IMSVCharsetConverter pCharsetConv)
            throws DictionaryCorruptedException {
        if (m_pHeader.Title().length == 0)
            return null;

        MSVStyleSheet pStylesheet = new MSVStyleSheet();

        // Create document from byte array
        MsvDocumentFactory pFactory = new MsvDocumentFactory(pStylesheet,
                pCharsetConv);
        BERParser asn = new BERParser();
        asn.SetDataHandler(pFactory);
        if (asn.Parse(m_pHeader.Title()))
            throw new DictionaryCorruptedException();

        return pFactory.Document();
    }

    /**
     * Collects matches for key from both lists: a prefix search (whole false) on the main list and
     * an exact search on the variant list. Returns null when both come back empty.
     */
    public MSVDocumentNode LoadVariants(byte[] key, boolean whole,
                                        IMSVCharsetConverter pCharsetConv, IMSVFactory pFactoryFactory)
            throws DictionaryException, IOException {
        DebugUtils.Assert(m_pHeader != null);

        // The stylesheet record is cached before the null check, so LoadStylesheet, which needs a
        // cached record, can run.
        CacheIfMissing(m_pHeader.StylesheetRecord());
        if (m_pStylesheet == null)
            LoadStylesheet();

        IntRef pIndex = new IntRef(), pCount = new IntRef();
        FindPhrase(key, false, pIndex, pCount);
        IntRef pVarIndex = new IntRef(), pVarCount = new IntRef();
        FindPhraseVariants(key, pVarIndex, pVarCount);
        if (pCount.value == 0 && pVarCount.value == 0)
            return null;

        IntRef pArticleRec = new IntRef(), pArticleOffset = new IntRef();
        // With whole set and exactly one match in total, that article is returned directly instead
        // of a list of links. Counts 1 and 0 load the main phrase; counts 0 and 1 load the phrase
        // the variant points to.
        if (whole) {
            if (1 == pCount.value && pVarCount.value == 0) {
                GetPhraseData((int) pIndex.value, pArticleRec, pArticleOffset);
                // Return the only coincident phrase
                return LoadArticle((int) pArticleRec.value,
                        (int) pArticleOffset.value, pCharsetConv, pFactoryFactory);
            }
            if (1 == pVarCount.value && 0 == pCount.value) {
                pIndex.value = PhraseIndex((int) pVarIndex.value);
                GetPhraseData((int) pIndex.value, pArticleRec, pArticleOffset);
                // Return the only coincident phrase
                return LoadArticle((int) pArticleRec.value,
                        (int) pArticleOffset.value, pCharsetConv, pFactoryFactory);
            }
        }

        // Otherwise each match becomes a link item under a type 0 root, main-list matches first,
        // then variants mapped to main-list indexes.
        MSVDocumentNode pBody = MSVDocumentNode.Create(0);
        pBody.SetStyle(m_pStylesheet.Style(STYLE_BODY_VARIANT));
        long end = pIndex.value + pCount.value;
        for (; pIndex.value < end; ++pIndex.value)
            AddVariant((int) pIndex.value, pCharsetConv, pBody);

        end = pVarIndex.value + pVarCount.value;
        for (; pVarIndex.value < end; ++pVarIndex.value) {
            pIndex.value = PhraseIndex((int) pVarIndex.value);
            AddVariant((int) pIndex.value, pCharsetConv, pBody);
        }

        return pBody;
    }

    public String Name() {
        return m_pHeader.ShortName();
    }

    /**
     * Must run before any method that reads the header: it caches record 0, reads it in full and
     * parses it as the header.
     */
    public void Open(IDictionaryDb pDB) throws DictionaryInProgressException,
            DictionaryCorruptedException, DictionaryChangedException,
            IOException {
        m_pDB = pDB;
        int lenRec;
        // Load header record:
        CacheIfMissing(0);
        lenRec = m_pDB.RecordLength(0);
        byte[] buf = new byte[lenRec];
        m_pDB.Read(0, 0, buf);
        m_pHeader = new DictV2Header(buf);
    }

    /**
     * Sums the phrase counts over all main list records.
     */
    public int PhraseCount() {
        DebugUtils.Assert(m_pHeader != null);

        return DictV2List.ListSize(m_pHeader.ListRecords());
    }

    /**
     * Looks up the variant entry and combines the two outputs of GetPhraseInfo into one int, with
     * the first shifted into the high 16 bits: values 2 and 5 give 131077. LoadVariants uses the
     * result as a main-list phrase index.
     */
    public int PhraseIndex(int variantIndex)
            throws DictionaryInProgressException, DictionaryChangedException,
            DictionaryCorruptedException, IOException {
        DebugUtils.Assert(m_pHeader != null);
        DebugUtils.Assert(variantIndex < DictV2List
                .ListSize(m_pHeader.VariantListRecords()));

        if (m_pList == null) {
            m_pList = new DictV2List();
            m_pList.AttachDB(m_pDB);
        }

        m_pList.AttachList(m_pVarStrComparator, m_pHeader.VariantListRecords());
        IntRef phraseRec = new IntRef();
        IntRef articleOffset = new IntRef();
        m_pList.GetPhraseInfo(variantIndex, phraseRec, articleOffset, null,
                null);
        return ((int) phraseRec.value << 16) + (int) articleOffset.value;
    }

    public short ProductId() {
        return m_pHeader.ProductId();
    }

    public String Publisher() {
        return m_pHeader.Publisher();
    }

    public short SiteId() {
        return m_pHeader.SiteId();
    }

    public boolean SpecialTopicsTOC(IntRef pTOCListRecord,
                                    IntRef pTOCTopicsListRecord) {
        return m_pHeader.SpecialTopicsTOC(pTOCListRecord, pTOCTopicsListRecord);
    }

    public int Version(IntRef pVersionMinor) {
        return m_pHeader.Version(pVersionMinor);
    }

    // private members

    private DictV2Header m_pHeader = null;
    // external
    private IDictionaryDb m_pDB = null;
    /**
     * Comparators for the main and variant lists, each built lazily from its strcmp record and
     * kept until Close.
     */
    private StrComparatorV2 m_pStrComparator = null;
    private StrComparatorV2 m_pVarStrComparator = null;
    private MSVStyleSheet m_pStylesheet = null;
    /**
     * Shared by all lookups; every user re-attaches it before querying, so its current attachment
     * means nothing between calls.
     */
    private DictV2List m_pList = null;

    /**
     * Style names that LoadStylesheet registers and that AddVariant and LoadVariants look up.
     */
    static final String STYLE_A_VARIANT = "a.x-variants";
    static final String STYLE_BODY_VARIANT = "body.x-variants";
    static final String STYLE_LI_VARIANT = "li.x-variants";

}
