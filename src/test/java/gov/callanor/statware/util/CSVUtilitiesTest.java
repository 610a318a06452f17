/*
 * Tests CSVUtilities.importCSV by writing small CSV files to fresh temporary directories and
 * reading back the HSSF workbook. One test checks how cells are typed. The other imports
 * repeatedly into one workbook to check how sheet names are derived and deduplicated.
 */
package gov.callanor.statware.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.nio.file.Files;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellType;
import org.junit.Test;

public class CSVUtilitiesTest {

	/**
	 * Each call makes a new temporary directory, so files with the same name never overwrite each
	 * other.
	 */
	private static File csv(String name, String content) throws Exception {
		File f = new File(Files.createTempDirectory("csv").toFile(), name);
		Files.writeString(f.toPath(), content);
		return f;
	}

	@Test
	public void csvBecomesASheetOfNumbersAndUnquotedText() throws Exception {
		// Unquoted 0.25 should be numeric but quoted "5" should stay text, so quoting, not
		// content, decides the cell type.
		File f = csv("data.csv", "\"Prey\",\"Score\"\r\nP1,0.25\r\n\"P2\",\"5\"\r\n");
		HSSFSheet sheet = CSVUtilities.importCSV(f.getPath()).getSheet("data");
		assertEquals("Prey", sheet.getRow(0).getCell(0).getStringCellValue());
		assertEquals("Score", sheet.getRow(0).getCell(1).getStringCellValue());
		assertEquals(CellType.NUMERIC, sheet.getRow(1).getCell(1).getCellType());
		assertEquals(0.25, sheet.getRow(1).getCell(1).getNumericCellValue(), 0);
		assertEquals("P2", sheet.getRow(2).getCell(0).getStringCellValue());
		assertEquals("5", sheet.getRow(2).getCell(1).getStringCellValue());
	}

	@Test
	public void sheetNamesAreUniqueShortAndValid() throws Exception {
		File f = csv("data.csv", "1\n");
		HSSFWorkbook wb = CSVUtilities.importCSV(f.getPath(), CSVUtilities.importCSV(f.getPath()));
		wb = CSVUtilities.importCSV(f.getPath(), wb, "data");
		CSVUtilities.importCSV(csv("a_name_that_is_longer_than_thirty_one.csv", "1\n").getPath(), wb);
		// The second copy stays within 31 characters by shortening the base before appending " 2".
		CSVUtilities.importCSV(csv("a_name_that_is_longer_than_thirty_one.csv", "1\n").getPath(), wb);
		CSVUtilities.importCSV(csv("c:\\temp\\x[1].csv", "1\n").getPath(), wb);
		assertEquals(6, wb.getNumberOfSheets());
		String[] names = {"data", "data 2", "data 3", "a_name_that_is_longer_than_thir",
				"a_name_that_is_longer_than_th 2", "ctempx1"};
		for (int i = 0; i < names.length; i++)
			assertEquals(names[i], wb.getSheetName(i));
		// A non-CSV file should return the same workbook without adding a sheet.
		assertSame(wb, CSVUtilities.importCSV(csv("notes.txt", "1\n").getPath(), wb));
		assertEquals(6, wb.getNumberOfSheets());
	}
}
