/*
 * Writes a list of records to a CSV or Excel (xlsx) stream, with filename overloads that open a
 * file and delegate to the stream versions. Both writers follow the same path: they print a header
 * from the column list, then normalize each record into a map, pass it to the exporter closure for
 * in-place edits, and write one value per column in column order. Options such as the delimiter,
 * quote, sheet name, labels and date formats come from the exportProperties map. Each writer
 * closes the stream it is given when it finishes.
 */
package lorlatia.commons.importexport

import lorlatia.commons.utils.ObjectUtils

import groovy.util.logging.Slf4j

import java.time.LocalDate
import java.time.LocalDateTime

import org.apache.commons.csv.CSVFormat
import org.apache.commons.csv.CSVPrinter
import org.apache.poi.ss.usermodel.CellStyle
import org.apache.poi.ss.usermodel.CreationHelper
import org.apache.poi.ss.usermodel.FillPatternType
import org.apache.poi.ss.usermodel.Font
import org.apache.poi.ss.usermodel.HorizontalAlignment
import org.apache.poi.ss.usermodel.IndexedColors
import org.apache.poi.ss.util.CellRangeAddress
import org.apache.poi.xssf.streaming.SXSSFCell
import org.apache.poi.xssf.streaming.SXSSFRow
import org.apache.poi.xssf.streaming.SXSSFSheet
import org.apache.poi.xssf.streaming.SXSSFWorkbook

@Slf4j
public class ExportUtils {

    static void toCsv(String filename, List recordset, List<String> columns = [],
                      Map exportProperties = [:], Closure exporter = { return null }) {
        log.info("EXPORTING FILE '${filename}'")
        outputStreamFromFilename(filename).withCloseable { toCsv(it, recordset, columns, exportProperties, exporter) }
    }

    static void toCsv(OutputStream os, List recordset, List<String> columns = [],
                      Map exportProperties = [:], Closure exporter = { return null }) {
        // A missing or null delimiter falls back to the comma of CSVFormat.DEFAULT; any other
        // value is used as its string form.
        String delimiter = exportProperties.get('delimiter') == null ? CSVFormat.DEFAULT.getDelimiterString() :
                exportProperties.get('delimiter') as String
        Character quote = null
        // Quoting has three cases: an absent key uses the default double quote; a key present with
        // a Groovy-false value such as null, '' or false turns quoting off; anything else is cast
        // to a Character.
        if (!exportProperties.containsKey('quote')) {
            quote = CSVFormat.DEFAULT.getQuoteCharacter()
        } else {
            def val = exportProperties.get('quote')
            if (!val) {
                quote = null
            } else {
                quote = val as Character
            }
        }
        log.info("Writing CSV with delimiter: '$delimiter', quote: '$quote'")
        // Rows end with CRLF whatever the platform line separator is.
        CSVFormat csvFormat = CSVFormat.Builder.create().setDelimiter(delimiter).setQuote(quote).setRecordSeparator("\r\n").
                setIgnoreEmptyLines(true).get()
        PrintWriter writer = new PrintWriter(os)
        CSVPrinter printer = new CSVPrinter(writer, csvFormat)
        // The header uses the raw column names; labels apply only to the Excel export.
        printer.printRecord(columns)
        for (record in recordset) {
            // The default exporter is a non-null closure and so counts as true, which means every
            // record is normalized unless the caller passes null explicitly.
            if (exporter) {
                Map normalizedRow
                if (record in Map) {
                    // A Map record is used as it is, not copied, so edits made by the exporter
                    // change the caller's map.
                    normalizedRow = record
                } else {
                    normalizedRow = [:]
                    // The id is always looked up so the exporter can read it, but it is printed
                    // only if 'id' is also one of the columns.
                    normalizedRow.put('id', ObjectUtils.getValue(record, 'id'))
                    for (column in columns) {
                        def value = ObjectUtils.getValue(record, column)
                        normalizedRow[column] = value
                    }
                }
                // The closure's return value is ignored; it takes effect only by mutating
                // normalizedRow.
                exporter.call(normalizedRow)
                record = normalizedRow
            }
            for (column in columns) {
                // Without an exporter, non-map records are read through Groovy subscript property
                // access.
                def value = record[column]
                printer.print(value)
            }
            printer.println()
        }
        writer.flush()
        // Closing the writer also closes the OutputStream it wraps.
        writer.close()
    }

    static void toExcel(String filename, List recordset, List<String> columns = [],
                        Map exportProperties = [:], Closure exporter = { return null }) {
        log.info("EXPORTING FILE '${filename}'")
        outputStreamFromFilename(filename).withCloseable { toExcel(it, recordset, columns, exportProperties, exporter) }
    }

    static void toExcel(OutputStream os, List recordset, List<String> columns = [],
                          Map exportProperties = [:], Closure exporter = { return null }) {
        String sheetName = exportProperties.get('sheetName') ?: 'Export'
        Map labels = exportProperties.get('labels') as Map ?: [:]

        // SXSSF streams rows to temporary storage instead of keeping the whole sheet in memory.
        SXSSFWorkbook workbook = new SXSSFWorkbook()
        SXSSFSheet sheet = workbook.createSheet(sheetName)
        CreationHelper creationHelper = workbook.getCreationHelper()

        // These are Excel number-format codes, not Java formatter patterns.
        String dateTimeFormat = exportProperties.get('dateTimeFormat') ?: "yyyy-MM-dd H:mm:ss"
        CellStyle dateTimeCell = workbook.createCellStyle()
        short dateTimeStyle = creationHelper.createDataFormat().getFormat(dateTimeFormat)
        dateTimeCell.setAlignment(HorizontalAlignment.CENTER)
        dateTimeCell.setDataFormat(dateTimeStyle)

        String dateFormat = exportProperties.get('dateFormat') ?: "yyyy-MM-dd"
        CellStyle dateCell = workbook.createCellStyle()
        short dateStyle = creationHelper.createDataFormat().getFormat(dateFormat)
        dateCell.setAlignment(HorizontalAlignment.CENTER)
        dateCell.setDataFormat(dateStyle)

        CellStyle numberCell = workbook.createCellStyle()
        numberCell.setAlignment(HorizontalAlignment.CENTER)

        CellStyle booleanCell = workbook.createCellStyle()
        booleanCell.setAlignment(HorizontalAlignment.CENTER)

        // Without explicit columns, take the keys of the first record
        if (recordset && !columns) {
            columns = recordset[0].collect { it['key'] }
        }

        // Freezes the first row so the header stays visible while scrolling.
        sheet.createFreezePane(0, 1)

        // The auto-filter spans the header row from the first column to the last, for example
        // columns A to C when there are three columns; without columns there is no filter.
        int lastCol = columns.size() - 1
        if (lastCol >= 0) {
            CellRangeAddress filterRange = new CellRangeAddress(0, 0, 0, lastCol)
            sheet.setAutoFilter(filterRange)
        }

        CellStyle headerStyle = workbook.createCellStyle()
        headerStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex())
        headerStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND)
        headerStyle.setAlignment(HorizontalAlignment.CENTER)

        Font font = workbook.createFont()
        font.setBold(true)
        headerStyle.setFont(font)

        SXSSFRow headerRow = sheet.createRow(0)
        Integer col = 0
        for (column in columns) {
            // A label mapped to null falls back to the column name.
            String label = labels[column] == null ? column : labels[column]
            SXSSFCell c = headerRow.createCell(col)
            c.setCellValue(label)
            c.setCellStyle(headerStyle)
            col++
        }
        Integer row = 1
        for (record in recordset) {
            SXSSFRow sheetRow = sheet.createRow(row)
            if (exporter) {
                Map normalizedRow
                if (record in Map) {
                    normalizedRow = record
                } else {
                    normalizedRow = [:]
                    normalizedRow.put('id', ObjectUtils.getValue(record, 'id'))
                    for (column in columns) {
                        def value = ObjectUtils.getValue(record, column)
                        normalizedRow[column] = value
                    }
                }
                exporter.call(normalizedRow)
                record = normalizedRow
            }
            col = 0
            for (column in columns) {
                SXSSFCell c = sheetRow.createCell(col)
                def value = record[column]
                // Groovy-false values such as null, 0, false and empty strings leave the cell
                // blank.
                if (value) {
                    // A Groovy switch on a Class uses assignability, so subclasses also match; for
                    // example, Integer matches Number.class and java.sql.Timestamp matches
                    // Date.class.
                    switch  (value.getClass()) {
                        case LocalDateTime.class:
                            c.setCellValue(value)
                            c.setCellStyle(dateTimeCell)
                            break
                        case LocalDate.class:
                            c.setCellValue(value)
                            c.setCellStyle(dateCell)
                            break
                        // java.util.Date uses the date-only style, so any time part is stored but
                        // not shown.
                        case Date.class:
                            c.setCellValue(value)
                            c.setCellStyle(dateCell)
                            break
                        case Boolean.class:
                            c.setCellValue(value)
                            c.setCellStyle(booleanCell)
                            break
                        case Number.class:
                            c.setCellStyle(numberCell)
                            // Numbers are stored as Excel doubles; for example, BigDecimal 12.50
                            // is written as 12.5.
                            c.setCellValue(value as Double)
                            break
                        default:
                            // Any other type is written as text through its string form.
                            c.setCellValue(value as String)
                    }
                }
                col++
            }
            row++
        }
        workbook.write(os)
        // Deletes the temporary files that hold the streamed rows.
        workbook.dispose()
        os.flush()
        os.close()
    }

    /**
     * The FileOutputStream creates the file or truncates an existing one, and it throws if the
     * file cannot be opened.
     */
    static private FileOutputStream outputStreamFromFilename(String filename) {
        File file = new File(filename)
        return new FileOutputStream(file)
    }

}
