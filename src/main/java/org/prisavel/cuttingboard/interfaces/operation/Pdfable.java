/*
 * Builds PDF output for domain objects with PDFBox and easytable. Implementers draw themselves in
 * generatePdf, and the default methods assemble table rows and cells using the fonts and sizes
 * from the object's ExportContext; drawTable renders them and repeats header rows when a table
 * runs onto new pages. The static create method sends a collection to a file or the printer,
 * either as one consolidated document or one document per object. Within it, outputDocument opens
 * an A4 document with openDocument, lets each object's generatePdf write into a shared content
 * stream, and records the outcome as keys in the document's metadata stream. closeDocument reads
 * those keys back, numbers the pages, and saves or prints, while the vertical cursor lives in the
 * first object's ExportContext.
 */
package org.prisavel.cuttingboard.interfaces.operation;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.fontbox.util.autodetect.FontFileFinder;
import org.apache.logging.log4j.util.Strings;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.prisavel.cuttingboard.Preference;
import org.prisavel.cuttingboard.ResourceManager;
import org.prisavel.cuttingboard.contexts.ExportContext;
import org.prisavel.cuttingboard.io.database.vertex.DbVertexIf;
import org.prisavel.cuttingboard.model.recipe.Substitute;
import org.prisavel.cuttingboard.utility.UiUtility;
import org.prisavel.cuttingboard.utility.Utility;
import org.prisavel.cuttingboard.utility.language.Inflector;
import org.prisavel.cuttingboard.utility.language.TextI18n;
import org.slf4j.Logger;
import org.vandeseer.easytable.RepeatedHeaderTableDrawer;
import org.vandeseer.easytable.TableDrawer;
import org.vandeseer.easytable.structure.Row;
import org.vandeseer.easytable.structure.Table;
import org.vandeseer.easytable.structure.cell.TextCell;

/**
 * Extends Exportable with PDF output; implementers supply the logger, title, descriptor, export
 * context and generatePdf, and every default method here builds on those.
 */
public interface Pdfable extends Exportable {

    /**
     * Record to encapsulate column descriptors used within tables.
     */
    record TableColumn(String descriptor, Float percentColumnWidth) {}

    /**
     * Describes the content, span and font of a row within a table section.
     */
    record RowDescriptor(String text, Integer startingColumn, Integer columnSpan, PDFont font, Integer fontSize) {}

    /* Print-control Constants */
    /**
     * X coordinate of bottom left of paper.
     */
    public static final Float minX_c = 0f;
    /**
     * Y coordinate of bottom left of paper
     */
    public static final Float minY_c = 0f;
    /**
     * X coordinate of maximum allowed print position.
     */
    public static final Float maxXPpIn_c = 612f;
    /**
     * Top Y coordinate of a 612 by 792 point page, which is 8.5 by 11 inches at 72 points per
     * inch, the counterpart of maxXPpIn_c.
     */
    public static final Float maxYPpIn_c = 792f;
    /**
     * Height of A4 page (in points), 1 point = .35 mm
     */
    public static final Float pageHeightPpMm_c = 841.8898f;
    /**
     * Width of A4 page (in points), 1 point = .35 mm
     */
    public static final Float pageWidthPpMm_c = 595.27563f;
    /**
     * Left-right side margins, measured in mm.
     */
    public static final Float lrMargin_c = 32f;
    /**
     * Top-bottom margins, measured in mm.
     */
    public static final Float tbMargin_c = 40f;
    /**
     * Horizontal margins in mm.
     */
    public static final Float hMargin_c = lrMargin_c * 2;
    /**
     * Vertical margins in mm.
     */
    public static final Float vMargin_c = tbMargin_c * 2;
    /**
     * Left edge of the print column takes into account the left margin.
     */
    public static final Float xStartPrintable_c = lrMargin_c;
    /**
     * Starting height for vertical printing, given in default unit matching coordinate system of default application preference.
     */
    public static final Float yTopPrintableInMm_c = pageHeightPpMm_c - tbMargin_c;
    /**
     * 792 minus the 40 top-bottom margin gives 752.
     */
    public static final Float yTopPrintablePpIn_c = maxYPpIn_c - tbMargin_c;
    /**
     * 841.8898 minus 40 gives 801.8898, the same value as yTopPrintableInMm_c; outputDocument
     * resets the cursor to that value at the start of each page.
     */
    public static final Float yTopPrintablePpMm_c = pageHeightPpMm_c - tbMargin_c;
    /**
     * Usable print area, page size less margins. Measured in points
     */
    public static final Float printableWidthPpIn_c = maxXPpIn_c - hMargin_c;
    /**
     * 792 minus both vertical margins (80) gives 712.
     */
    public static final Float printableHeightPpIn_c = maxYPpIn_c - vMargin_c;
    /**
     * 595.27563 minus both side margins (64) gives 531.27563; every table builder scales its
     * column widths from this value.
     */
    public static final Float printableWidthPpMm_c = pageWidthPpMm_c - hMargin_c;
    /**
     * 841.8898 minus 80 gives 761.8898.
     */
    public static final Float printablePageHeightPpMm_c = pageHeightPpMm_c - vMargin_c;
    public static final Float columnSpacing_c = 10f;
    public static final Float minColumnSpacing_c = 2f;
    public static final Float defaultFontSizeOffsetMultiplier_c = 1.5f;
    /**
     * Fixed size used for page numbers and for the end-of-section spacer; table text takes its
     * size from the ExportContext instead.
     */
    public static final Integer bodyFontSize_c = 10;
    public final static Integer headingFontSize_c = 16;
    public final static Integer subHeadingFontSize_c = 12;
    /**
     * Half the A4 width less 30 gives about 267.64, so page-number text starts a little left of
     * the page centre.
     */
    public final static Float pageNumberXPpMm_c = (pageWidthPpMm_c/2f)-30f;
    /**
     * 40 / 2 = 20, which places page numbers midway through the bottom margin.
     */
    public final static Float pageNumberYPpMm_c = tbMargin_c/2f;
    /**
     * Multiplies a cap height into a row-sized vertical gap; see the getEndOf*Spacer methods.
     */
    public final static Float lineToRowFactor_c = 1.5f;

    /**
     * Note: Noto and Liberation fonts (supporting quite a few special characters) are only offered when installed.
     * File names are in format prefix-suffix.ttf.
     */
    final static String fontNameNoto_c = "NotoSans";
    /**
     * Combined with the extensions below, this yields file names such as
     * LiberationSans-Regular.ttf, which getSupportedOutputFonts matches against installed font
     * files.
     */
    final static String fontNameLiberation_c = "LiberationSans";
    final static String regularTypeExtension_c = "-Regular.ttf";
    final static String italicTypeExtension_c = "-Italic.ttf";
    /**
     * Standard 14 fonts need no font file; closeDocument numbers pages with the Helvetica
     * instance.
     */
    final static PDFont fontHelvetica_c = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
    final static PDFont fontHelveticaItalicized_c = new PDType1Font(Standard14Fonts.FontName.HELVETICA_OBLIQUE);

    /**
     * Keys for entries in the document metadata stream: outputDocument writes them, and
     * closeDocument and numberPages read them, so the two sides must use the same names.
     */
    public final static String cosNameDescriptor_c = "Descriptor";
    public final static String cosNameFilename_c = "FileName";
    public final static String cosNameDisposition_c = "Disposition";
    public final static String cosNameClassname_c = "ClassName";
    public final static String cosNameExportCount_c = "ExportCount";
    public final static String cosNamePrintableCount_c = "PrintableCount";

    /**
     * Candidate fonts in the order getSupportedOutputFonts reports them.
     */
    public final static List<String> outputFonts_c = Arrays.asList(Standard14Fonts.FontName.HELVETICA.getName(), fontNameNoto_c,fontNameLiberation_c);
    /**
     * Fonts treated as always available, with no search for files on the system.
     */
    public final static List<String> embeddedFonts_c = Arrays.asList(Standard14Fonts.FontName.HELVETICA.getName());

    @Override
    Logger getLogger();

    @Override
    String getTitle();

    @Override
    String getDescriptor();

    /**
     * Supplies the fonts and font sizes used by every default builder, and the Y cursor that
     * outputDocument resets and lowers between objects.
     */
    ExportContext getExportContext();

    /**
     * Returning false makes outputDocument stop the loop and mark the run failed; returning true
     * counts the object as exported.
     */
    Boolean generatePdf(PDDocument pdDocument, PDRectangle mediaBox, PDPageContentStream stream);

    /**
     * Print this object, title and content. No printer save-to-file instructions.
     */
    default ExportStatus printPdf() {
        // A null file name makes outputDocument print rather than save; with a single object the
        // consolidated flag changes neither the paging nor the message.
        return outputDocument(new ArrayList<>(Arrays.asList(this)), null,  false);
    }
    /**
     * Goes through create, which also posts the status note for printer output.
     */
    default ExportStatus printPdf(Boolean doConsolidatedDocument) { return create(new ArrayList<>(Arrays.asList(this)), UiUtility.DestinationEnum.PRINTER, null,  doConsolidatedDocument); }

    default ExportStatus writePdf(String fileName) {
        // A blank or null file name turns this into a print, because outputDocument saves only
        // when the name is not blank.
        return outputDocument(new ArrayList<>(Arrays.asList(this)), fileName,  true);
    }
    default ExportStatus writePdf(Boolean doConsolidatedDocument) {
        // create uses the generated name only for a consolidated document; with
        // doConsolidatedDocument false, each object's name comes from file selection or
        // createFilename instead.
        ExportStatus exportStatus = create(new ArrayList<>(Arrays.asList(this)), UiUtility.DestinationEnum.FILE, DbVertexIf.createFilename(getDescriptor(), UiUtility.FormatEnum.PDF, new ArrayList<>(Arrays.asList(UiUtility.FormatEnum.PDF))), doConsolidatedDocument);
        // create posts notes only for printer output, so the file path posts its own here.
        ResourceManager.postStatusNote(exportStatus.message());
        return exportStatus;
    }
    /*
     * Default table, row and cell building methods
     */
    default TextCell createTextCell(String text, PDFont font, Integer fontSize) {
        return TextCell.builder().text(text).font(font).fontSize(fontSize).build();
    }
    /**
     * Empty text in the context's regular font and body size; spacer rows are built from these
     * cells.
     */
    default TextCell createEmptyCell() {
        ExportContext eContext = getExportContext();
        return createTextCell("",eContext.getFontRegular(), eContext.getBodyFontSize());
    }

    default TextCell createTextCellSpanner(String text, PDFont font, Integer fontSize, Integer columnSpan) {
        // A cell spanning columnSpan table columns, so it must be the only cell covering those
        // columns in its row.
        return TextCell.builder().text(text).colSpan(columnSpan).font(font).fontSize(fontSize).build();
    }

    default Row createRow(String text, PDFont font, Integer fontSize) {
        return Row.builder()
                .add(createTextCell(text, font, fontSize)).build();
    }
    default Row createRow(String text) {
        ExportContext eContext = getExportContext();
        return createRow(text, eContext.getFontRegular(), eContext.getBodyFontSize());
    }
    /**
     * A call with exactly one String resolves to createRow(String) rather than to this varargs
     * form; here each string becomes one cell, in order.
     */
    default Row createRow(String... cellTextArray) {
        Row.RowBuilder rb = Row.builder();
        ExportContext eContext = getExportContext();
        PDFont font = eContext.getFontRegular();
        Integer bodyFontSize = eContext.getBodyFontSize();
        for (String text: cellTextArray) {
            rb.add(createTextCell(text, font, bodyFontSize));
        }
        return rb.build();
    }

    /**
     * Builds the column-title row from each column's descriptor, in list order.
     */
    default Row createRow(List<TableColumn> tableColumns_c) {
        Row.RowBuilder rb = Row.builder();
        ExportContext eContext = getExportContext();
        PDFont font = eContext.getFontRegular();
        Integer bodyFontSize = eContext.getBodyFontSize();

        for (TableColumn tc: tableColumns_c) {
            rb.add(createTextCell(tc.descriptor(), font, bodyFontSize));
        }
        return rb.build();
    }
    /**
     * Columns are counted from 1, so columnCount empty cells are added; zero or a negative count
     * yields a row with no cells.
     */
    default Row createRowSpacer(int columnCount) {
        Row.RowBuilder rb = Row.builder();
        for (int i=1; i<=columnCount; i++) {
            rb.add(createEmptyCell());
        }
        return rb.build();
    }

    default Row createRowSpanner(Integer startingColumn, Integer columnSpan, String... cellContent) {
        ExportContext eContext = getExportContext();
        return createRowSpanner(startingColumn, columnSpan, eContext.getFontRegular(), eContext.getBodyFontSize(), cellContent);
    }
    /**
     * Columns are numbered from 1. The string at startingColumn becomes a cell spanning columnSpan
     * columns, and the next columnSpan-1 strings are skipped so the covered columns get no extra
     * cells. For example, startingColumn 2, span 3 and content A,B,C,D,E give A, then B over three
     * columns, then E: five columns in all. If startingColumn is never reached, every string
     * becomes a plain cell. A null font or size falls back to the context defaults.
     */
    default Row createRowSpanner(Integer startingColumn, Integer columnSpan, PDFont font_p, Integer fontSize_p, String... content) {
        Row.RowBuilder rb = Row.builder();
        Integer columnIndex = 1;
        Integer spanCount = 0;
        ExportContext eContext = getExportContext();
        PDFont font = font_p==null ? eContext.getFontRegular() : font_p;
        Integer fontSize = fontSize_p==null ? eContext.getBodyFontSize() : fontSize_p;
        for (String text: content) {
            if (columnIndex.equals(startingColumn)) {
                rb.add(createTextCellSpanner(text, font, fontSize, columnSpan));
                // Sets how many of the following strings to drop because the spanning cell already
                // covers their columns.
                spanCount = columnSpan-1;
            }
            else {
                if (spanCount>0) {
                    spanCount--;
                }
                else {
                    rb.add(createTextCell(text, font, fontSize));
                }
            }
            columnIndex++;
        }
        return rb.build();
    }

    /**
     * Pads the columns before startingColumn with empty cells, then adds one cell spanning the
     * rest. For example, startingColumn 2 with columnCount 4 gives one empty cell and then a cell
     * spanning 4 - 2 + 1 = 3 columns; startingColumn 1 gives a single cell across all columns.
     */
    default Row createRowSpanner(String text, Integer startingColumn, Integer columnCount) {
        Row.RowBuilder rb = Row.builder();
        ExportContext eContext = getExportContext();
        PDFont font = eContext.getFontRegular();
        Integer bodyFontSize = eContext.getBodyFontSize();
        for (int i = 1; i < startingColumn; i++) {
            rb.add(createTextCell("", font, bodyFontSize));
        }

        rb.add(createTextCellSpanner(text, font, bodyFontSize, columnCount - startingColumn + 1));
        return rb.build();
    }

    /**
     * A single cell spanning colSpanCount columns in the context's italic font; no font size is
     * set on the cell.
     */
    default Row createRowTableName(String text, Integer colSpanCount) {
        ExportContext eContext = getExportContext();
        return Row.builder()
                .add(TextCell.builder().text(text).colSpan(colSpanCount)
                        .font(eContext.getFontItalicized()).build()).build();
    }

    /**
     * The table has one column of the full printable width, a heading-size row with the
     * descriptor, and then a spacer row of columnCount empty cells.
     */
    default Table.TableBuilder createTableManagedObject(String moDescriptor, Integer columnCount) {
        Table.TableBuilder tb = Table.builder().addColumnsOfWidth(printableWidthPpMm_c);
        ExportContext eContext = getExportContext();
        tb.addRow(createRow(moDescriptor, eContext.getFontRegular(), eContext.getHeadingFontSize()));
        tb.addRow(createRowSpacer(columnCount));

        return tb;
    }

    /**
     * Rows are added in this order: an optional header plus spacer, an optional sub-table
     * descriptor, the column titles, and a spacer. Because drawTable repeats the first two rows on
     * each new page, the repeated pair is the header and its spacer when headerDescriptor is set,
     * and otherwise the next two rows.
     */
    default Table.TableBuilder createTable(String headerDescriptor, String subTableDescriptor, List<TableColumn> tableColumns_c) {
        ExportContext eContext = getExportContext();
        PDFont font = eContext.getFontRegular();
        Integer bodyFontSize = eContext.getBodyFontSize();
        Integer headingFontSize = eContext.getHeadingFontSize();
        Table.TableBuilder tb = Table.builder();
        for (TableColumn tc: tableColumns_c) {
            // percentColumnWidth is a fraction of the printable width, so 0.25 gives about 132.82;
            // the fractions should add up to 1 for the table to span 531.27563.
            tb.addColumnOfWidth(printableWidthPpMm_c * tc.percentColumnWidth());
        }
        int columnCount_c = tableColumns_c.size();

        if (Strings.isNotBlank(headerDescriptor)) {
            tb
                    .addRow(createRowSpanner(1, columnCount_c, font, headingFontSize, headerDescriptor))
                    .addRow(createRowSpacer(columnCount_c));
        }
        // Sets the table-wide defaults only after the header row, which carries its own heading
        // font size.
        tb.font(font).fontSize(bodyFontSize);

        if (Strings.isNotBlank(subTableDescriptor)) {
            tb.addRow(createRowSpanner(subTableDescriptor, 1, columnCount_c));
        }
        // The final spacer separates the column titles from the body rows the caller adds
        // afterwards.
        tb.addRow(createRow(tableColumns_c)).addRow(createRowSpacer(columnCount_c));
        return tb;
    }

    /**
     * Like createTable, but the heading uses the sub-heading size and caller-described rows can
     * come between the heading and the column titles.
     */
    default Table.TableBuilder createTableSection(String sectionDescriptor, ArrayList<RowDescriptor> rDescriptors, String tableDescriptor, List<TableColumn> tableColumns_c) {
        ExportContext eContext = getExportContext();
        PDFont font = eContext.getFontRegular();
        Integer bodyFontSize = eContext.getBodyFontSize();

        Table.TableBuilder tb = Table.builder().font(font);
        for (TableColumn tc: tableColumns_c) {
            tb.addColumnOfWidth(printableWidthPpMm_c * tc.percentColumnWidth());
        }
        int columnCount_c = tableColumns_c.size();

        if (Strings.isNotBlank(sectionDescriptor)) {
            tb
                    .addRow(createRowSpanner(1, columnCount_c, font, eContext.getSubHeadingFontSize(), sectionDescriptor))
                    .addRow(createRowSpacer(columnCount_c));
        }

        tb.fontSize(bodyFontSize);

        if (rDescriptors != null) {
            rDescriptors.forEach( rd -> {
                // Only the descriptor's text is passed, so the row has a single cell: it spans
                // columnSpan columns when startingColumn is 1 and is a plain cell otherwise. A
                // null font or size falls back to the context defaults.
                tb.addRow(createRowSpanner(rd.startingColumn(), rd.columnSpan(), rd.font(), rd.fontSize(), rd.text()));
            });
            // Added whenever the list is non-null, even when it is empty.
            tb.addRow(createRowSpacer(columnCount_c));
        }

        if (Strings.isNotBlank(tableDescriptor)) {
            // The table descriptor spans every column at body size, just above the column titles.
            tb.addRow(createRowSpanner(1, columnCount_c, font, bodyFontSize, tableDescriptor));
        }
        tb.addRow(createRow(tableColumns_c)).addRow(createRowSpacer(columnCount_c));
        return tb;
    }

    /**
     * Appends to the caller's builder instead of returning a new one: a heading row spanning
     * colSpanCount columns, followed by a spacer.
     */
    default void createTableHeader(String text, Integer colSpanCount, Table.TableBuilder tb) {
        ExportContext eContext = getExportContext();
        PDFont font = eContext.getFontRegular();
        Integer headingFontSize = eContext.getHeadingFontSize();
        tb.addRow(createRowSpanner(1, colSpanCount, font, headingFontSize, text));
        tb.addRow(createRowSpacer(colSpanCount));
    }
    default Table.TableBuilder createTableBuilder(String textRow1, TextCell tableCellRow2, PDFont font, Integer fontSize) {
        // One full-width column, with the first row in the given font and size; the optional
        // second row holds the caller's prepared cell as it is.
        Table.TableBuilder tb = Table.builder()
                .addColumnsOfWidth(printableWidthPpMm_c)
                .addRow(createRow(textRow1, font, fontSize));
        if (tableCellRow2 != null) {
            tb.addRow(Row.builder().add(tableCellRow2).build());
        }
        return tb;
    }
    /**
     * Draw a table at the specified point, repeating its first two rows at the top of each new page.
     * @param stream Current position within document.
     * @param table Table to draw.
     * @param startX starting horizontal (page width) position in mm.
     * @param startY starting vertical (page length) position in mm.
     * @param endY not used; drawing stops at the bottom margin.
     * @return Final vertical position in mm after current print operation.
     */
    default Float drawTable(PDDocument pdDocument, PDRectangle mediaBox, PDPageContentStream stream, Table table, float startX, float startY, float endY) {
        Float finalY = null;
        // The drawer copies the first two rows onto each page it adds, and drawing stops at the
        // 40-unit bottom margin whatever endY is passed.
        TableDrawer tableDrawer = RepeatedHeaderTableDrawer.builder()
                .contentStream(stream)
                .table(table)
                .startX(startX)
                .startY(startY)
                .endY(tbMargin_c)
                .numberOfRowsToRepeat(2)
        .build();

        try {
            // The suppliers give the drawer this document and a fresh page with the same media box
            // each time the table overflows; the last argument is the offset from the top of each
            // added page.
            tableDrawer.draw(() -> pdDocument, () -> new PDPage(mediaBox), tbMargin_c);
            // The Y position where drawing ended, measured on the last page used.
            finalY = tableDrawer.getFinalY();
        } catch (IOException e) {
            // Although we do not throw the exception, the table will likely be partially printed.
            String message = MessageFormat.format(TextI18n.getString("Io.PRODUCE.UNABLE_TO_CREATE"), "");
            Utility.logExceptionAndPost(e, message);
        } catch (IllegalArgumentException e) {
            // Although we do not throw the exception, the table will likely be partially printed.
            String message = MessageFormat.format(TextI18n.getString("Io.PRODUCE.UNABLE_TO_CREATE"), "Hint: retry with a different font if failure due to an unavailable character.");
            Utility.logExceptionAndPost(e, message);
        }
        // Stays null when drawing failed, so callers that continue from the returned position must
        // handle null.
        return finalY;
    }

    default Float drawTable(String headerTextRow1, TextCell tableCellRow2, String bodyText, PDDocument pdDocument, PDRectangle mediaBox, PDPageContentStream stream, float startX, float startY, float endY) {
        // String.lines splits on any line terminator, so each line of bodyText becomes one body
        // row; a null bodyText throws.
        return drawTable(headerTextRow1, tableCellRow2, bodyText.lines(), pdDocument, mediaBox, stream, startX, startY, endY);
    }

    default Float drawTable(String headerTextRow1, TextCell tableCellRow2, Stream<String> bodyLines, PDDocument pdDocument, PDRectangle mediaBox, PDPageContentStream stream, float startX, float startY, float endY) {
        Float finalY = null;
        ExportContext eContext = getExportContext();

        PDFont font = eContext.getFontRegular();
        Integer bodyFontSize = eContext.getBodyFontSize();
        // Passing null here defers the second row, so that the check below decides whether it is
        // added.
        Table.TableBuilder tb_c = createTableBuilder(headerTextRow1, null, font, bodyFontSize);

        if (tableCellRow2 != null) {
            // The second row is added only when the table starts below the top printable line. On
            // A4 that line is 841.89 - 40 = 801.89, so a table starting at 801.89 omits it, and
            // its first body line becomes the second repeated row.
            if (startY < mediaBox.getHeight() - tbMargin_c) {
                tb_c.addRow(Row.builder().add(tableCellRow2).build());
            }
        }

        bodyLines.forEach(l -> {
            // Each line is trimmed, and a blank line still yields a row with empty text.
            tb_c.addRow(createRow(l.trim()));
        });
        Table table = tb_c.build();

        finalY = drawTable(pdDocument, mediaBox, stream, table, startX, startY, tbMargin_c);

        return finalY;
    }

    /**
     * Return a numeric value representing the "cap height", or height of text without ascender or descender
     * @param font Font to use.
     * @param fontSize Size of font in points.
     * @return Target cap height in points.
     */
    static float getCapHeight(PDFont font, Integer fontSize) {
        // Font descriptor cap heights are in units of 1/1000 of the font size, so a cap height of
        // 700 at size 10 gives 0.7 * 10 = 7 points.
        return ((font.getFontDescriptor().getCapHeight()/1000) * fontSize);
    }

    /**
     * Return the vertical space to leave below a section break.
     * @param font Used to gauge font size for derivation of spacer breaks.
     * @return vertical spacing in units matching that of page settings.
     */
    static float getEndOfSectionSpacer(PDFont font) {
        // With a cap height of 700: 7 * 1.5 = 10.5 at body size 10.
        return (getCapHeight(font, Pdfable.bodyFontSize_c) * lineToRowFactor_c);
    }
    static float getEndOfSubSectionSpacer(PDFont font) {
        // With a cap height of 700: 8.4 * 1.5 = 12.6 at sub-heading size 12.
        return (getCapHeight(font, Pdfable.subHeadingFontSize_c) * lineToRowFactor_c);
    }
    static float getEndOfObjectSpacer(PDFont font) {
        // With a cap height of 700: 11.2 * 1.5 = 16.8 at heading size 16; outputDocument subtracts
        // this between objects that share a page.
        return (getCapHeight(font, Pdfable.headingFontSize_c) * lineToRowFactor_c);
    }

    /*
     * Static Pdfable methods.
     */

    /**
     * Print one or more pdfables. No document caching to file(s) performed.
     * @param pdfables
     */
    static ExportStatus printPdf(Collection<? extends Pdfable> pdfables, Boolean doConsolidatedDocument) {
        // Returns null for a null or empty collection, whereas create returns a failure status in
        // that case.
        ExportStatus status = null;
        if (pdfables != null && !pdfables.isEmpty()) {
            status = outputDocument(pdfables, null, doConsolidatedDocument);
            ResourceManager.postStatusNote(status.message());
        }
        return status;
    }

    static ExportStatus create(Collection<? extends Pdfable> pdfables, UiUtility.DestinationEnum destination, String initialFileName, Boolean doConsolidatedDocument) {
        ExportStatus status = null;
        long count = 0;
        // count is assigned inside the condition, so it stays 0 when the collection is null.
        if (pdfables != null && (count=pdfables.size()) > 0) {
            // Stream.sorted uses natural ordering, so the elements must be Comparable or sorting
            // throws ClassCastException.
            Collection<? extends Pdfable> sorted = pdfables.stream().sorted().collect(Collectors.toList());
            ArrayList<String> messages = new ArrayList<>();

            if (UiUtility.DestinationEnum.FILE.equals(destination)) {
                UiUtility.FormatEnum defOutputFormat = UiUtility.FormatEnum.PDF;
                // The first object after sorting names the class used in file names and messages.
                Pdfable firstP = sorted.iterator().next();
                String className = firstP.getClass().getSimpleName();

                Boolean doOutputFileSelection = Preference.getInstance().isOutputFileSelection();
                if (doConsolidatedDocument) {
                    // A single object is named by its descriptor; several objects share the class
                    // name.
                    String baseName = count==1 ? firstP.getDescriptor() : className;
                    String fileName = Strings.isNotBlank(initialFileName) ? initialFileName : DbVertexIf.createFilename(baseName, defOutputFormat);
                    status = outputDocument(sorted, fileName, doConsolidatedDocument);
                }
                // One document per element, thus need to change file name for each.
                else {
                    long exportedCount = 0;
                    Boolean compoundedSuccess = true;
                    StringBuffer sb = new StringBuffer();
                    ExportStatus individualStatus;
                    for (Pdfable p : sorted) {
                        individualStatus = null;

                        String exportedFileName = null;
                        if (doOutputFileSelection) {
                            SelectedFile selectedFile = p.getSelectedFileName();
                            // A non-null status from the selection becomes this object's result,
                            // and no file is written for it.
                            if ((individualStatus = selectedFile.status()) == null) {
                                // No overall user selection observed.
                                exportedFileName = selectedFile.fileName();
                            }
                        }
                        else {
                            // Without file selection, each object gets a generated name in PDF
                            // format.
                            exportedFileName = p.createFilename(defOutputFormat);
                        }
                        if (individualStatus == null) {
                            individualStatus = p.writePdf(exportedFileName);
                        }

                        // Each result is folded into sb and the running success flag, so one
                        // failure does not stop the remaining objects.
                        compoundedSuccess = Exportable.compoundStatus(sb, compoundedSuccess, individualStatus);

                        if (!individualStatus.success()) {
                            messages.add(individualStatus.message());
                        } else {
                            exportedCount++;
                        }
                    }
                    // Reports exportedCount out of count in the combined status.
                    status = Exportable.createStatus(compoundedSuccess, className, exportedCount, count, sb);
                }
            } else if (UiUtility.DestinationEnum.PRINTER.equals(destination)) {
                if (doConsolidatedDocument) {
                    status = outputDocument(sorted, null, doConsolidatedDocument);
                }
                else {
                    // Each object prints as its own document; failure messages are collected, and
                    // only the first is reported.
                    sorted.forEach(p -> {
                        ExportStatus iteratedStatus = p.printPdf();
                        if (!iteratedStatus.success()) {
                            messages.add(iteratedStatus.message());
                        }
                    });

                    // On full success, the message reports count out of count using the pluralised
                    // class name of the first sorted object.
                    status = messages.isEmpty() ? new ExportStatus(true, MessageFormat.format(TextI18n.getString("Io.PRINT.SUCCESS_MULTIPLE_DOCS"), count, count, Inflector.getInstance().pluralize(sorted.iterator().next().getClass().getSimpleName()))) :
                            new ExportStatus(false, messages.get(0));
                }
                // Posting happens only for printer output; a destination that is neither FILE nor
                // PRINTER leaves status null.
                ResourceManager.postStatusNote(status.message());
            }
        }
        else {
            status = new ExportStatus(false, MessageFormat.format(TextI18n.getString("System.UNABLE_TO_FINISH"), "nothing to export"));
        }
        return status;
    }

    /**
     * Assign a page number to each page of output file, using the given font.
     */
    static Boolean numberPages(PDDocument pdDocument, PDFont font) {
        // Reads ClassName from the metadata stream, so it must run after outputDocument has
        // written that entry.
        Boolean success = true;

        COSStream cosStream = pdDocument.getDocumentCatalog().getMetadata().getCOSObject();
        String title = Inflector.getInstance().pluralize(cosStream.getString(cosNameClassname_c));

        int pageCount = pdDocument.getNumberOfPages();
        for (int i = 0; i < pageCount; i++) {
            // Produces text such as "Page 3 - " followed by the pluralised class name.
            StringBuffer sb = new StringBuffer("Page ").append(Integer.toString(i+1)).append(" - ").append(title);

            // APPEND mode with compression keeps the page's existing content and draws the number
            // on top of it.
            try (PDPageContentStream cs = new PDPageContentStream(pdDocument, pdDocument.getPage(i),
                    PDPageContentStream.AppendMode.APPEND, true)) {
                // Apply page numbering
                cs.beginText();
                cs.setFont(font, bodyFontSize_c);
                cs.newLineAtOffset(pageNumberXPpMm_c, pageNumberYPpMm_c);
                cs.showText(sb.toString());
                cs.endText();
                cs.close();
            } catch (IOException e) {
                // A failure on one page is logged, and the remaining pages are still numbered.
                success = false;
                Utility.logException(e);
            }
        }
        return success;
    }

    /**
     * Method for outputting one or more pdfable objects.
     * @param printables
     * @param fileName
     */
    static ExportStatus outputDocument(Collection<? extends Pdfable> printables, String fileName, Boolean doConsolidatedDocument) {
        boolean success = true;
        String message = null;

        // The document starts with one A4 page, and generation begins on that page.
        PDDocument pdDocument = openDocument();
        PDPage page = pdDocument.getPage(0);
        PDRectangle mediaBox = page.getMediaBox();
        String className = "Unknown";
        String descriptor = "Unknown";
        // A non-blank file name means save; anything else means print.
        boolean saveOp = Strings.isNotBlank(fileName);
        String canonicalPath = "";

        ExportContext eContext = null;

        int exportCount = 0;
        int printableCount = printables.size();

        // We establish the page context as defined by the (first) printable.
        if (printableCount > 0) {
            // Only the first printable's context is reset here, and only that context is used for
            // the spacing between objects.
            Pdfable p = printables.iterator().next();
            eContext = p.getExportContext();
            eContext.setY(yTopPrintableInMm_c);
            className = p.getClass().getSimpleName();

            // Note: If overall object list is heterogeneous, the descriptor reflects the first occurrence only.
            if (Substitute.class.isAssignableFrom(p.getClass())) {
                // Substitutes are described by their food descriptor instead of getDescriptor.
                descriptor = ((Substitute) p).getFoodDescriptor();
            } else {
                descriptor = p.getDescriptor();
            }
        }

        // Whether each object of a consolidated document starts on a new page.
        Preference preference = Preference.getInstance();
        Boolean printPerPage = preference.isOutputPerPage();

        try {

            PDPageContentStream cs = new PDPageContentStream(pdDocument, page);

            Iterator<? extends Pdfable> it = printables.iterator();
            // The loop stops at the first generatePdf that returns false, so later objects are not
            // generated.
            while (it.hasNext() && success) {
                Pdfable p = it.next();
                if (p.generatePdf(pdDocument, mediaBox, cs)) {
                    exportCount++;
                    // A new page is started only when more objects remain and either separate
                    // documents are wanted or the per-page preference is set. In both cases every
                    // object still goes into this single PDF. With 3 objects consolidated and the
                    // preference off, all three share pages, separated by the end-of-object
                    // spacer.
                    if (it.hasNext() && ((!doConsolidatedDocument) || printPerPage)) {
                        cs.close();
                        page = new PDPage(mediaBox);
                        pdDocument.addPage(page);

                        cs = new PDPageContentStream(pdDocument, page);
                        eContext.setY(yTopPrintableInMm_c);
                    } else {
                        eContext.setY(eContext.getY() - getEndOfObjectSpacer(eContext.getFontRegular()));
                    }
                } else {
                    success = false;
                }
            }
            // Closes the last content stream so the page content is complete before closeDocument
            // saves or prints.
            cs.close();

            if (saveOp) {
                File exportFile = new File(fileName);
                // The canonical path is stored in the metadata and used in the multi-document save
                // message.
                canonicalPath = exportFile.getCanonicalPath();
            }
        } catch (IOException e) {
            // An IOException is only logged; success keeps its value, and the metadata and closing
            // steps still run.
            Utility.logException(e);
        }
        // Record the export state in the document metadata, read back by closeDocument().
        COSStream cosStream = pdDocument.getDocumentCatalog().getMetadata().getCOSObject();
        // These entries pass the outcome to closeDocument, which reads them back under the same
        // keys.
        cosStream.setString(cosNameDescriptor_c, descriptor);
        cosStream.setString(cosNameFilename_c, saveOp ?  canonicalPath : "");
        cosStream.setBoolean(cosNameDisposition_c, success);
        cosStream.setString(cosNameClassname_c, className);
        cosStream.setInt(cosNameExportCount_c, exportCount);
        cosStream.setInt(cosNamePrintableCount_c, printableCount);

        // Page numbering and the actual save or print happen inside this call.
        ExportStatus closeStatus = closeDocument(pdDocument);

        // A failed close overrides an otherwise successful generation.
        if (success) {

            // Messages are chosen by object count, save versus print, and consolidated versus
            // separate documents.
            if (printableCount==1) {
                message =  saveOp ?
                        MessageFormat.format(TextI18n.getString("Io.SAVE.SUCCESS"), descriptor, fileName) :
                        MessageFormat.format(TextI18n.getString("Io.PRINT.SUCCESS"), className, descriptor);
            }
            else {
                String pluralizedClassName = Inflector.getInstance().pluralize(className);
                if (doConsolidatedDocument) {
                    message = saveOp ?
                        MessageFormat.format(TextI18n.getString("Io.SAVE.SUCCESS_MULTIPLE_MOS"), exportCount, printableCount, pluralizedClassName, fileName) :
                        MessageFormat.format(TextI18n.getString("Io.PRINT.SUCCESS_MULTIPLE_MOS"), exportCount, printableCount, pluralizedClassName);
                }
                else {
                    message = saveOp ?
                            MessageFormat.format(TextI18n.getString("Io.SAVE.SUCCESS_MULTIPLE_DOCS"), exportCount, printableCount, pluralizedClassName, canonicalPath) :
                            MessageFormat.format(TextI18n.getString("Io.PRINT.SUCCESS_MULTIPLE_DOCS"), exportCount, printableCount, pluralizedClassName);
                }
            }
        } else {
            message = MessageFormat.format(TextI18n.getString(saveOp ? "Io.SAVE.FAILURE" : "Io.PRINT.FAILURE"), className, descriptor);
        }
        // When generation succeeded but closing failed, the close status is returned; when
        // generation failed, the close status is discarded.
        return success && !closeStatus.success() ? closeStatus : new ExportStatus(success, message);
    }

    /**
     * Open a new (blank) document with page tracking metadata.
     * @return Writable document — first page is accessible.
     */
    static PDDocument openDocument() {
        PDDocument pdDocument = new PDDocument();
        // A4 is about 595.28 by 841.89 points, matching the PpMm constants.
        PDRectangle mediaBox = PDRectangle.A4;

        PDPage page = new PDPage(mediaBox);
        pdDocument.addPage(page);

        // The metadata holding pdf status data is acquired once and will continue to be used throughout this document's life.
        pdDocument.getDocumentCatalog().setMetadata(new PDMetadata(pdDocument));

        return pdDocument;
    }

    /**
     * To complete processing, provide the mandatory page count and closure operations.
     * @return Exitstatus including boolean success indicator and message as to same.
     */
    static ExportStatus closeDocument(PDDocument pdDocument) {
        Boolean success = false;

        COSStream cosStream = pdDocument.getDocumentCatalog().getMetadata().getCOSObject();
        // The fallback values apply when outputDocument did not write an entry.
        String descriptor = cosStream.getString(cosNameDescriptor_c,"");
        String fileName = cosStream.getString(cosNameFilename_c,"");
        boolean disposition = cosStream.getBoolean(cosNameDisposition_c, false);
        String className = cosStream.getString(cosNameClassname_c,"");
        Integer exportCount = cosStream.getInt(cosNameExportCount_c, 0);
        Integer printableCount = cosStream.getInt(cosNamePrintableCount_c, 0);

        // This default message is kept whenever success stays false.
        String message = MessageFormat.format(TextI18n.getString("System.UNABLE_TO_FINISH"), fileName);
        try {
            // Numbering runs before saving or printing, so the output includes the page numbers.
            numberPages(pdDocument, fontHelvetica_c);
            // Nothing is saved or printed unless at least one object was exported and generation
            // was marked successful.
            if (exportCount > 0 && disposition) {
                if (Strings.isNotBlank(fileName)) {
                    pdDocument.save(fileName);
                    // The document is closed here only after a save.
                    pdDocument.close();
                    success = true;
                }
                else {
                    success=Utility.print(pdDocument);
                }
            }
        } catch (IOException | NullPointerException e) {
            Utility.logExceptionAndPost(e, message);
        }
        // Replaces the default message only on success.
        if (success) {
            message = printableCount == 1 ?
                    MessageFormat.format(TextI18n.getString("Controller.EXPORTED_SINGLE"), className, descriptor, fileName) :
                    MessageFormat.format(TextI18n.getString("Controller.EXPORTED_MULTIPLE"), exportCount, printableCount, Inflector.getInstance().pluralize(className), fileName);
            // Turns a success back into failure when no object was counted.
            if (exportCount < 1 || printableCount < 1) {
                success = false;
            }
        }
        return new ExportStatus(success, message);
    }

    static ExportStatus write(Collection<? extends Exportable> exportables, String fileName, Boolean doConsolidatedDocument){
        // Objects that are not Pdfable are dropped silently, and the rest go to create for file
        // output.
        Collection<? extends Pdfable> pdfables = exportables.stream()
                .filter(e -> Pdfable.class.isAssignableFrom(e.getClass()))
                .map(e -> (Pdfable)e)
                .collect(Collectors.toList());
        ExportStatus status = create(pdfables, UiUtility.DestinationEnum.FILE, fileName, doConsolidatedDocument);
        return status;
    }

    static Boolean isEmbeddedFont(String fontName) {
        // A plain list lookup: only names in embeddedFonts_c count as embedded.
        return embeddedFonts_c.contains(fontName);
    }

    static List<String> getSupportedOutputFonts() {
        List<String> supported = new LinkedList<>();
        FontFileFinder fontFinder = new FontFileFinder();
        // FontFileFinder scans the system font locations and returns the URIs of the font files it
        // finds.
        List<URI> uris = fontFinder.find();

        Iterator<String> it = outputFonts_c.iterator();
        while (it.hasNext()) {
            String fontName = it.next();
            // An embedded font needs no installed file and is always listed.
            if (isEmbeddedFont(fontName)) {
                supported.add(fontName);
                continue;
            }

            int count = 0;
            String fontRegularUriName = fontName + Pdfable.regularTypeExtension_c;
            String fontItalicUriName = fontName + Pdfable.italicTypeExtension_c;
            Iterator<URI> it2 = uris.iterator();
            while (it2.hasNext()) {
                File f = new File(it2.next());
                String systemAvailableFontName = f.getName();
                // File names are compared ignoring case, so notosans-regular.ttf also matches.
                if (fontRegularUriName.equalsIgnoreCase(systemAvailableFontName)
                        || fontItalicUriName.equalsIgnoreCase(systemAvailableFontName)) {
                    count++;
                }
            }
            // Exactly two matching files are required; for example, finding NotoSans-Regular.ttf
            // and NotoSans-Italic.ttf once each gives 2, and the font is listed.
            if (count == 2) {
                supported.add(fontName);
            }
        }
        return supported;
    }
}
