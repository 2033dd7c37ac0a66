package com.oblavel.doorsbridge.rtf;

import com.fasterxml.jackson.databind.JsonNode;
import com.oblavel.codebeamer.utils.RegexpUtils;
import com.oblavel.codebeamer.utils.images.ImageFormats;
import com.oblavel.doorsbridge.ole.MediaFile;
import com.oblavel.doorsbridge.ole.OleObject;
import com.oblavel.doorsbridge.ole.WindowsMetafileConverter;

import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.text.StyledDocument;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Convert RTF to WIKI markup
 */
public class RTF2WikiConverter extends RTFConverter {

    public static final Logger logger = LogManager.getLogger(RTF2WikiConverter.class);

    /** RegExp to match all non-hyperlinked URLs */
    public static final Pattern NON_HYPERLINK_URLS = Pattern.compile("(?<![\\[|])(?:\\b|$|^)(?i:https?|ftps?|rtsp):\\/\\/[\\w/\\-@#?=%.:]+\\.[\\w/\\-+@#&?=%.:]+(?:\\b|$|^)(?![\\]|])");

    /** Replace the matched URL by an auto-hyperlink of itself */
    public static final RegexpUtils.IReplacementLogic LINK_TO_URL = new RegexpUtils.IReplacementLogic() {
		@Override
		public String getReplacement(Matcher matcher) {
			return new StringBuilder("[").append(matcher.group()).append("]").toString();
		}
	};

    private boolean preview;
    private boolean attachments;
    private boolean unique;

    /**
     * Constructor
     *
     * @param rtf path to RTF file to convert
     * @param preview whether to create previews
     * @param attachments whether to extract attachments
     * @param unique whether to make attachment names unique
     * @param removeRTF whether to remove RTF file upon exit
     */
    public RTF2WikiConverter(File rtf, boolean preview, boolean attachments, boolean unique, boolean removeRTF) {
        super(rtf, removeRTF);
        this.preview = preview;
        this.attachments = attachments;
        this.unique = unique;
    }

    @Override
    public WikiFragment call() throws Exception {
        return convert(rtf, preview, attachments, unique, removeRTF);
    }

    /**
     * The main conversion method
     *
     * @param rtf path to RTF file to convert
     * @param preview whether to create previews
     * @param attachments whether to extract attachments
     * @param unique whether to make attachment names unique
     * @param removeRTF whether to remove RTF file upon exit
     * @throws an exception on fatal errors
     */
	public static WikiFragment convert(File rtf, boolean preview, boolean attachments, boolean unique, boolean removeRTF) throws Exception {
        StyledDocument doc = parse(rtf, false);

        if (doc == null) {
        	return null;
        }

        List<Pair<OleObject,RTFImageInfo>> objects = Collections.emptyList();
        {
        	List<RTFImageInfo> images = (List<RTFImageInfo>)doc.getProperty(Constants.ImagesInfo);

        	if (images != null && images.size() > 0) {
        		// do RTF conversion
        		Map<String,byte[]> imageData = (Map<String,byte[]>)doc.getProperty(Constants.ImagesBytes);
        		String rtfName = OleObject.getBasename(rtf.getName());
        		File folder = rtf.getAbsoluteFile().getParentFile();
        		int no = 1;
        		boolean createPreviews = false;

        		objects = new ArrayList<Pair<OleObject,RTFImageInfo>>(images.size());

        		for (RTFImageInfo image : images) {
        			if (image != null && !image.isExternalImage()) {
        				if (image.getImageFormat() == ImageFormats.ImageFormat.NOT_IDENTIFIED || !(preview || attachments)) {
        					// image is not suitable for preview or neither previews nor attachments are requested
        					image.setOriginalLink(null);
        				} else {
        					// image is suitable for previewing and attachment
        					OleObject object = new OleObject(image, new File(folder, new StringBuilder(rtfName).append("-").append(no++).toString()));
        					File previewFile = new File(folder, new StringBuilder(object.getBasename()).append(".png").toString());

        					if (WindowsMetafileConverter.isNonEmptyPreview(previewFile)) {
        						// preview has been previously extracted from OLE and saved
        						object.setPreview(new MediaFile(previewFile, MediaFile.PNG));
        					} else
        					if (image.getPreview() != null) {
        						// there is image preview to process
        						createPreviews = true;
        					}

        					if (image.getImageFormat() == ImageFormats.ImageFormat.OLE) {
        						object.extractContent(image.getName());
        					} else
        					if (image.getName() != null && imageData != null) {
        						object.setImageBytes(imageData.get(image.getName()));
        					}

        					objects.add(Pair.of(object, image));
        				}

        				image.setStatus(RTFImageInfo.STATUS_NO_CHANGE);
        			}
        		}

        		for (Pair<OleObject,RTFImageInfo> embedded : objects) {
        			OleObject object = embedded.getLeft();
        			RTFImageInfo image = embedded.getRight();
        			RTFImageInfo previewImage = image.getPreview();

        			// an image content shows itself: a preview written under its name would replace it
        			if (previewImage != null && createPreviews && !(object.getContent() != null && object.getContent().isImage())) {
        				OleObject previewObj = new OleObject(previewImage, object.getFile());

        				if (previewImage.getName() != null && imageData != null) {
        					previewObj.setImageBytes(imageData.get(previewImage.getName()));
        				}

        				if (previewObj.getOrCreatePreview() != null) {
        					object.setPreview(previewObj.getPreview());
        					FileUtils.deleteQuietly(previewObj.getContent().getFile());
        				} else {
        					object.setPreview(previewObj.getContent());
        				}
        			}

        			image.setOriginalLink(object.getLink(preview, attachments, unique));
        		}
        	}
        }

        StringWriter markup = new StringWriter();
        Map<String, String> attached = null;
        WikiGenerator generator = new WikiGenerator(markup);

        generator.writeDocument(doc);

        // Extract the attachment objects, if any
        if (attachments && objects.size() > 0) {
        	attached = new LinkedHashMap<String, String>(2 * objects.size());

        	for (Pair<OleObject,RTFImageInfo> embedded : objects) {
        		OleObject object = embedded.getLeft();
        		MediaFile content = object.getContent();

        		if (content != null && content.length() > 0) {
                	// add object to attachments
        			attached.put(object.getAttachment(content, unique), object.getURI(content));
        		}

        		MediaFile placeholder = object.getPreview();

        		if (placeholder != null && placeholder.isImage() && (content == null || content.length() == 0 || !content.isImage())) {
                	// add preview to attachments
        			attached.put(object.getAttachment(placeholder, unique), object.getURI(placeholder));
        		} else
        		if (placeholder != null) {
        			FileUtils.deleteQuietly(placeholder.getFile());
        		}
        	}
        }

        if (removeRTF) {
        	FileUtils.deleteQuietly(rtf);
        }

        return new WikiFragment(autolinkUrls(markup.toString()), attached);
	}

	/**
	 * Process the value of an image attribute
	 *
	 * @param node an original image JSON node
	 * @param preview whether to make a preview/snapshot
	 * @param unique whether the input file is unique
	 * @return a new OLE file serving as preview and original link
	 */
	public static OleObject getPictureOLE(JsonNode node, boolean preview, boolean unique) {
		OleObject object = null;

		if (node != null && node.isObject()) {
			JsonNode fileNode = node.get("file");

			if (fileNode != null && fileNode.isTextual()) {
				File file = new File(fileNode.asText());

				if (file.isFile() && file.canRead()) {
					String name = file.getName();
					StringBuilder link = new StringBuilder(80).append("[{Image ");
					// the file has been already converted to PNG
					object = new OleObject(file).setContent(new MediaFile(file, MediaFile.PNG));

					// reconstruct the image link
					if (!unique && node.has("name")) {
						// use the original image name unless unique names are required
						name = node.get("name").asText();
					}

					if (preview) {
						link.append("src='").append(object.getURI(object.getContent())).append("'");
					} else {
						link.append("wiki='[!").append(name).append("!]'");
					}

					JsonNode width = node.get("width");

					if (width != null && width.isInt()) {
						link.append(" width=").append(width.asInt());
					}

					JsonNode height = node.get("height");

					if (height != null && height.isInt()) {
						link.append(" height=").append(height.asInt());
					}

					link.append(" }]");

					RTFImageInfo picture = object.getImageInfo();

					picture.setName(name);
					picture.setImageFormat(ImageFormats.ImageFormat.PNG);
					picture.setStatus(RTFImageInfo.STATUS_NO_CHANGE);
					picture.setOriginalLink(link.toString());
				}
			}
		}

		return object;
	}

	/**
	 * Make plain text URL links clickable
	 *
	 * @param markup a Wiki markup text fragment to process
	 * @return the fixed-up markup with replaced URLs
	 */
		public static String autolinkUrls(String markup) {
		return RegexpUtils.replaceAllRegexpMatches(markup, NON_HYPERLINK_URLS, LINK_TO_URL);
	}

    /**
     * Support method for testing
     *
     * @param args one or more input RTF files
     */
	public static void main(String[] args) throws Exception {
		for (String arg : args) {
			System.out.println(arg);

			WikiFragment result = convert(new File(arg), false, true, true, false);

			if (result != null) {
				System.out.println(result.getMarkup());

				if (result.getAttachments() != null) {
					for (Map.Entry<String, String> attachment : result.getAttachments().entrySet()) {
						System.out.println(new StringBuilder(attachment.getKey()).append(": ").append(attachment.getValue()).toString());
					}
				}
			} else {
				System.out.println("null");
			}
		}
	}
}
