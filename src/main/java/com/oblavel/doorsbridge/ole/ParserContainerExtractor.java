package com.oblavel.doorsbridge.ole;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

import org.apache.tika.detect.Detector;
import org.apache.tika.exception.TikaException;
import org.apache.tika.extractor.ContainerExtractor;
import org.apache.tika.extractor.DocumentSelector;
import org.apache.tika.extractor.EmbeddedResourceHandler;
import org.apache.tika.io.TemporaryResources;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.apache.tika.parser.AbstractParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Extracts the embedded parts of a container with a Tika parser, in a given parse context,
 * so that the context's {@link DocumentSelector} decides which parts are handed on.
 */
public class ParserContainerExtractor extends org.apache.tika.extractor.ParserContainerExtractor {

	private static final long serialVersionUID = 1L;

	private final Parser parser;
	private final Detector detector;

	public ParserContainerExtractor(Parser parser, Detector detector) {
		super(parser, detector);
		this.parser = parser;
		this.detector = detector;
	}

	/**
	 * Parses the stream and hands each selected embedded part to the handler with its name and media type.
	 *
	 * @param stream the container
	 * @param recurseExtractor an optional extractor for the parts that are containers themselves
	 * @param handler receives the embedded parts
	 * @param context the parse context, holding an optional {@link DocumentSelector}
	 */
	public void extract(TikaInputStream stream, final ContainerExtractor recurseExtractor, final EmbeddedResourceHandler handler, ParseContext context) throws IOException, TikaException {
		context.set(Parser.class, new AbstractParser() {
			private static final long serialVersionUID = 1L;

			@Override
			public Set<MediaType> getSupportedTypes(ParseContext context) {
				return parser.getSupportedTypes(context);
			}

			@Override
			public void parse(InputStream part, ContentHandler ignored, Metadata metadata, ParseContext context) throws IOException, SAXException, TikaException {
				TemporaryResources tmp = new TemporaryResources();
				try {
					TikaInputStream tis = TikaInputStream.get(part, tmp);
					String name = metadata.get(Metadata.RESOURCE_NAME_KEY);
					MediaType type = detector.detect(tis, metadata);
					if (recurseExtractor == null) {
						handler.handle(name, type, tis);
					} else {
						// the part is read twice: once by the handler, then by the recursion
						try (InputStream input = TikaInputStream.get(tis.getFile())) {
							handler.handle(name, type, input);
						}
						recurseExtractor.extract(tis, recurseExtractor, handler);
					}
				} finally {
					tmp.dispose();
				}
			}
		});
		try {
			parser.parse(stream, new DefaultHandler(), new Metadata(), context);
		} catch (SAXException ex) {
			throw new TikaException("Unexpected SAX exception", ex);
		}
	}
}
