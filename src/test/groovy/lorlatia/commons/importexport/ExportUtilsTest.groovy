/*
 * Checks what ExportUtils writes, both to a file path and to a stream. CSV output is compared as
 * exact text, including quoting and CRLF line ends. The xlsx bytes are read back with POI to check
 * header labels, the sheet name, typed cells and date formats. The last test passes plain objects
 * with a row closure, to show that each object reaches the closure as a map before it is written.
 */
package lorlatia.commons.importexport

import org.apache.poi.ss.usermodel.Sheet
import org.apache.poi.ss.usermodel.WorkbookFactory
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

import java.time.LocalDate
import java.time.LocalDateTime

class ExportUtilsTest {

	static class Person {
		String name
		Integer age
	}

	@TempDir
	File dir

	static Sheet firstSheet(byte[] xlsx) {
		return WorkbookFactory.create(new ByteArrayInputStream(xlsx)).getSheetAt(0)
	}

	@Test
	void toCsvWritesHeaderAndQuotedCrlfRowsToAFile() {
		File file = new File(dir, 'out.csv')
		ExportUtils.toCsv(file.path, [[a: 1, b: 'x,y'], [a: 2, b: 'z']], ['a', 'b'])
		assert file.text == 'a,b\r\n1,"x,y"\r\n2,z\r\n'
	}

	@Test
	void toExcelWritesLabelsSheetNameAndTypedCellsAndLeavesNoTemporaryFiles() {
		File poiFiles = new File(System.getProperty('java.io.tmpdir'), 'poifiles')
		// Counts POI's streaming temp files; the `?: []` covers a folder that is missing, where
		// listFiles returns null.
		Closure<Integer> sheetFiles = { (poiFiles.listFiles() ?: []).count { it.name.startsWith('poi-sxssf') } }
		int before = sheetFiles()
		ByteArrayOutputStream os = new ByteArrayOutputStream()
		Map record = [day: LocalDate.of(2026, 3, 4), at: LocalDateTime.of(2026, 3, 4, 5, 6, 7),
					  amount: 12.5, ok: true, blank: 0]
		// With an empty column list the header follows the record's keys in order, and a null
		// label falls back to the key, so 'at' keeps its own name.
		ExportUtils.toExcel(os, [record], [], [sheetName: 'Data', labels: [day: 'Day', at: null],
											   dateFormat: 'dd/mm/yyyy'])
		// An unchanged count shows that the export deleted the temporary sheet files it made.
		assert sheetFiles() == before
		Sheet sheet = firstSheet(os.toByteArray())
		assert sheet.sheetName == 'Data'
		assert sheet.getRow(0).collect { it.stringCellValue } == ['Day', 'at', 'amount', 'ok', 'blank']
		def cells = sheet.getRow(1)
		// The test expects a LocalDate to be stored as midnight of that day, using the given
		// dateFormat.
		assert cells.getCell(0).localDateTimeCellValue == LocalDateTime.of(2026, 3, 4, 0, 0)
		assert cells.getCell(0).cellStyle.dataFormatString == 'dd/mm/yyyy'
		assert cells.getCell(1).localDateTimeCellValue == record.at
		// A LocalDateTime gets this default pattern, because only dates take the dateFormat
		// option.
		assert cells.getCell(1).cellStyle.dataFormatString == 'yyyy-MM-dd H:mm:ss'
		assert cells.getCell(2).numericCellValue == 12.5d
		assert cells.getCell(3).booleanCellValue
		// The test expects zero to come out as an empty text cell.
		assert cells.getCell(4).stringCellValue == ''
	}

	@Test
	void objectsAreNormalizedThroughTheExporterWithoutAnIdProperty() {
		List people = [new Person(name: 'ann', age: 30), new Person(name: 'bob', age: 41)]
		ByteArrayOutputStream csv = new ByteArrayOutputStream()
		// The closure sees an 'id' key set to null for objects without one. Its upper-casing is
		// what gets written, and with no quote character the values appear bare.
		ExportUtils.toCsv(csv, people, ['name', 'age'], [delimiter: ';', quote: null]) { Map row ->
			assert row.containsKey('id') && row.id == null
			row.name = row.name.toUpperCase()
		}
		assert csv.toString() == 'name;age\r\nANN;30\r\nBOB;41\r\n'

		ByteArrayOutputStream xlsx = new ByteArrayOutputStream()
		ExportUtils.toExcel(xlsx, people, ['name', 'age'])
		// Row 0 is the header, so row 2 holds the second person.
		def row = firstSheet(xlsx.toByteArray()).getRow(2)
		assert row.getCell(0).stringCellValue == 'bob'
		assert row.getCell(1).numericCellValue == 41d
	}
}
