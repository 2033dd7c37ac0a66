package com.oblavel.doorsbridge.ole;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.tika.config.TikaConfig;
import org.apache.tika.detect.DefaultDetector;
import org.apache.tika.extractor.DocumentSelector;
import org.apache.tika.extractor.EmbeddedResourceHandler;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.RTFMetadata;
import org.apache.tika.mime.MediaType;
import org.apache.tika.parser.ParseContext;

/**
 * Unwraps embedded OLE/RTF documents using Tika
 */
public class OleObjectExtractor implements EmbeddedResourceHandler, Callable<List<OleObject>> {
	
	public static final Logger logger = LogManager.getLogger(OleObjectExtractor.class);
	
	public static final TikaConfig config = TikaConfig.getDefaultConfig();
	
	/** application/rtf */
	public static final MediaType RTF = MediaType.application("rtf");

	/**
	 * One extractor built for the RTF parser is shared by every instance and by OleObject and
	 * OleUnwrapper.
	 */
	public static final ParserContainerExtractor extractor = new ParserContainerExtractor(config.getParser(RTF),new DefaultDetector(config.getMimeRepository()));
	
	public static final DocumentSelector selector = new DocumentSelector() {
		
		@Override
		public boolean select(Metadata metadata) {
			// Only embedded parts that carry an OLE class name are extracted; all others are
			// skipped.
			if (metadata.get(RTFMetadata.EMB_CLASS) != null) {
				return true;
			}
			return false;
		}
	};
	
	private File container;
	private Iterator<OleObject> expected;
	private List<OleObject> found;
	
	/**
	 * One OLE object file contains one document.<br>
	 * An OLE container may contain/wrap multiple embedded OLE Objects
	 * 
	 * @param container OLE container file with embedded documents
	 * @param expected OLE objects (one record per embedded document), not each document in the container! (should define basic meta-data about each document, extracted is still OleObjects)
	 */
	public OleObjectExtractor(File container, Iterator<OleObject> expected) {
		this.container = container;
		this.expected = expected;
		this.found = new ArrayList<>();
	}
	
	@Override
	public void handle(String filename, MediaType mediaType, InputStream stream) {
		OleObject object = null;
		// Parts are paired with expected objects purely by order of appearance, so one extra or
		// missing part shifts every later pairing.
		if (expected != null && expected.hasNext()) {
			object = expected.next();
		} else { //basic fallback, no name/preview size found/matched, everything on top level
			// The fallback name replaces "file_" with the container basename plus "-": container
			// "doc.rtf" and part "file_3.xls" give file "doc-3" in the container's folder.
			OleObject knownObject = new OleObject(new File(container.getParentFile(), OleObject.getBasename(FilenameUtils.getName(filename).replace("file_", OleObject.getBasename(container.getName()) + "-"))));
			object = knownObject;
			// The warning is logged only when an expected list was supplied.
			if (expected != null) {
				logger.warn("Found unexpected embedded object: " + knownObject.getFile().getAbsolutePath() + " (" + mediaType + ")" );
			}
		}
		object.handle(filename, mediaType, stream);
		found.add(object);
	}
	
	/**
	 * @return embedded resources from OLE container
	 */
	public List<OleObject> getObjects() {
		return found;
	}
	
	@Override
	public List<OleObject> call() throws Exception {
		// A repeat call starts empty, but expected is already null by then, so every part takes
		// the fallback naming.
		found.clear(); //reset
		TikaInputStream inputStream = TikaInputStream.get(container);
		try {
			ParseContext context = new ParseContext();
			context.set(DocumentSelector.class, selector);
			extractor.extract(inputStream, null, this, context);
		} finally {
			IOUtils.closeQuietly(inputStream);
			// Only the first unmatched expected object is reported.
			if (expected != null && expected.hasNext()) {
				logger.warn("Did not find the expected objects: " + expected.next().getFile().getAbsolutePath() + " ...");
			}
			// Dropped even after a failure, so leftover expectations are never paired later.
			expected = null;
		}
		return found;
	}
	
	/**
	 * Extracts embedded documents from the specified file
	 * 
	 * @param container OLE container file with embedded documents
	 * @param expected OLE objects (one record per embedded document), not each document in the container! (should define basic meta-data about each document, extracted is still OleObjects)
	 * @return embedded resources from OLE container
	 */
	public static List<OleObject> extract(File container, Iterator<OleObject> expected) throws Exception {
		return new OleObjectExtractor(container, expected).call();
	}
	
}
