/*
 * Reads CSV or Excel data row by row, turns each row into a map from column name to cell value,
 * and passes that map to a caller-supplied closure. The filename overloads open a FileInputStream
 * and delegate to the stream overloads. The CSV overload that takes no columns first reads the
 * header record, opening the file a second time to import. Both formats skip lines before startAt
 * (default 2, which passes over a header) and stop after stopAt when it is positive. Each importer
 * exception is caught per row, logged through logError and counted, so one bad row does not stop
 * the rest.
 */
package lorlatia.commons.importexport

import lorlatia.commons.utils.LogUtils
import groovy.util.logging.Slf4j
import org.apache.commons.csv.CSVFormat
import org.apache.commons.csv.CSVParser
import org.apache.commons.csv.CSVRecord
import org.apache.commons.lang3.time.StopWatch
import org.apache.poi.ss.usermodel.Cell
import org.apache.poi.ss.usermodel.CellType
import org.apache.poi.ss.usermodel.Row
import org.apache.poi.ss.usermodel.Sheet
import org.apache.poi.ss.usermodel.Workbook
import org.apache.poi.ss.usermodel.WorkbookFactory

@Slf4j
class ImportUtils {
	static void fromCsv(String filename, List<String> columns, Map importProperties = [:], Closure importer) {
		log.info("IMPORTING FILE '${filename}'")
		inputStreamFromFilename(filename).withCloseable { fromCsv(it, columns, importProperties, importer) }
	}

	/**
	 * Reads only the first non-empty record and returns its fields as column names; the startAt
	 * property does not apply here. An empty file makes next() throw NoSuchElementException.
	 */
	static List<String> columnsFromCsv(String filename, Map importProperties = [:]) {
		initializeCsvImportProperties(importProperties)

		String delimiter = importProperties['delimiter']
		Character quote = importProperties['quote']

		FileInputStream is = inputStreamFromFilename(filename)

		InputStreamReader reader = new InputStreamReader(is)

		CSVFormat csvFormat = CSVFormat.Builder.create()
				.setDelimiter(delimiter)
				.setQuote(quote)
				.setRecordSeparator("\r\n")
				.setIgnoreEmptyLines(true)
				.get()

		List<String> columns = []
		try {
			CSVParser records = csvFormat.parse(reader)
			CSVRecord record = records.iterator().next()
			columns.addAll(record.toList())
		} finally {
			is.close()
		}

		return columns
	}

	static void fromCsv(String filename, Map importProperties = [:], Closure importer) {
		List columns = columnsFromCsv(filename, importProperties)
		fromCsv(filename, columns, importProperties, importer)
	}

	static void fromCsv(InputStream is, List<String> columns, Map importProperties = [:], Closure importer) {
		initializeCsvImportProperties(importProperties)

		Integer startAt = importProperties['startAt'] as Integer
		Integer stopAt = importProperties['stopAt'] as Integer
		String delimiter = importProperties['delimiter']
		Character quote = importProperties['quote']

		log.info("Reading CSV with delimiter: '${delimiter}', quote: '${quote}', starting at line: '${startAt}'")

		InputStreamReader reader = new InputStreamReader(is)

		CSVFormat csvFormat = CSVFormat.Builder.create()
				.setDelimiter(delimiter)
				.setQuote(quote)
				.setRecordSeparator("\r\n")
				.setIgnoreEmptyLines(true)
				.get()

		StopWatch sw = new StopWatch()
		sw.start()

		Integer line = 1
		Integer success = 0
		Integer error = 0

		CSVParser records = csvFormat.parse(reader)
		for (CSVRecord record : records) {
			if (line < startAt) {
				line++
				continue
			}

			LinkedHashMap rowToImport = [:]

			Integer colPosition = 0
			for (String column : columns) {
				// For a record shorter than the column list, colPosition stops advancing, so an
				// error is logged for each remaining column and those keys are absent from the
				// map. Fields beyond the column list are ignored.
				if (colPosition > record.size() - 1) {
					log.error("Expecting ${columns.size()} columns but row contains ${record.size()} columns")
					continue
				}

				String s = record.get(colPosition)
				rowToImport[column] = s
				colPosition++
			}

			log.trace("PROCESSING ROW: ${rowToImport}")
			try	{
				importer.call(rowToImport)
				success++
			} catch (Exception e) {
				logError(line, rowToImport, importProperties, e)
				error++
			}

			line++

			if (stopAt > 0 && line > stopAt) break
		}

		is.close()

		sw.stop()
		log.info("IMPORTED ${success + error} ROWS IN ${sw.toString()} (SUCCESS: ${success}, ERROR: ${error})")
	}

	/**
	 * Writes defaults back into the passed map, so a caller's own map is changed. Because of the
	 * elvis operator, a startAt of 0 becomes 2, and stopAt 0 means no limit. A missing quote key
	 * gets the default quote character. A present but Groovy-false quote becomes null, which turns
	 * quoting off. Any other value is coerced to a Character.
	 */
	private static void initializeCsvImportProperties(Map importProperties) {
		importProperties.put('startAt', importProperties.get('startAt') ?: 2)
		importProperties.put('stopAt', importProperties.get('stopAt') ?: 0)
		importProperties.put('delimiter', importProperties.get('delimiter') == null ? CSVFormat.DEFAULT.delimiterString : importProperties.get('delimiter'))
		if (!importProperties.containsKey('quote')) {
			importProperties.put('quote', CSVFormat.DEFAULT.quoteCharacter)
		} else {
			if (!importProperties.get('quote')) {
				importProperties.put('quote', null)
			} else {
				importProperties.put('quote', importProperties.get('quote') as Character)
			}
		}
	}

	static void fromExcel(String filename, List<String> columns, Map importProperties = [:], Closure importer) {
		log.info("IMPORTING FILE '${filename}'")
		inputStreamFromFilename(filename).withCloseable { fromExcel(it, columns, importProperties, importer) }
	}

	static void fromExcel(InputStream is, List<String> columns, Map importProperties = [:], Closure importer) {
		String sheetName = importProperties['sheetName'] ?: ''
		// Excel defaults are applied to local variables only, so the caller's map is left
		// unchanged here.
		Integer startAt = importProperties['startAt'] as Integer ?: 2
		Integer stopAt = importProperties['stopAt'] as Integer ?: 0
		List booleanColumns = importProperties['booleanColumns'] as List ?: []
		List trueValues = importProperties['trueValues'] as List ?: ['true']
		List falseValues = importProperties['falseValues'] as List ?: ['false']

		StopWatch sw = new StopWatch()
		sw.start()
		Workbook wb = WorkbookFactory.create(is)

		// A named sheet is looked up by name; without a name, the first sheet is used.
		Sheet sheet = sheetName ? wb.getSheet(sheetName) : wb.getSheetAt(0)

		Integer line = 1
		Integer success = 0
		Integer error = 0

		// The sheet iterator yields only rows that exist in the file, so line counts iterated rows
		// rather than the sheet's own row numbers.
		for (Row row : sheet) {
			LinkedHashMap rowToImport = [:]

			for (Cell cell : row) {
				// Cells of lines before startAt are passed over one by one; the check at the end
				// of the row then keeps the importer from being called for them.
				if (line < startAt) continue

				// The columns list is indexed by the cell's column position. An index past its end
				// gives null, and a null or empty name drops that cell.
				String field = columns[cell.columnIndex]

				if (field) {
					def value = null
					CellType type = cell.getCellType()
					// Numeric cells give a double. Cell types not listed here, such as formula or
					// error cells, yield null.
					switch (type) {
						case CellType.BOOLEAN:
							value = cell.getBooleanCellValue()
							break
						case CellType.NUMERIC:
							value = cell.getNumericCellValue()
							break
						case [CellType.STRING, CellType.BLANK]:
							value = cell.getStringCellValue()
							break
						default:
							log.error("CANNOT DETERMINE VALUE TYPE AT LINE ${line} FROM FIELD '${field}', RETURNING null")
							value = null
							break
					}

					// Only columns listed in booleanColumns are mapped, and only when the raw
					// value appears in trueValues or falseValues. Any other value passes through
					// unchanged.
					if (field in booleanColumns && value in trueValues) {
						rowToImport[field] = true
						continue
					}

					if (field in booleanColumns && value in falseValues) {
						rowToImport[field] = false
						continue
					}

					rowToImport[field] = value
				}
			}

			if (line >= startAt) {
				log.trace("PROCESSING ROW: ${rowToImport}")
				try	{
					importer.call(rowToImport)
					success++
				} catch (Exception e) {
					logError(line, rowToImport, importProperties, e)
					error++
				}
			}

			line++

			if (stopAt > 0 && line > stopAt) break
		}

		wb.close()
		is.close()

		sw.stop()
		log.info("IMPORTED ${success + error} ROWS IN ${sw.toString()} (SUCCESS: ${success}, ERROR: ${error})")
	}

	/**
	 * Builds one multi-line message with the line number, the row map, all import properties and,
	 * when given, the exception's stack trace.
	 */
	private static logError(Integer line, Map rowToImport, Map importProperties, Exception e = null) {
		def errorMsg = "ERROR IMPORTING LINE: ${line}\n - ROW: ${rowToImport}\n - Properties: ${importProperties}\n"

		if (e) {
			errorMsg += " - Exception: ${LogUtils.logStackTrace(e)}\n"
		}

		errorMsg += '\n'

		log.error(errorMsg)
	}

	private static FileInputStream inputStreamFromFilename(String filename) {
		File file = new File(filename)
		return new FileInputStream(file)
	}
}
