/*
 * Exercises Apache POI workbook writing with three independent tests that main runs in order.
 * test1 puts one number into a new sheet. test2 reads two CSV files as text through readFile and
 * copies each into its own sheet, storing numbers as numbers and everything else as text. test3
 * nests CSVUtilities.importCSV calls so the workbook from each inner call is handed to the next
 * one. Each test writes its own .xls file under c:\temp.
 */
package gov.callanor.statware.proteomics.proteinassociation;

import gov.callanor.statware.util.CSVUtilities;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * Tests methods in the POI library to:
 * 
 * 1. create an excel workbook
 * 2. add several tabs
 * 3. copy the data from .csv files output by the protein association 
 *    tool to a single .xls file
 */
public class TestExcel {
	
	public void test1() throws Exception {
		HSSFWorkbook wb = new HSSFWorkbook();
		HSSFSheet sheet1 = wb.createSheet("First sheet");
		
		// Row and cell indexes are zero-based, so the value .3 lands in the third row and fourth
		// column (D3).
		HSSFRow row = sheet1.createRow(2);
		HSSFCell cell = row.createCell(3);
		cell.setCellValue(.3);
		
		FileOutputStream fileOut = new FileOutputStream("c:\\temp\\workbook.xls");
		wb.write(fileOut);
		fileOut.close();
	}
	
	public void test2() throws Exception {
		String content = readFile("c:\\temp\\output_file_triads.csv");
		
		HSSFWorkbook wb = new HSSFWorkbook();
		HSSFSheet sheet = wb.createSheet("output_file_triads");
		
		// split the string by newlines
		String[] content_array = content.split("\n");

		// Line i of the file becomes row i, and the fields split on each comma become cells 0, 1,
		// 2 and so on.
		for(int i=0; i<content_array.length; i++) {
			HSSFRow row = sheet.createRow(i);
			
			String[] row_data = content_array[i].split(",");
			for (int j = 0; j < row_data.length; j++) {
			  HSSFCell cell = row.createCell(j);
				
			  try {
			  	// A field such as "0.25" is stored as a numeric cell, while one that
			  	// Double.valueOf rejects, such as a header name, falls back to a text cell.
			  	double value = Double.valueOf(row_data[j]).doubleValue();
			  	cell.setCellValue(value);
			  }
			  catch(NumberFormatException nfe) {
			  	cell.setCellValue(row_data[j]);
			  }
			}
			
		}
			
		// add another tab
		content = readFile("c:\\temp\\output_file_density.csv");
		
		sheet = wb.createSheet("output_file_density");
		// split the string by newlines
		content_array = content.split("\n");
		
		for (int i = 0; i < content_array.length; i++) {
      HSSFRow row = sheet.createRow(i);
						
			String[] row_data = content_array[i].split(",");
			for (int j = 0; j < row_data.length; j++) {
        HSSFCell cell = row.createCell(j);
        
        try {
        	double value = Double.valueOf(row_data[j]).doubleValue();
        	cell.setCellValue(value);
        }
        catch(NumberFormatException nfe) {
        	cell.setCellValue(row_data[j]);
        }
      }
    }
		
		FileOutputStream fileOut = new FileOutputStream("c:\\temp\\csv_test.xls");
		wb.write(fileOut);
		fileOut.close();
	}
	
	public void test3() throws IOException {
		// The innermost call reads the triads file, and its workbook goes to the density call,
		// whose result goes to the points call.
		HSSFWorkbook wb = CSVUtilities.importCSV("c:\\temp\\INS_global_disp_points.csv",
				                 CSVUtilities.importCSV("c:\\temp\\output_file_density.csv",
				                 CSVUtilities.importCSV("c:\\temp\\output_file_triads.csv")));
		FileOutputStream fileOut = new FileOutputStream("c:\\temp\\csv_test2.xls");
		wb.write(fileOut);
		fileOut.close();
  }
		
	public String readFile(String filePath) throws IOException {
		FileInputStream in = new FileInputStream(new File(filePath));
		
		// put the contents of the file into a string, decoded at once so that a character split
		// between two reads stays whole
		byte[] buffer = new byte[512];
		int bytesRead = 0;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Bytes are gathered until read reports end of file, and toString then decodes them with
		// the platform default charset.
		while((bytesRead = in.read(buffer,0,buffer.length)) > 0)
			bytes.write(buffer, 0, bytesRead);
		in.close();
		
		return bytes.toString();
	}

	public static void main(String[] args) throws Exception {
		TestExcel test = new TestExcel();
		
		// Exceptions propagate out of main, so a missing input file stops every test after the one
		// that failed.
		test.test1();
		test.test2();
		test.test3();
	}

}
