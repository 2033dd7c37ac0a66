package com.oblavel.doorsbridge.rtf;

import com.fasterxml.jackson.databind.JsonNode;
import com.oblavel.codebeamer.utils.images.ImageFormats;
import com.oblavel.doorsbridge.ole.MediaFile;
import com.oblavel.doorsbridge.ole.OleObject;
import com.oblavel.doorsbridge.ole.OleObjectExtractor;

import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.text.StyledDocument;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class RTF2WikiConverter extends RTFConverter {
	public static final Logger logger = Logger.getLogger(RTF2WikiConverter.class);

	private boolean preview;
	private boolean attachments;
	private boolean unique;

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
	 * Returns the wikified version of the RTF.
	 *
	 * @param rtf target to convert
	 * @param preview inline images by URI instead of attachment references
	 * @param attachments as attachments or linked images
	 * @param unique upload each RTF objects even if their content seems identical
	 * @param removeRTF remove the RTF file from the filesystem after the conversion
	 */
	public static WikiFragment convert(File rtf, boolean preview, boolean attachments, boolean unique, boolean removeRTF) throws Exception {
		StyledDocument doc = parse(rtf, false);
		if (doc == null) {
			return null;
		}

		List<RTFImageInfo> images = (List<RTFImageInfo>)doc.getProperty("ImagesInfo");
		if (images != null && images.size() > 0) {
			Map<String, byte[]> imageData = (Map<String, byte[]>)doc.getProperty("ImagesBytes");
			String rtfName = OleObject.getBasename(rtf.getName());
			File folder = rtf.getAbsoluteFile().getParentFile();
			List<OleObject> objects = new ArrayList<OleObject>();
			int objectNo=1;
			for (RTFImageInfo image: images) {
				// do nothing with hyperlinks and already processed images
				if (image == null || image.isExternalImage()) {
					continue;
				}

				// check for unidentified image format - delete the picture
				else if (image.getImageFormat() == ImageFormats.ImageFormat.NOT_IDENTIFIED) {
					image.setOriginalLink(null);
				}

				// handle identified images and OLE objects
				else {
					OleObject object = new OleObject(new File(folder, rtfName + "-" + objectNo++));

					// There is a PNG preview of the object for '!Object', '!EMF' and '!WMF' images
					if (StringUtils.startsWithAny(image.getName(), "!Object", "!EMF", "!WMF")) {
						// attach the preview
						File previewFile = new File(folder, object.getBasename() + ".png");
						if (previewFile.canRead()) {
							object.setPreview(new MediaFile(previewFile, MediaFile.PNG));
						}

						// inline images with src=URI
						if (preview) {
							if (object.getPreview() != null) {
								image.setOriginalLink("{Image src='" + object.getURI(object.getPreview()) + "'}");
							} else {
								// no preview
								image.setOriginalLink(null);
							}
						}
						// inline images with ! wiki !
						else if (attachments) {
							if (StringUtils.startsWith(image.getName(), "!Object")) {
								objects.add(object);
							} else if (object.getPreview() != null) {
								image.setOriginalLink("!" + object.getAttachment(object.getPreview(), unique) + "!");
							} else {
								// no preview
								image.setOriginalLink(null);
							}
						}
						// delete unnecessary images
						else {
							image.setOriginalLink(null);
						}
					}

					// other images are stored as PICT
					else {
						byte[] imageData2 = imageData != null ? imageData.get(image.getName()) : null;
						if (imageData2 == null || (!preview && !attachments)) {
							image.setOriginalLink(null);
						}
						else {
							File imageFile = new File(folder, image.getFileName(object.getBasename()));
							FileUtils.writeByteArrayToFile(imageFile, imageData2);
							object.setContent(new MediaFile(imageFile, MediaFile.PNG)); // use PNG as a fallback .. a crude approximation

							if (preview) {
								// inline images with src=URI
								image.setOriginalLink("{Image src='" + object.getURI(object.getContent()) + "'}");
							} else {
								// inline images with ! wiki !
								image.setOriginalLink("!" + object.getAttachment(object.getContent(), unique) + "!");
							}
						}
					}
					image.setObject(object);
				}
				image.setStatus(RTFImageInfo.STATUS_NO_CHANGE);
			}

			// extract the OLE objects
			if (objects.size() > 0) {
				OleObjectExtractor.extract(rtf, objects.iterator());
				for (RTFImageInfo image: images) {
					if (image != null && StringUtils.startsWith(image.getName(), "!Object")) {
						OleObject object = image.getObject();
						MediaFile placeholder = object.getPreview();
						MediaFile content = object.getContent();
						String link = null;
						if (content != null) {
							if (content.isImage()) {
								// inline images with ! wiki !
								link = "!" + object.getAttachment(content, unique) + "!";
							} else if (placeholder != null &&  placeholder.isImage()) {
								// create a clickable placeholder that links the attachment
								link = "[" + object.getAttachment(content, unique) + "|!" + object.getAttachment(placeholder, unique) + "!]";
							} else if (content.isExcel()) {
								// create a table with the content
								link = "{Excel src='" + object.getAttachment(content, unique) + "'}";
							} else {
								// create a link to the attachment
								link = "[" + object.getAttachment(content, unique) + "]";
							}
						} else if (placeholder != null && placeholder.isImage()) {
							// image placeholder as the only file
							link = "!" + object.getAttachment(placeholder, unique) + "!";
						}
						image.setOriginalLink(link);
					}
				}
			}
		}

		// write the RTF into wiki markup format
		StringWriter markup = new StringWriter();
		Map<String, String> attached = null;
		WikiGenerator generator = new WikiGenerator(markup);
		generator.writeDocument(doc);

		// remember the uploaded files
		if (attachments && images != null && images.size() > 0) {
			attached = new LinkedHashMap<String, String>(2 * images.size());
			for (RTFImageInfo image: images) {
				// skip missing images
				if (image == null)
					continue;

				OleObject object = image.getObject();
				if (object != null) {
					MediaFile content = object.getContent();
					if (content != null) {
						attached.put(object.getAttachment(content, unique), object.getURI(content));
					}
					MediaFile placeholder = object.getPreview();
					if (placeholder != null && placeholder.isImage() && (content == null || !content.isImage())) {
						attached.put(object.getAttachment(placeholder, unique), object.getURI(placeholder));
					} else if (placeholder != null) {
						FileUtils.deleteQuietly(placeholder.getFile()); // cleanup
					}
				}
			}
		}

		// delete the RTF
		if (removeRTF) {
			FileUtils.deleteQuietly(rtf);
		}

		return new WikiFragment(markup.toString(), attached);
	}

	/**
	 * Creates a new picture info instance from the JSON object definition.
	 * @param picParam
	 * @return null if the params are unacceptable
	 */
	public static RTFImageInfo getPictureInfo(JsonNode picParam, boolean preview, boolean unique) {
		RTFImageInfo picture = null;
		if (picParam != null && picParam.isObject()) {
			JsonNode fileParam = picParam.get("file");
			if (fileParam != null && fileParam.isTextual()) {
				File file = new File(fileParam.asText());
				if (file.isFile() && file.canRead()) {
					String name = file.getName();
					OleObject object = new OleObject(file).setContent(new MediaFile(file, MediaFile.PNG));
					StringBuilder link = new StringBuilder(80).append("[{Image ");

					// use the name parameter or the original name
					if (!unique && picParam.has("name")) {
						name = picParam.get("name").asText();
					}

					// inline the image with src=URI or with wiki markup
					if (preview) {
						link.append("src='").append(object.getURI(object.getContent())).append("'");
					} else {
						link.append("wiki='[!").append(name).append("!]'");
					}

					JsonNode width = picParam.get("width");
					if (width != null && width.isInt()) {
						link.append(" width=").append(width.asInt());
					}

					JsonNode height = picParam.get("height");
					if (height != null && height.isInt()) {
						link.append(" height=").append(height.asInt());
					}

					link.append(" }]");

					picture = new RTFImageInfo();
					picture.setName(name);
					picture.setImageFormat(ImageFormats.ImageFormat.PNG);
					picture.setStatus(RTFImageInfo.STATUS_NO_CHANGE);
					picture.setObject(object);
					picture.setOriginalLink(link.toString());
				}
			}
		}
		return picture;
	}

	public static void main(String[] args) throws Exception {
		for (String arg: args) {
			System.out.println(arg);
			WikiFragment result = convert(new File(arg), false, true, true, false);
			if (result != null) {
				System.out.println(result.getMarkup());
				if (result.getAttachments() != null) {
					for (Map.Entry<String, String> attachment: result.getAttachments().entrySet()) {
						System.out.println(attachment.getKey() + ": " + attachment.getValue());
					}
				}
			} else {
				System.out.println("null");
			}
		}
	}
}
