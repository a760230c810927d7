package org.prisavel.cuttingboard.contexts;

import java.io.File;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.net.URI;
import java.nio.file.Files;
import java.util.List;

import org.apache.fontbox.util.autodetect.FontFileFinder;
import org.apache.logging.log4j.util.Strings;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.prisavel.cuttingboard.interfaces.operation.Pdfable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** PDF layout state of an exportable class: fonts, font sizes and the current vertical print position. */
public class ExportContext
{
	@SuppressWarnings("unchecked")
	public static final Class<ExportContext> class_c = (Class<ExportContext>) MethodHandles.lookup().lookupClass();
	public static final String className_c = class_c.getName();
	public static final String title_c = class_c.getSimpleName();
	private static final Logger logger_c = LoggerFactory.getLogger(class_c);

	/** Holder document of the loaded TrueType fonts (fully embedded, so usable in any output document); never closed. */
	private static PDDocument fontDocument_c = null;

	private String fontName = null;
	private PDFont fontRegular = Pdfable.fontHelvetica_c;
	private PDFont fontItalicized = Pdfable.fontHelveticaItalicized_c;
	private Integer bodyFontSize = Pdfable.bodyFontSize_c;
	private Integer headingFontSize = Pdfable.headingFontSize_c;
	private Integer subHeadingFontSize = Pdfable.subHeadingFontSize_c;
	private Float y = Pdfable.yTopPrintableInMm_c;

	private ExportContext()
	{
	}

	public static ExportContext create()
	{
		return new ExportContext();
	}

	/** Sets the regular and italic fonts from the font name (one of Pdfable.outputFonts_c).
	 * A non-embedded font is loaded from the installed files name-Regular.ttf and name-Italic.ttf; Helvetica is used
	 * when the name is blank, embedded or not installed. */
	public void initializeFont(String name)
	{
		if (name != null && name.equals(fontName)) return;
		PDFont regular = Pdfable.fontHelvetica_c;
		PDFont italicized = Pdfable.fontHelveticaItalicized_c;
		if (Strings.isNotBlank(name) && !Pdfable.isEmbeddedFont(name)) {
			File regularFile = null, italicFile = null;
			List<URI> uris = new FontFileFinder().find();
			for (URI uri : uris) {
				File f = new File(uri);
				if ((name + Pdfable.regularTypeExtension_c).equalsIgnoreCase(f.getName())) regularFile = f;
				else if ((name + Pdfable.italicTypeExtension_c).equalsIgnoreCase(f.getName())) italicFile = f;
			}
			if (regularFile != null && italicFile != null) {
				try {
					regular = loadFont(regularFile);
					italicized = loadFont(italicFile);
				} catch (Exception e) {
					if (logger_c.isWarnEnabled()) logger_c.warn("Font {} could not be loaded, using Helvetica: {}", name, e.getMessage());
					regular = Pdfable.fontHelvetica_c;
					italicized = Pdfable.fontHelveticaItalicized_c;
				}
			} else {
				if (logger_c.isWarnEnabled()) logger_c.warn("Font {} is not installed, using Helvetica", name);
			}
		}
		fontName = name;
		fontRegular = regular;
		fontItalicized = italicized;
		if (logger_c.isDebugEnabled()) logger_c.debug("Output font {}: {}", name, fontRegular.getName());
	}

	private static synchronized PDFont loadFont(File file) throws Exception
	{
		if (fontDocument_c == null) fontDocument_c = new PDDocument();
		try (InputStream is = Files.newInputStream(file.toPath())) {
			return PDType0Font.load(fontDocument_c, is, false);
		}
	}

	public PDFont getFontRegular()
	{
		return fontRegular;
	}

	public PDFont getFontItalicized()
	{
		return fontItalicized;
	}

	public Integer getBodyFontSize()
	{
		return bodyFontSize;
	}

	public Integer getHeadingFontSize()
	{
		return headingFontSize;
	}

	public Integer getSubHeadingFontSize()
	{
		return subHeadingFontSize;
	}

	/** @return the current vertical print position. */
	public Float getY()
	{
		return y;
	}

	public void setY(Float value)
	{
		y = value;
	}
}
