/*
 * Opens an .xls workbook from a path or a stream and exposes only its first sheet, returning cell
 * contents as strings. Callers loop rows up to getRowCount and read cells with getCellValue, which
 * returns null for a missing row, a missing cell or a blank cell.
 */
package com.draledex.commonlib.util.xls;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

public class SimpleXLSReader {
	HSSFSheet sheet;
	
	public SimpleXLSReader( String xlsFileName ) throws IOException {
		this( new FileInputStream( xlsFileName ) );
	}
	
	public SimpleXLSReader( InputStream xlsFileStream ) throws IOException {
		POIFSFileSystem fs = new POIFSFileSystem( xlsFileStream );
		HSSFWorkbook wb = new HSSFWorkbook( fs );
		// Only sheet 0 is kept, and every later sheet is ignored.
		sheet = wb.getSheetAt( 0 );		
	}
	
	/**
	 * The last row index plus one, gaps included, so every filled row is below the count.
	 */
	public int getRowCount() {
		// The physical-row check makes a sheet with no rows report 0 instead of relying on
		// getLastRowNum alone.
		return sheet.getPhysicalNumberOfRows() == 0 ? 0 : sheet.getLastRowNum() + 1;
	}
	
	public HSSFRow getRow( int rowNo ) {
		return sheet.getRow( rowNo );
	}
	
	public String getCellValue( int rowNo, int cellNo ) {
		HSSFRow row = sheet.getRow( rowNo );
		return row == null ? null : getCellValue( row, cellNo );
	}
	
	public String getCellValue( HSSFRow row, int cellNum ) {
		String value = null;
		// The index is narrowed to short to match this HSSF getCell signature.
		HSSFCell cell = row.getCell( (short) cellNum );
		
		if( cell != null ) {
			switch( cell.getCellType() ) {
			      case HSSFCell.CELL_TYPE_FORMULA:
			        // Formula cells give the formula text, not its computed result.
			        value = cell.getCellFormula().trim();
			        break;
			      case HSSFCell.CELL_TYPE_NUMERIC:
			        // Numbers are truncated to long, so 12.0 gives "12" and 3.7 gives "3"; dates
			        // come back as their serial number.
			        value = String.valueOf( (long) cell.getNumericCellValue() );
			        break;
			      case HSSFCell.CELL_TYPE_STRING:
			        value = cell.getStringCellValue().trim();
			        break;
			      case HSSFCell.CELL_TYPE_BLANK:
			        // A blank cell leaves value null, the same result as a missing cell.
			        break;
			      case HSSFCell.CELL_TYPE_ERROR:
			        value = String.valueOf( cell.getErrorCellValue() ).trim();
			        break;
			      case HSSFCell.CELL_TYPE_BOOLEAN:
			        value = String.valueOf( cell.getBooleanCellValue() ).trim();
			        break;
			}
		}
		return value;
	}
}
