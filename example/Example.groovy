/*
 * Exports a few records to CSV and xlsx in a temporary folder, then imports both files back and
 * prints the rows it gets. Run it as the README shows.
 */
import lorlatia.commons.importexport.ExportUtils
import lorlatia.commons.importexport.ImportUtils

import java.time.LocalDate

File dir = File.createTempDir()
String csv = new File(dir, 'people.csv').path
String xlsx = new File(dir, 'people.xlsx').path

List records = [
		[name: 'Grace', born: LocalDate.of(1906, 12, 9), active: true],
		[name: 'Alan, M.', born: LocalDate.of(1912, 6, 23), active: false],
]
List<String> columns = ['name', 'born', 'active']

ExportUtils.toCsv(csv, records, columns)
ExportUtils.toExcel(xlsx, records, columns, [sheetName: 'People', labels: [name: 'Name']])

println "CSV rows from ${csv}:"
ImportUtils.fromCsv(csv) { Map row -> println "  ${row}" }

println "Excel rows from ${xlsx}:"
ImportUtils.fromExcel(xlsx, columns, [sheetName: 'People']) { Map row -> println "  ${row}" }
