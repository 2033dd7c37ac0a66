package com.oblavel.doorsbridge.rtf;

import com.oblavel.codebeamer.utils.images.ImageFormats;
import com.oblavel.doorsbridge.ole.OleObject;

import org.apache.tika.mime.MediaType;

/**
 * Holds all the relevant image meta information that is availeble from 
 * the RTF.
 */
public class RTFImageInfo {
	public static final int STATUS_NEW = 0;
	public static final int STATUS_NO_CHANGE = 1;
	public static final int STATUS_REMOVED = 2;
	public static final int STATUS_IGNORED = 3;

	private ImageFormats.ImageFormat imageFormat = ImageFormats.ImageFormat.NOT_IDENTIFIED;
	private int picw = 0;
	private int pich = 0;
	private int picscalex = 100;
	private int picscaley = 100;
	private String originalLink = null;
	private String name = null;
	private int status = STATUS_NEW;
	/** The preview and/or content of the image */
	private OleObject object;
	/** The picture that previews an embedded object */
	private RTFImageInfo preview;


	public OleObject getObject() {
		return object;
	}

	public void setObject(OleObject object) {
		this.object = object;
	}

	public RTFImageInfo getPreview() {
		return preview;
	}

	public void setPreview(RTFImageInfo preview) {
		this.preview = preview;
	}

	public ImageFormats.ImageFormat getImageFormat() {
		return imageFormat;
	}

	public void setImageFormat(ImageFormats.ImageFormat imageFormat) {
		this.imageFormat = imageFormat;
	}

	public int getPicw() {
		return picw;
	}

	public void setPicw(int picw) {
		this.picw = picw;
	}

	public int getPich() {
		return pich;
	}

	public void setPich(int pich) {
		this.pich = pich;
	}

	public int getPicscalex() {
		return picscalex;
	}


	public void setPicscalex(int picscalex) {
		this.picscalex = picscalex;
	}


	public int getPicscaley() {
		return picscaley;
	}


	public void setPicscaley(int picscaley) {
		this.picscaley = picscaley;
	}


	/**
	 * Converts the twips to display pixels based on the scale.
	 */
	public static int twips2Px(int twips, int scale) {
		// 16 twip/px for 100% scale
		int result = 0;
		if (twips > 0 && scale > 0) {
			result = Math.round((float)(twips * scale) / 1600f);
		}
		return result;
	}

	/**
	 * Returns with the required width for the image.
	 *
	 * Returns 0 on 100% scale.
	 */
	public int getWidth() {
		int w = picscalex > 0 && picscalex != 100 ? twips2Px(picw, picscalex) : 0;
		return w;
	}

	/**
	 * Returns with the required height for the image.
	 *
	 * Returns 0 on 100% scale.
	 */
	public int getHeight() {
		int h = picscaley > 0 && picscaley != 100 ? twips2Px(pich, picscaley) : 0;
		return h;
	}

	/**
	 * Returns the width to render the image at, in pixels (at least 1).
	 */
	public int getDesiredWidth() {
		return Math.max(1, twips2Px(picw, picscalex));
	}

	/**
	 * Returns the height to render the image at, in pixels (at least 1).
	 */
	public int getDesiredHeight() {
		return Math.max(1, twips2Px(pich, picscaley));
	}

	/**
	 * Returns the media type of the image data.
	 */
	public MediaType getMediaType() {
		return imageFormat.getMediaType();
	}

	public String getOriginalLink() {
		return originalLink;
	}

	public void setOriginalLink(String originalLink) {
		this.originalLink = originalLink;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		// no change status is final
		if (this.status != STATUS_NO_CHANGE) {
			this.status = status;
		}
	}

	public boolean isExternalImage() {
		if (originalLink == null) {
			return false;
		} else {
			return !originalLink.startsWith("!");
		}
	}

	/**
	 * Creates a synthetized image link from the name and the extension.
	 */
	public void generateLink() {
		setOriginalLink("!" + getName() + '.' + imageFormat.getExtension() + "!");
	}

	public String getExtension() {
		return imageFormat.getExtension();
	}

	/**
	 * Returns with the file name built from the basename and the extension.
	 */
	public String getFileName(String basename) {
		return basename + '.' + getExtension();
	}

	public String getFileName() {
		if (originalLink.contains(".")) {
			return originalLink.replace("!", "");
		} else {
			return getFileName(getName());
		}
	}
}
