package org.prisavel.cuttingboard.io.formats.csv;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.logging.log4j.util.Strings;
import org.prisavel.cuttingboard.utility.Utility;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An object whose (provisioning) data can be read from CSV files.
 */
public interface CsvAbled {

    /**
     * Description of one CSV file to import
     *
     * @param fileName file system path, or class path resource name when no such file exists
     * @param hasHeader whether the first row holds the column headers
     * @param headerEnum enumeration of the columns, which tells the importer the file layout
     * @param format CSV dialect; null means {@link CSVFormat#DEFAULT}
     */
    public record ImportMetaData(String fileName, Boolean hasHeader, Class<? extends Enum<?>> headerEnum, CSVFormat format) {
    }

    /**
     * Columns of the USDA FNDDS "Portions and Weights" table; toString gives the column header
     */
    public enum ConversionsUsdaFnddsColHdrEnum {
        FoodCode_c(0, "Food code"),
        FoodDescription_c(1, "Main food description"),
        wweiaCategoryNumber_c(2, "WWEIA Category number"),
        sequenceNumber_c(4, "Seq num"),
        portionDescription_c(5, "Portion description"),
        portionWeight_c(6, "Portion weight (g)");

        private final int columnIndex;
        private final String header;

        ConversionsUsdaFnddsColHdrEnum(int columnIndex, String header) {
            this.columnIndex = columnIndex;
            this.header = header;
        }

        public int getColumnIndex() {
            return columnIndex;
        }

        @Override
        public String toString() {
            return header;
        }
    }

    public Collection<ImportMetaData> getImportMetaData();

    /**
     * Import the provisioning CSV data of this importable
     *
     * @return the imported objects; empty (never null) when the file is missing
     */
    public List<? extends CsvAbled> importProvisioningCsv();

    // Default Methods
    /**
     * Read every row of the described CSV file, header row included
     *
     * @param md file description
     * @return the rows as arrays of cell texts; empty when the file is missing or unreadable
     */
    default List<String[]> importRecords(ImportMetaData md) {
        Logger logger = LoggerFactory.getLogger(getClass());
        List<String[]> records = new ArrayList<>();
        String fileName = (md != null) ? md.fileName() : null;
        if (Strings.isNotBlank(fileName)) {
            CSVFormat format = (md.format() != null) ? md.format() : CSVFormat.DEFAULT;
            File file = new File(fileName);
            try (InputStream is = file.isFile() ? Files.newInputStream(file.toPath()) : CsvAbled.class.getResourceAsStream(fileName)) {
                if (is != null) {
                    try (Reader reader = new InputStreamReader(is, StandardCharsets.UTF_8); CSVParser parser = format.parse(reader)) {
                        for (CSVRecord record : parser) {
                            String[] values = record.values();
                            if (records.isEmpty() && values.length > 0 && values[0].startsWith("\uFEFF")) {
                                values = values.clone();
                                values[0] = values[0].substring(1);
                            }
                            records.add(values);
                        }
                    }
                    if (logger.isDebugEnabled()) {
                        logger.debug("{} CSV record(s) read from {}", records.size(), fileName);
                    }
                }
                else {
                    if (logger.isInfoEnabled()) {
                        logger.info("No CSV file or resource, {}, to import", fileName);
                    }
                }
            }
            catch (IOException | UncheckedIOException | IllegalStateException e) {
                // a malformed file is logged and yields the rows read so far
                Utility.logException(e);
            }
        }
        return records;
    }
}
