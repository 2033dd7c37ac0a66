package com.oblavel.doorsbridge.ole;

import com.oblavel.doorsbridge.rtf.RTFImageInfo;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.FileImageInputStream;
import javax.imageio.stream.ImageInputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.poi.hemf.usermodel.HemfPicture;
import org.apache.poi.hwmf.usermodel.HwmfPicture;
import org.springframework.util.Assert;

/**
 * Converts (Enhanced) Windows Meta Files to PNG (for quick preview)
 */
public class WindowsMetafileConverter {
	
	public static final Logger logger = LogManager.getLogger(WindowsMetafileConverter.class);
	
	/**
	 * A single reader is cached for all callers; isNonEmptyPreview uses it one caller at a time and
	 * detaches its input after each use.
	 */
	private static ImageReader PNGImageReader = null;
	
	/**
	 * @return image reader for reading PNG previews back to calculate descriptions
	 */
	public static ImageReader getPNGImageReader() {
		// The lookup is lazy and is retried on every call while no PNG reader is registered.
		if (PNGImageReader == null) {
			//use the first non-null PNG reader
			for (Iterator<ImageReader> imageReaders = ImageIO.getImageReadersByMIMEType(MediaFile.PNG.toString()); imageReaders.hasNext(); ) {								
			      // Assignment inside the test keeps the first non-null reader found.
			      if (null != (PNGImageReader = imageReaders.next())) {				  
			         break;
			      }				   
			}
		}
		return PNGImageReader;
	}

	/**
	 * @param pngFile PNG generated/cached by this class (possibly failed with exception)
	 * @return true if PNG is valid and larger than 1x1 in size
	 */
	public static synchronized boolean isNonEmptyPreview(File pngFile) {
		if (pngFile != null && pngFile.canRead() && pngFile.length() > 0) { //skip missing or empty files
			ImageReader imageReader = getPNGImageReader();
			try (ImageInputStream imageInputStream = new FileImageInputStream(pngFile)) {
				imageReader.setInput(imageInputStream);
				// Only the first image is checked; a width or height of 1 or less counts as empty.
				return imageReader.getWidth(0) > 1 && imageReader.getHeight(0) > 1;
			} catch(Exception ex) {
				logger.warn("isNonEmptyPreview(" + pngFile + ") failed",ex);
			} finally {
				// Detaches the closed stream so the cached reader does not keep referring to it.
				imageReader.setInput(null); //release the input
			}
		}
		return false;
	}
	
	/**
	 * Converts specified Windows Meta File
	 * 
	 * @param metaFile Windows Meta File to render into a PNG preview
	 * @param info parameters for a nicer Meta File render
	 * @param pngFile target PNG file (to write preview)
	 */
	public static File toPNG(MediaFile metaFile,RTFImageInfo info, File pngFile) throws IOException {
		Assert.notNull(metaFile, "MediaFile");
		Assert.notNull(metaFile.getFile(), "Meta File");
		Assert.state(metaFile.getFile().canRead(),"Can read meta file");
		Assert.state(metaFile.isWindowsMetaFile(),"Meta File is Windows Meta File");
		Assert.notNull(info, "RTFImageInfo");
		Assert.notNull(pngFile, "PNG File");
		// The target size comes from RTFImageInfo; BufferedImage rejects zero or negative values
		// with IllegalArgumentException.
		int width = info.getDesiredWidth();
		int height = info.getDesiredHeight();
		try (FileInputStream inputStream = new FileInputStream(metaFile.getFile())) {
			// The assertion above limits the type to WMF or EMF, so one of these branches always
			// runs.
			if (MediaFile.WMF.equals(metaFile.getType())) { //Windows MetaFile
				HwmfPicture metafile = new HwmfPicture(inputStream);
				writePNG(pngFile,width,height,(g,r) -> metafile.draw(g, r));
			} else if (MediaFile.EMF.equals(metaFile.getType())) { //Enhanced Windows MetaFile
				HemfPicture metafile = new HemfPicture(inputStream);
				writePNG(pngFile,width,height,(g,r) -> metafile.draw(g, r));
			}
		}
		return pngFile;
	}
	
	/**
	 * @param pngFile target PNG file (to write preview)
	 * @param width preview width
	 * @param height preview height
	 * @param writer image writer
	 */
	public static File writePNG(File pngFile,int width,int height, Writer writer) throws IOException {
		Assert.notNull(pngFile, "PNG file");
		Assert.notNull(writer, "Image Writer");
		// The ARGB format keeps areas the metafile never paints transparent.
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
	    Graphics2D g = image.createGraphics();
	    try {
	    	//IMPORTANT: to make the preview look nicer
	    	g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
			// The metafile is scaled into the full canvas, so the drawing fills width x height.
			writer.write(g,new Rectangle2D.Double(0, 0, width, height));
	    } finally {
	    	g.dispose();
	    }
	    // Writing happens after dispose and overwrites any existing pngFile.
	    ImageIO.write(image, "PNG", pngFile);
	    return pngFile;
	}
	
	/**
	 * Draws an image onto the graphics of the PNG preview
	 */
	@FunctionalInterface
	static interface Writer {
		/**
		 * Adapts the HwmfPicture and HemfPicture draw calls so both share one PNG writing path.
		 */
		public void write(Graphics2D g,Rectangle2D.Double rectangle) throws IOException;
	}
}
