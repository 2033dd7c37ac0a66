package com.oblavel.doorsbridge.rtf;

public class Constants {

	/*
	 * The below constants are used where state information is sought for.
	 */
	final static String	NamedCSSStyle	= "NamedCSSStyle";
	final static String Tabs = "tabs";
	
	public final static String TableRowsInfo = "tableRowsInfo";
	final static String	InTable = "InTable";
	final static String ListTable = "listtable";
	final static String List = "list";
	
	/**
	 * ListLevel, NoWrap and VerticalAlign are typed Object, so they cannot be passed where a
	 * String is required.
	 */
	final static Object ListLevel = "listLevel";
	
	final static String RTFCharacterSet = "rtfCharacterSet";

	final static String StyleType = "style:type";
	final static String STSection = "section";
	final static String STParagraph = "paragraph";
	final static String STCharacter = "character";
	final static String StyleNext = "style:nextStyle";
	final static String StyleAdditive = "style:additive";
	final static String StyleHidden = "style:hidden";
	
	/*
	 * Rtf attribute keywords, which are translated into non html attributes.
	 */
	final static String Caps = "caps";
	final static String Deleted = "deleted";
	final static String Outline = "outl";
	final static String SmallCaps = "scaps";
	final static String	Shadow = "shad";
	final static String Hidden = "v";
	
	/*
	 * Rtf Attributes which should be handled globally -- ussually at the end of the file.
	 */
	final static String PaperWidth = "paperw";
	final static String PaperHeight = "paperh";
	final static String MarginLeft = "margl";
	final static String MarginRight = "margr";
	final static String MarginTop = "margt";
	final static String MarginBottom = "margb";
	final static String GutterWidth = "gutter";
	final static String WidowControl = "widowctrl";
	public final static Object NoWrap = "noWrap";
	public final static Object VerticalAlign = "vAlign";

	public static final String Link = "Link";
	public static final String BackgroundPatternColor = "cbpat";
	
	//A list of URL strings used by an RTF document, which have the same index as the corresponding image.
	public static final String Image = "Image";
	public static final String ImagesInfo = "ImagesInfo";

	public static final String ImagesBytes = "ImagesBytes";
	public static final String StoredObjects = "StoredObjects";
	
	/**
	 * Generic attached images information.
	 */
	public static final String AttachedImages = "AttachedImages";

	/**
	 * If absolute indents as quotation mark is added to documents,
	 * then they should be quoteSingleIndent if it is the only quotation mark.  
	 * If there is more than one, then the previous value + quoteIndentGap  
	 */
	public static int quoteSingleIndent = 36;
	public static int quoteIndentGap = 18;

	/**
	 * Enum for the BorderTypes defined in RTF.
	 *
	 */
	public static enum BorderType	{
		/**
		 * RTFKeyword has no leading backslash; BOX is "box", not a "brdr" word like the others.
		 */
		TOP("brdrt"),
		BOTTOM("brdrb"),
		LEFT("brdrl"),
		RIGHT("brdrr"),
		BAR("brdrbar"),
		BOX("box");
		
		public final String RTFKeyword;
		BorderType(String RTFKeyword) { this.RTFKeyword = RTFKeyword; }
	}
}
