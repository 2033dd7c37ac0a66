package com.oblavel.doorsbridge.ole;

import com.oblavel.doorsbridge.rtf.RTFImageInfo;
import com.oblavel.doorsbridge.rtf.RTFReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.tika.exception.TikaException;
import org.apache.tika.extractor.EmbeddedResourceHandler;
import org.apache.tika.io.TikaInputStream;
import org.apache.tika.mime.MediaType;

/**
 * Extracts a document from an OLE Object File,
 * converts a MetaFile to PNG
 */
public class OleObject implements EmbeddedResourceHandler {
	
	/** notFound.png place holder in JAR, in case PNG preview not found or generated */
	public static final String NOT_FOUND_PNG = "notFound.png";
	
	private File file;
	private String basename;
	private MediaFile preview;
	private MediaFile content;
	private RTFImageInfo imageInfo;
	
	/**
	 * Creates a new OleObject to handle the specified file object
	 * @param file OLE object raw data (on disk). 
	 */
	public OleObject(File file) {
		this(new RTFImageInfo(), file);
	}

	/**
	 * Creates a new OleObject to handle the specified data 
	 * @param imageInfo meta-data about the OLE object preview
	 * @param file OLE object raw data (on disk). 
	 */
	public OleObject(RTFImageInfo imageInfo, File file) {
		this.imageInfo = imageInfo;
		this.file = file;
		// Fixed when the object is built; every extracted part, preview and placeholder name is
		// derived from it.
		this.basename = getBasename(file.getName());
	}
	
	/**
	 * @param filename source file name
	 * @return filename without extension
	 */
	public static String getBasename(String filename) {
		int sepIdx = StringUtils.lastIndexOf(filename, '.');
		// sepIdx > 0 keeps dot-leading names whole, so ".ole" stays ".ole" while "obj-T12.ole"
		// becomes "obj-T12".
		return sepIdx > 0 ? filename.substring(0, sepIdx) : filename;
	}

	/**
	 * @return meta-data about the OLE object preview
	 */
	public RTFImageInfo getImageInfo() {
		return imageInfo;
	}
	
	/**
	 * @return folder where {@link #file} is stored
	 */
	public File getFolder() {
		return file.getParentFile();
	}
	
	/**
	 * @return OLE object raw data (on disk). 
	 */
	public File getFile() {
		return file;
	}
	
	/**
	 * @return {@link #file} name without extension, to give unique names/descriptions to extracted parts.
	 */
	public String getBasename() {
		return basename;
	}
	
	/**
	 * @return extracted/converted preview image from OLE object. 
	 */
	public MediaFile getPreview() {
		return preview;
	}

	/**
	 * Sets the extracted/converted preview image from OLE object. 
	 * @param preview extracted/converted preview image from OLE object. 
	 */
	public OleObject setPreview(MediaFile preview) {
		this.preview = preview;
		return this;
	}

	/**
	 * @param mediaFile a Windows meta file (WMF or EMF)
	 * @return converted PNG file (null if MediaFile is not a WindowsMetafile)
	 */
	public MediaFile createPreview(MediaFile mediaFile) throws IOException {
		MediaFile previewFile = null;
		if (mediaFile != null && mediaFile.isWindowsMetaFile()) {
			// The PNG goes next to the raw file as basename + ".png" and overwrites any earlier
			// one.
			File pngFile = WindowsMetafileConverter.toPNG(mediaFile, imageInfo, new File(getFolder(), getBasename() + ".png"));
			// toPNG returns the target path even when nothing was written, so readability decides
			// whether a preview exists.
			if (pngFile.canRead()) {
				previewFile = new MediaFile(pngFile, MediaFile.PNG);
			}
		}
		return previewFile;
	}
	
	/**
	 * @return extracted/generated preview image, Windows meta files converted to PNG format
	 */
	public MediaFile getOrCreatePreview() throws IOException {
		if (preview != null) {
			// A non-empty image content is shown directly, so the separate preview file is deleted
			// and dropped.
			if (content != null && content.isImage() && content.length() > 0) {
				FileUtils.deleteQuietly(preview.getFile());
				preview = null;
			} else if (preview.isWindowsMetaFile()) {
				// The metafile preview is replaced and deleted only when conversion produced a
				// readable PNG; otherwise it is kept.
				MediaFile pngFile = createPreview(preview);
				if (pngFile != null) {
					FileUtils.deleteQuietly(preview.getFile());
					preview = pngFile;
				}
			}
		} else {
			// Without an extracted preview, only metafile content can yield one; any other content
			// leaves preview null.
			preview = createPreview(content);
		}
		return preview;
	}

	/**
	 * @return extracted embedded document directly (e.g. Excel).
	 */
	public MediaFile getContent() {
		return content;
	}
	
	/**
	 * @param content extracted embedded document directly (e.g. Excel).
	 */
	public OleObject setContent(MediaFile content) {
		this.content = content;
		return this;
	}

	/**
	 * Saves the specified image bytes as content.
	 * @param bytes bytes of the image
	 */
	public OleObject setImageBytes(byte[] bytes) throws IOException {
		MediaFile mediaFile = null;
		// Null bytes leave the current content untouched.
		if (bytes != null) {
			// The content file name comes from imageInfo and the basename, so a later call
			// overwrites the same file.
			mediaFile = new MediaFile(new File(getFolder(), imageInfo.getFileName(getBasename())), imageInfo.getMediaType());
			FileUtils.writeByteArrayToFile(mediaFile.getFile(), bytes);
			this.content = mediaFile;
		}
		return this;
	}

	/**
	 * Extracts embedded documents from the specified RTF string
	 * @param rtf RTF string containing embedded document(s)
	 */
	public OleObject extractContent(String rtf) throws IOException, TikaException {
		if (rtf != null) {
			// Parts found in the RTF arrive through handle(), which fills preview and content.
			TikaInputStream inputStream = TikaInputStream.get(rtf.getBytes(RTFReader.CS_MS1251));
			try {
				OleObjectExtractor.extractor.extract(inputStream,null,this);
			} finally {
				IOUtils.closeQuietly(inputStream);
			}
		}
		return this;
	}

	/**
	 * @return true if we need an image file preview besides some other document
	 */
	public boolean needsPreview() {
		// Excel content renders through its own markup and images show themselves, so only other
		// documents need an image beside them.
		if (content != null && !content.isImage() && !content.isExcel()) {
			return true;
		}
		return false;
	}

	/**
	 * @return true if we should show the preview image
	 */
	public boolean showPreview() {
		// Only an image preview is shown, and only when there is no content or the content needs
		// one.
		if (preview != null && preview.isImage() && (content == null || needsPreview())) {
			return true;
		}
		return false;
	}

	/**
	 * @param file a file under {@link #getFolder()} to reference (notFound placeholder if null)
	 * @return folder + "/" + filename
	 */
	public String getURI(MediaFile file) {
		// Missing or zero-length parts fall back to the placeholder; the result is
		// folder-relative, for example "obj12/obj12.png".
		File location = (file != null && file.getFile() != null && file.length() != 0) ? file.getFile() : notFound();
		return getFolder().getName() + "/" + location.getName();
	}
	
	/**
	 * Extracts the notFound.png Image to {@link #getFolder()}
	 * @return {@link #getFolder()}/notFound.png
	 */
	public File notFound() {
		File file = new File(getFolder(), NOT_FOUND_PNG);
		// The placeholder is copied from the JAR once per folder; failures are logged, so the
		// returned file may not exist.
		if (!file.canRead()) {
			try {
				InputStream inputStream = OleObject.class.getResourceAsStream(NOT_FOUND_PNG);
				try {
					OutputStream outputStream = new FileOutputStream(file);
					try {
						IOUtils.copy(inputStream, outputStream);
					} finally {
						IOUtils.closeQuietly(outputStream);
					}
				} finally {
					IOUtils.closeQuietly(inputStream);
				}
			} catch(Throwable ex) {
				OleObjectExtractor.logger.warn("Could not create " + file.getAbsolutePath(), ex);
			}
		}
		return file;
	}

	/**
	 * @param part embedded resource
	 * @param unique true if only one object to extract (description won't be truncated)
	 * @return part filename to attach
	 */
	public String getAttachment(MediaFile part, boolean unique) {
		// When not unique, the text after the first "-T" becomes the name: basename "obj-T12" and
		// part "x.png" give "12.png". With unique set, or with "-T" absent or at position 0, the
		// part keeps its own file name.
		int idx = unique ? 0 : StringUtils.indexOf(basename, "-T");
		return part.getFileName(idx > 0 ? basename.substring(idx + 2) : null);
	}
	
	/**
	 * @param showPreview true if you need image preview instead of document itself
	 * @param attachments not used
	 * @param unique true if only one object to extract (description won't be truncated)
	 * @return codeBeamer wiki markup to render extracted embedded document in detail page.
	 */
	public String getLink(boolean showPreview, boolean attachments, boolean unique) throws IOException {
		// This call can delete or convert preview files before any link is built.
		MediaFile preview = getOrCreatePreview();
		String link = null;
		if (showPreview) {
			if (content != null && content.isImage() && content.length() > 0) {
				link = "{Image src='" + getURI(content) + "'}";
			} else if (preview != null && preview.isImage()) {
				link = "{Image src='" + getURI(preview) + "'}";
			}
		} else if (content != null && content.length() > 0) {
			if (content.isImage()) {
				link = "!" + getAttachment(content, unique) + "!";
			} else if (preview != null && preview.isImage()) {
				link = "[" + getAttachment(content, unique) + "|!" + getAttachment(preview, unique) + "!]";
			} else if (content.isExcel()) {
				link = "{Excel src='" + getAttachment(content, unique) + "'}";
			} else {
				link = "[" + getAttachment(content, unique) + "]";
			}
		} else if (preview != null && preview.isImage()) {
			link = "!" + getAttachment(preview, unique) + "!";
		} 
		return link;
	}

	@Override
	public void handle(String filename, MediaType mediaType, InputStream stream) {
		// Parts named "thumbnail_..." are previews, and only the first one is kept.
		boolean isPreview = StringUtils.startsWith(filename, "thumbnail_");
		if (isPreview && preview != null) {
			return; //already saved previously
		}
		
		if (isPreview || StringUtils.startsWith(filename, "file_")) {
			// Generated names are renamed to the basename plus the original extension, for example
			// "thumbnail_0.emf" becomes "obj12.emf"; where the other part of the same type already
			// has that name, this one becomes "obj12-thumbnail_0.png", so that neither overwrites
			// the other.
			String name = basename + "." + StringUtils.substringAfterLast(filename, ".");
			MediaFile other = isPreview ? content : preview;
			filename = (other != null && name.equals(other.getFile().getName())) ? basename + "-" + filename : name;
		}
		
		// getName strips any directory part, so the write stays inside getFolder().
		File file = new File(getFolder(), FilenameUtils.getName(filename));

		long length = 0;
		try {
			OutputStream outputStream = new FileOutputStream(file);
			try {
				length = IOUtils.copyLarge(stream, outputStream);
			} finally {
				IOUtils.closeQuietly(outputStream);
			}
		} catch(Throwable ex) {
			// On a failed write the partial file is removed and nothing is recorded.
			OleObjectExtractor.logger.warn("Could not save " + filename + " to : " + file, ex);
			FileUtils.deleteQuietly(file); //cleanup
			file = null;
		}
		
		if (file != null) {
			if (isPreview) {
				preview = new MediaFile(file, mediaType);
			} else if (length > 0) { //ignore empty files
				content = new MediaFile(file, mediaType);
			} else {//cleanup
				FileUtils.deleteQuietly(file); 
			}
		}
	}

}
