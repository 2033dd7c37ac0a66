/*
 * Parses an RTF container with a shared Tika extractor and hands each selected embedded OLE item
 * to an OleObject. Items go, in the order found, to the objects of an expected iterator; after
 * that, new objects are named after the container. call resets the result list, runs the
 * extraction, warns if expected objects remain, then drops the iterator, so later calls build new
 * objects without warnings.
 */
package com.oblavel.doorsbridge.ole;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.apache.tika.config.TikaConfig;
import org.apache.tika.detect.DefaultDetector;
import org.apache.tika.extractor.DocumentSelector;
import org.apache.tika.extractor.EmbeddedResourceHandler;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.RTFMetadata;
import org.apache.tika.mime.MediaType;
import org.apache.tika.parser.ParseContext;

public class OleObjectExtractor implements EmbeddedResourceHandler, Callable<List<OleObject>> {
	
	public static final Logger logger = Logger.getLogger(OleObjectExtractor.class);
	
	public static final TikaConfig config = TikaConfig.getDefaultConfig();
	
	public static final MediaType RTF = MediaType.application("rtf");
	
	/**
	 * Built once and shared by every extraction, including OleUnwrapper's.
	 */
	public static final ParserContainerExtractor extractor = new ParserContainerExtractor(config.getParser(RTF), new DefaultDetector(config.getMimeRepository()));
	
	public static final DocumentSelector selector = new DocumentSelector() {
		@Override
		public boolean select(Metadata metadata) {
			// Embedded items without OLE class metadata are skipped, so the handler never sees
			// them.
			if (metadata.get(RTFMetadata.EMB_CLASS) != null) { //only deal with OLE objects
				return true;
			} else {
				return false;
			}
		}
	};
	
	private File container;
	/**
	 * Consumed in encounter order: the i-th selected item goes to the i-th expected object.
	 */
	private Iterator<OleObject> expected;
	private List<OleObject> found;
	
	public OleObjectExtractor(File container, Iterator<OleObject> expected) {
		this.container = container;
		this.expected = expected;
		this.found = new ArrayList<>();
	}
	
	@Override
	public void handle(String name, MediaType type, InputStream stream) {
		OleObject object;
		if (this.expected != null && this.expected.hasNext()) {
			object = this.expected.next();
		} else {
			// With container "doc.rtf" and item "file_3.bin", "file_" becomes "doc-", any path is
			// stripped and the extension dropped, giving "doc-3" beside the container.
			object = new OleObject(new File(this.container.getParentFile(),
					OleObject.getBasename(FilenameUtils.getName(name.replace("file_", OleObject.getBasename(this.container.getName()) + "-")))));
			if (this.expected != null) {
				logger.warn("Found unexpected embedded object: " + object.getFile().getAbsolutePath() + " (" + type + ")");
			}
		}
		object.handle(name, type, stream);
		// Each handled item adds one entry, so one object can appear twice if it receives more
		// than one item.
		this.found.add(object);
	}
	
	public List<OleObject> getObjects() {
		return this.found;
	}
	
	@Override
	public List<OleObject> call() throws Exception {
		// Clearing first lets repeated calls return only the items from this extraction.
		this.found.clear();
		TikaInputStream stream = TikaInputStream.get(this.container);
		try {
			ParseContext context = new ParseContext();
			context.set(DocumentSelector.class, selector);
			extractor.extract(stream, null, this, context);
		} finally {
			IOUtils.closeQuietly(stream);
			if (this.expected != null && this.expected.hasNext()) {
				// Only the first leftover expected object is named in the warning.
				logger.warn("Did not find the expected objects: " + this.expected.next().getFile().getAbsolutePath() + " ...");
			}
			this.expected = null;
		}
		return this.found;
	}
	
	public static List<OleObject> extract(File container, Iterator<OleObject> expected) throws Exception {
		return new OleObjectExtractor(container, expected).call();
	}
}
