/*
 * Checks that ImportUtils reads CSV files, CSV streams and xlsx files written by ExportUtils,
 * passing each row to a closure as a map keyed by column name. The tests cover header-derived
 * columns, custom delimiters, the startAt/stopAt line range, short rows, boolean mapping and
 * skipped columns. The last test shows that a row whose closure throws is logged to System.err
 * while the other rows are still imported.
 */
package lorlatia.commons.importexport

import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ImportUtilsTest {

	@TempDir
	File dir

	/**
	 * Each call overwrites the same in.csv in this test's temporary folder.
	 */
	File csvFile(String text) {
		File file = new File(dir, 'in.csv')
		file.text = text
		return file
	}

	@Test
	void columnsFromCsvReadsTheHeader() {
		// A quoted delimiter stays inside the column name.
		assert ImportUtils.columnsFromCsv(csvFile('a;"b;c"\r\n1;2\r\n').path, [delimiter: ';']) == ['a', 'b;c']
	}

	@Test
	void fromCsvFileTakesColumnsFromTheHeader() {
		List rows = []
		ImportUtils.fromCsv(csvFile('name,age\r\nann,30\r\n"b,ob",41\r\n').path) { rows << it }
		assert rows == [[name: 'ann', age: '30'], [name: 'b,ob', age: '41']]
	}

	@Test
	void fromCsvStreamHonoursDelimiterStartStopAndShortRows() {
		InputStream is = new ByteArrayInputStream('skip;me\n1;a\n2\n3;c\n'.bytes)
		List rows = []
		ImportUtils.fromCsv(is, ['n', 's'], [delimiter: ';', startAt: 2, stopAt: 3]) { rows << it }
		assert rows == [[n: '1', s: 'a'], [n: '2']]
	}

	@Test
	void fromExcelMapsBooleansDropsUnnamedColumnsAndStartsAt() {
		File xlsx = new File(dir, 'in.xlsx')
		List records = [[id: 'x', flag: 'Y', n: 1], [id: 'y', flag: 'N', n: 2], [id: 'z', flag: 'maybe', n: 3]]
		ExportUtils.toExcel(xlsx.path, records, ['id', 'flag', 'n'], [sheetName: 'Rows'])
		List rows = []
		// A null column name drops the first column. startAt 3 skips the header and the 'x'
		// record. 'maybe' matches neither list and stays text, and numbers come back as doubles.
		ImportUtils.fromExcel(xlsx.path, [null, 'flag', 'n'], [sheetName: 'Rows', startAt: 3,
				booleanColumns: ['flag'], trueValues: ['Y'], falseValues: ['N']]) { rows << it }
		assert rows == [[flag: false, n: 2d], [flag: 'maybe', n: 3d]]
	}

	@Test
	void aFailingRowIsLoggedWithItsStackTraceAndTheOthersAreImported() {
		PrintStream err = System.err
		ByteArrayOutputStream log = new ByteArrayOutputStream()
		// Captures the error log. The finally block restores the real stream even if an assertion
		// inside the import fails.
		System.err = new PrintStream(log, true)
		List rows = []
		try {
			ImportUtils.fromCsv(csvFile('n\r\n1\r\nbad\r\n3\r\n').path) { Map row ->
				if (row.n == 'bad') throw new IllegalStateException('no number')
				rows << row.n
			}
		} finally {
			System.err = err
		}
		assert rows == ['1', '3']
		String text = log.toString()
		assert text.contains('ERROR IMPORTING LINE: 3')
		assert text.contains('java.lang.IllegalStateException: no number')
		assert text.contains('\tat lorlatia.commons.importexport.ImportUtils.fromCsv(')
	}
}
