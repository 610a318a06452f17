/*
 * Loads comma-separated text files into an Excel binary workbook, adding one sheet per file. The
 * two-argument form takes the sheet name from the file name without its ".csv" ending, and the
 * three-argument form reads the whole file, splits it into lines and fields, and fills one cell
 * per field. Every sheet name passes through getUniqueSheetName first. A path not ending in ".csv"
 * returns the workbook unchanged, or a new empty one if none was given.
 */
package gov.callanor.statware.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

public class CSVUtilities {
	
	
	public static HSSFWorkbook importCSV(String path) throws IOException{
		return importCSV(path, null);
	}
	
	public static HSSFWorkbook importCSV(String path, HSSFWorkbook workbook) throws IOException{
		
		if(workbook == null){
			workbook = new HSSFWorkbook();
		}
			
		File fin = new File(path);
		String name = fin.getName();
		if(!name.endsWith(".csv")){
			return workbook;
		}
		// For "sales.csv" the base name is "sales".
		return importCSV(path, workbook, getUniqueSheetName(name.substring(0, name.length() - 4), workbook));
	
	}
	
	public static HSSFWorkbook importCSV(String path, HSSFWorkbook workbook, String sheetName) throws IOException{
		
		if(workbook == null){
			workbook = new HSSFWorkbook();
		}
		if(!path.endsWith(".csv")){
			return workbook;
		}
		
		HSSFSheet sheet = workbook.createSheet(getUniqueSheetName(sheetName, workbook));
		
		String file = readFile(path);
		String[] lines = file.split("\n"); 
		for(int r = 0; r < lines.length; r++){
			// Row index equals line index, so a blank line inside the file becomes a row with one
			// empty text cell.
			HSSFRow row = sheet.createRow(r);
			//TODO How to handle data with commas in the text fields?
			String[] cellCSVIn = lines[r].trim().split(",");
			for(int c = 0; c < cellCSVIn.length; c++){
				HSSFCell cell = row.createCell(c);
				// Numeric cells where the text parses as a double, otherwise text with quotes removed
				try{
					// "3.5" becomes numeric, while a quoted "\"42\"" fails to parse and is stored
					// as the text 42.
					double val = Double.valueOf(cellCSVIn[c]).doubleValue();
					cell.setCellValue(val);
				} catch(NumberFormatException e){
					cell.setCellValue(cellCSVIn[c].replace("\"", ""));
				}
			}
		}
		
		return workbook;
		
	}
	
	private static String getUniqueSheetName(String name, HSSFWorkbook book){
		//Sheet names must be < 32 chars long and cannot contain
		//the characters \ / * ? [ ] :
		name = name.substring(0, Math.min(name.length(), 31)).replaceAll("[\\\\/\\*\\?\\[\\]:]", "");
		String newName = name;
		int iteration = 1;
		if(book == null){
			return newName;
		}
		// The counter starts at 2, so a taken "sales" becomes "sales 2", then "sales 3", with the
		// base cut short enough to stay within 31 characters.
		while(book.getSheet(newName) != null){
			String suffix = " " + ++iteration;
			newName = name.substring(0, Math.min(name.length(), 31 - suffix.length())) + suffix;
		}
		return newName;
	}
	
	private static String readFile(String path) throws IOException{
		File file = new File(path);
		FileInputStream in = new FileInputStream(file);
		try{
			byte[] buf = new byte[512];
			int len = 0;
			// Decoded at once after the last read, so a character split between two reads stays whole.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			while((len = in.read(buf, 0, buf.length)) > 0){
				bytes.write(buf, 0, len);
			}
			// Bytes are decoded with the platform default charset.
			return bytes.toString();
		} finally{
			in.close();
		}
	}

}
