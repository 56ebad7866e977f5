/*
 * Generates a Java constants class from the first sheet of an .xls sheet read through
 * SimpleXLSReader. Each row is classified by its column 0 value: marker rows become banner comment
 * lines, and other filled rows become `public static String` constants. The source is built in one
 * buffer and only written once every row has been handled. It is written as UTF-8 to
 * `<outputRoot>/<package path>/<className>.java`, and the directories are created if needed.
 */
package com.draledex.commonlib.util.xls;

import com.draledex.commonlib.util.AssignChecker;
import com.draledex.commonlib.util.IOUtil;

import java.io.File;

public class ConstantsBuilder {
	public static void process( String excelFile, String outputRootDirName, String packageName, String className ) throws Exception {
		// 엑셀파일 읽기
		SimpleXLSReader sh = new SimpleXLSReader( excelFile );
		// The count runs to the last row index plus one, so gap rows are visited too; for them
		// getCellValue returns null.
		int rowCount = sh.getRowCount();
		
		StringBuffer sb = new StringBuffer();
		sb.append( new StringBuffer( "package " ).append( packageName ).append( ";\n" ).toString() );
		sb.append( new StringBuffer( "public class " ).append( className ).append( "{\n" ).toString() );
		
		for( int i = 0; i < rowCount; i++ ) {
			// Any exception while handling a row is swallowed, so a bad row is skipped and the
			// loop carries on with the next one.
			try {
				// Column 0 decides the row kind: "필드" opens a banner, "테이블" adds a line to it,
				// "설명" closes it, "코드" is a header row that is skipped, and any other value is a
				// code.
				String val = sh.getCellValue( i, 0 );
				if( AssignChecker.isEmpty( val ) ) {
				}
				else if( val.equals( "필드" ) ) {
					sb.append( "////////////////////////////////////////////////////////////////////////////////////////\n" );
					sb.append( "//\n" );
					// Newlines are removed from column 1 so the text stays on the one generated
					// comment line.
					sb.append( new StringBuffer( "// 필드 : " ).append( sh.getCellValue( i, 1 ).replaceAll( "\\n", "" ) ).append( "\n" ).toString() );
				}
				else if( val.equals( "테이블" ) ) {
					sb.append( new StringBuffer( "// 테이블 : " ).append( sh.getCellValue( i, 1 ).replaceAll( "\\n", "" ) ).append( "\n" ).toString() );
				}
				else if( val.equals( "설명" ) ) {
					sb.append( new StringBuffer( "// 설명 : " ).append( sh.getCellValue( i, 1 ).replaceAll( "\\n", "" ) ).append( "\n" ).toString() );
					sb.append( "//\n" );
					sb.append( "////////////////////////////////////////////////////////////////////////////////////////\n" );
				}
				else if( !val.equals( "코드" ) && AssignChecker.isAssigned( val ) ) {
					// This re-reads the same cell as val; e.g. a row "A01", "Active",
					// "STATUS_ACTIVE" yields `public static String STATUS_ACTIVE = "A01";
					// //Active`.
					String code = sh.getCellValue( i, 0 );
					String desc = sh.getCellValue( i, 1 );
					String name = sh.getCellValue( i, 2 );
					// Rows where the code, the description or the name is empty produce no constant.
					if( AssignChecker.isAssigned( new String[] { code, desc, name } ) ) {//여백인 경우는 무시한다.
						sb.append( "public static String " );
						sb.append( name );
						sb.append( " = " );
						sb.append( new StringBuffer( "\"" ).append( code ).append( "\";" ).toString() );
						// CR and LF are stripped because a line break would end the generated `//`
						// comment and spill the rest of the text into code.
						sb.append( new StringBuffer( " //" ).append( desc.replaceAll( "[\\r\\n]", "" ) ).append( "\n" ).toString() );
					}
				}
			}
			catch( Exception e ) {
				//무시
			}
		}
		
		sb.append( "}//class" );
		
		//파일에 쓰기
		String outDirName = outputRootDirName.replaceAll( "\\\\", "/" );
		if( !outDirName.endsWith( "/" ) ) {
			outDirName = new StringBuffer( String.valueOf( outDirName ) ).append( "/" ).toString();
		}
		outDirName = new StringBuffer( String.valueOf( outDirName ) ).append( packageName.replaceAll( "[.]", "/" ) ).toString();
		File outDir = new File( outDirName );
		if( !outDir.exists() ) {
			outDir.mkdirs();
		}
		// The path is made absolute and given a trailing platform separator, so the file name can
		// be joined directly.
		outDirName = outDir.getAbsolutePath();
		if( !outDirName.endsWith( File.separator ) ) {
			outDirName = new StringBuffer( String.valueOf( outDirName ) ).append( File.separator ).toString();
		}
		IOUtil.writeStringToFile( new StringBuffer( String.valueOf( outDirName ) ).append( className ).append( ".java" ).toString(), sb.toString(), "UTF-8" );
	}
	
	public static void main( String[] args ) throws Exception {
		
		process( "../XM_CONTENTS_MALL/doc_product/002.설계/컨텐츠몰 엔터티 코드정의서.xls", "./src", "com.draledex.kiosk.server.constant", "EntityCodeConstants" );
		System.out.println( "done" );
	}
}
