/*
 * Runs TestExcel.main, which reads three fixed csv names and writes three .xls workbooks, then
 * opens the workbooks with Apache POI to check cells and sheet names. The inputs are written
 * first, and all six files are deleted in finally whether or not the assertions pass.
 */
package gov.callanor.statware.proteomics.proteinassociation;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Test;

/** TestExcel's fixed c:\temp names are file names in the working directory here. */
public class TestExcelTest {

	private static HSSFWorkbook read(String name) throws Exception {
		try (FileInputStream in = new FileInputStream(name)) {
			// The workbook is fully loaded before try-with-resources closes the stream.
			return new HSSFWorkbook(in);
		}
	}

	@Test
	public void writesTheWorkbooks() throws Exception {
		String[] inputs = {"c:\\temp\\output_file_triads.csv", "c:\\temp\\output_file_density.csv", "c:\\temp\\INS_global_disp_points.csv"};
		String[] outputs = {"c:\\temp\\workbook.xls", "c:\\temp\\csv_test.xls", "c:\\temp\\csv_test2.xls"};
		try {
			for (String input : inputs)
				Files.writeString(new File(input).toPath(), "Prey,Value\nP1,0.5\n");
			TestExcel.main(new String[0]);
			// Row and cell indexes are zero-based, so this reads the third row, fourth cell.
			assertEquals(0.3, read(outputs[0]).getSheet("First sheet").getRow(2).getCell(3).getNumericCellValue(), 0);
			assertEquals(0.5, read(outputs[1]).getSheet("output_file_density").getRow(1).getCell(1).getNumericCellValue(), 0);
			HSSFWorkbook wb = read(outputs[2]);
			assertEquals(3, wb.getNumberOfSheets());
			// Sheet names are the input paths without backslashes, colon and .csv:
			// c:\temp\output_file_triads.csv becomes ctempoutput_file_triads.
			assertEquals("ctempoutput_file_triads", wb.getSheetName(0));
			assertEquals("P1", wb.getSheet("ctempINS_global_disp_points").getRow(1).getCell(0).getStringCellValue());
		} finally {
			for (String name : inputs) new File(name).delete();
			for (String name : outputs) new File(name).delete();
		}
	}
}
