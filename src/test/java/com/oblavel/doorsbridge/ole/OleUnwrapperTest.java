/*
 * Checks that embedded OLE objects are unwrapped into attachment files, and that their
 * placeholders in the chosen JSON fields are rewritten. It also checks that a picture keeps its
 * own file rather than its preview, and that the extractor picks the embedded objects out of an
 * RTF file. Each test copies its resource into a temporary folder, because the parts are written
 * next to it.
 */
package com.oblavel.doorsbridge.ole;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.oblavel.codebeamer.utils.images.ImageFormats;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Embedded OLE documents extracted from their RTF containers
 */
public class OleUnwrapperTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The name given to the copy decides the names of the files saved from it, such as
	 * obj-T12.png.
	 */
	File copy(String resource, String name) throws Exception {
		File file = new File(folder.getRoot(), name);
		FileUtils.copyFile(new File("src/test/resources/rtf", resource), file);
		return file;
	}

	@Test
	public void unwrapSavesThePartsAsAttachmentsAndReplacesTheObjects() throws Exception {
		ObjectMapper mapper = new ObjectMapper();
		// Only Object1 has an object and only text is listed, so name keeps its placeholder while
		// text gets the image and loses the unmatched Object2.
		ObjectNode item = (ObjectNode) mapper.readTree("{\"text\": \"See [{Object1}] and [{Object2}]\", \"name\": \"[{Object1}]\", \"attachments\": {}}");
		File ole = copy("embedded.ole", "obj-T12.ole");
		OleUnwrapper.unwrap(item, Arrays.asList("text"), Collections.singletonMap("Object1", new OleObject(ole)));
		String dir = folder.getRoot().getName();
		// Attachment paths are the temporary folder's name, a slash and the file: the picture
		// takes the base name of the .ole copy, and the document keeps its own name.
		assertEquals(mapper.readTree("{\"text\": \"See [{Image wiki='[!Object1.png!]' }] and \", \"name\": \"[{Object1}]\", \"attachments\": "
				+ "{\"Object1.png\": \"" + dir + "/obj-T12.png\", \"Object1.txt\": \"" + dir + "/notes.txt\"}}"), item);
		// The .ole file is deleted once it has been unwrapped.
		assertEquals(false, ole.exists());
	}

	@Test
	public void aPictureAndItsPreviewOfOneTypeKeepTheirOwnFiles() throws Exception {
		ObjectMapper mapper = new ObjectMapper();
		ObjectNode item = (ObjectNode) mapper.readTree("{\"text\": \"[{Object1}]\", \"attachments\": {}}");
		OleUnwrapper.unwrap(item, Arrays.asList("text"), Collections.singletonMap("Object1", new OleObject(copy("picture.ole", "obj-T7.ole"))));
		File picture = new File(folder.getRoot(), "obj-T7.png");
		// The attachment key is the object name plus .png, and the file takes the base name of the
		// .ole copy.
		assertEquals(folder.getRoot().getName() + "/" + picture.getName(), item.get("attachments").get("Object1.png").asText());
		// the red picture of the embedded object, not its blue preview
		assertEquals(0xFFFF0000, ImageIO.read(picture).getRGB(0, 0));
		// The saved file is detected as PNG, while the placeholder text is not identified as any
		// image.
		assertEquals(ImageFormats.ImageFormat.PNG, ImageFormats.detectImageFormat(FileUtils.readFileToByteArray(picture)));
		assertEquals(ImageFormats.ImageFormat.NOT_IDENTIFIED, ImageFormats.detectImageFormat("[{Object1}]".getBytes()));
	}

	@Test
	public void extractorSelectsTheEmbeddedObjects() throws Exception {
		// With null as the second argument, the one embedded object comes back with its document
		// saved as notes.txt beside the RTF and with no preview.
		List<OleObject> objects = OleObjectExtractor.extract(copy("object.rtf", "object.rtf"), null);
		assertEquals(1, objects.size());
		assertEquals(new File(folder.getRoot(), "notes.txt"), objects.get(0).getContent().getFile());
		assertEquals(null, objects.get(0).getPreview());
	}
}
