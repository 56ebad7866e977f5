package com.draledex.commonlib.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

public class StringUtil
{
	public static int getRemainderHour(int dateVal)
	{
		String date1 = String.valueOf(dateVal);
		String date2 = new SimpleDateFormat("yyyyMMddHH").format(new Date());
		if (isAssigned(date1))
		{
			if (date1.length() > 10) date1 = date1.substring(0, 10);
			if (date2.length() > 10) date2 = date2.substring(0, 10);
			if (Integer.parseInt(date1.substring(0, 4)) > Integer.parseInt(date2.substring(0, 4)))
			{
				return -1;
			}
			int val1 = Integer.parseInt(date1.substring(4, 6)) * 30 * 24 + Integer.parseInt(date1.substring(6, 8)) * 24 + Integer.parseInt(date1.substring(8, 10));
			int val2 = Integer.parseInt(date2.substring(4, 6)) * 30 * 24 + Integer.parseInt(date2.substring(6, 8)) * 24 + Integer.parseInt(date2.substring(8, 10));
			int diff = val1 - val2;
			if (diff > 0)
			{
				return 1;
			}
			else if (diff == 0)
			{
				return 1;
			}
			else
			{
				return val2 - val1;
			}
		}
		else
		{
			return -1;
		}
	}
	
	public static String getJavaScriptMsg(String src)
	{
		return ReplaceString(src, "\n", "\\n");
	}
	
	public static String getNoScriptStr(String src)
	{
		while(true)
		{
			String tmp = getCutStringIgnoreCase(src, "<script", "</script>");
			if(tmp.equals("")) break;
			src = ReplaceString(src, tmp, "");
		}

		return src;
	}
	
	public static String getNoTagStr(String src)
	{
		src = ReplaceString(src, "<", "&lt;");	
		src = ReplaceString( src, ">", "&gt;" );
		src = ReplaceString( src, "\"", "&quot;" );
		return src;
	}
	
	public static String getFormatNumber(long price, String format, String translate)
	{
		DecimalFormat myformatter = new DecimalFormat(format);
		String result = myformatter.format(price);
		if( isAssigned( translate ) )
			result = ReplaceString( result, ",", translate );
		return result;
	}
	
	public static String getFormatNumber(String price, String format, String translate)
	{
		long priceLong = 0;
		try{
			priceLong = Long.parseLong( price );
		}catch(Exception e){}
		
		return getFormatNumber( priceLong, format, translate );
	}

	public static int getOnlyIntValue( String src )
	throws Exception
	{
		if (! isAssigned(src) ) return 0;

		return Integer.parseInt(src.substring(0, src.lastIndexOf('.')));
	}
	
	public static String getGraduDate( String src )
	{
		int month = Integer.parseInt( src.substring( 4, 6 ) );
		if( month <= 8 && month > 0 )
			return new StringBuffer().append( Integer.parseInt( src.substring( 0, 4) ) - 1 ).append( "학년도  전기 학위수여대상자" ).toString();
		else
			return new StringBuffer().append( Integer.parseInt( src.substring( 0, 4) ) - 1 ).append( "학년도  후기 학위수여대상자" ).toString();
	}

	public static int byteLength(String str)
	{
		if(str == null) return 0;
		return str.getBytes().length;
	}

	public static String[] slice(String str, int size)
	{
		if(str == null) return new String[0];
		
		byte[] bytes = str.getBytes();
		int len = (bytes.length - 1) / size + 1;
		String[] sarrs = new String[len];

		for(int i = 0; i < len; i++)
		{
			int last = i + 1 == len ? bytes.length - i * size : size;
			sarrs[i] = new String(bytes, i * size, last);
		}

		return sarrs;
	}

	public static String[] hslice(String str, int size, boolean deleteLf)
	{
		if(str == null) return new String[0];
		
		Vector v = new Vector();
		StringBuffer buf = new StringBuffer();
		int klen = 0;
		
		for(int i = 0; i < str.length(); i++)
		{
			char ch = str.charAt(i);
			int clen = (ch > 0xff) ? 2 : 1;
			
			if((deleteLf && ch == '\n') || (klen + clen) > size)
			{
				v.add(buf.toString());

				buf.setLength(0);
				klen = 0;
			}

			if(deleteLf && (ch == '\r' || ch == '\n')) continue;
			buf.append(ch);
			klen += clen;
		}

		if(klen > 0) v.add(buf.toString());
		return (String[]) v.toArray(new String[v.size()]);
	}

	public static String[] toArray(Vector v)
	{
		String[] arrs = new String[v.size()];

		for(int i = 0; i < v.size(); i++)
			arrs[i] = (String) v.get(i);

		return arrs;
	}

	public static Vector toVector(String str)
	{
		Vector v = new Vector();
		int prev = 0, curr = 0;

		while(curr >= 0 && (curr = str.indexOf('\n', prev)) >= 0)
		{
			v.add(str.substring(prev, curr));
			prev = curr + 1;
		}

		v.add(str.substring(prev));
		return v;
	}

	public static String replace(String str, String src, String des)
	{
		if(str == null) return null;
		StringBuffer strBuf = new StringBuffer();
		int l = 0, r = 0;
		int offset = src.length();
		while((l = str.indexOf(src, r)) >= 0)
		{
			strBuf.append(str.substring(r, l));
			strBuf.append(des);
			r = l + offset;
		}
		strBuf.append(str.substring(r));
		return strBuf.toString();
	}

	public static String padl( String src, int max, char c )
	{
		if(src == null) src = "";
		StringBuffer buf = new StringBuffer();
		int min = Math.min(src.length(), max);
		buf.append(src.substring(0,min));
		for(int i = max - min; i > 0; i--)
			buf.insert(0, c);

		return buf.toString();
	}

	public static String padr( String src, int max, byte c )
	{
		byte[] bytes = new byte[max];
		Arrays.fill(bytes, c);
		if(src == null) return new String(bytes);

		byte[] sbytes = src.getBytes();
		System.arraycopy(sbytes, 0, bytes, 0, Math.min(sbytes.length, max));

		return new String(bytes);
	}

	public static String format(String fmt, int i)
	{
		return format(fmt, String.valueOf(i));
	}

	public static String format(String fmt, String str)
	{
		StringBuffer buf = new StringBuffer();
		int len = fmt.length();
		// the precision is kept from one '%' to the next
		int fmax = 0;

		for(int i = 0; i < len; i++)
		{
			char ch = fmt.charAt(i);
			if(ch != '%') {buf.append(fmt.charAt(i)); continue;}

			int fmin = i + 1;

			for(i = fmin; i < len; i++)
			{
				ch = fmt.charAt(i);
				if(Character.isDigit(ch)) continue;

				fmin = (fmin == i) ? 0 : Integer.parseInt(fmt.substring(fmin, i));
				break;
			}

			if(ch == '.')
			{
				fmax = i + 1;

				for(i = fmax; i < len; i++)
				{
					ch = fmt.charAt(i);
					if(Character.isDigit(ch)) continue;

					fmax = (fmax == i) ? 0 : Integer.parseInt(fmt.substring(fmax, i));
					break;
				}
			}

			String out;
			if(ch == 'd')
			{
				out = (str.length() < fmax) ? padl(str, fmax, '0') : str;
				if(fmin != 0) out = padl(out, fmin, ' ');
			}
			else if(ch == 's' && fmin != 0)
				out = padr(str, fmin, (byte) ' ');
			else
				out = str;

			buf.append(out);
		}

		return buf.toString();
	}

	public static int toInt(String src) {return toInt(src, 0);}
	public static String trim(String src) {return replace(src," ","");}
	
	public static int toInt(String str, int x)
	{
		if(str == null) return x;
		StringBuffer buf = new StringBuffer();

		for(int i = 0; i < str.length(); i++)
		{
			char ch = str.charAt(i);
			if(Character.isDigit(ch)) buf.append(ch);
			if(ch == '.') break;
		}

		try
		{
			return Integer.parseInt(buf.toString());
		}
		catch(NumberFormatException ex)
		{
			return x;
		}
	}
	
	/** 정수인지를 체크한다. */
	public static boolean isNumber( String src )
	{
		try
		{
			Integer.parseInt(src);
			return true;
		}
		catch(NumberFormatException ex)
		{
			return false;
		}
	}	

	public static String subKind(String str)
	{
		int i = str.length() - 1;
		for(; i >= 0; i--)
			if(! Character.isDigit(str.charAt(i))) break;

		return str.substring(0, i + 1);
	}

	public static String substring(String str, int start, int size)
	{
		if(str == null) return null;
		byte[] sbytes = str.getBytes();
		byte[] bytes = new byte[Math.min(byteLength(str) - start, size)];
		System.arraycopy(sbytes, start, bytes, 0, bytes.length);
		return new String(bytes);
	}
	
	public static String hsubstring(String str, int start, int size)
	{
		if(str == null) return null;
		int len = Math.min(byteLength(str) - start, size);
		byte[] orig = (byte[]) null;
		try { orig = str.getBytes("KSC5601"); } catch(UnsupportedEncodingException ex) {}
		if (isWaist(orig, start)) start++;
		if (isWaist(orig, start + len)) len--;
		byte[] bytes = new byte[len];
		System.arraycopy(orig, start, bytes, 0, len);
		return new String(bytes);
	}


	public static String substring(String str, int start)
	{
		byte[] sbytes = str.getBytes();
		byte[] bytes = new byte[sbytes.length - start];
		System.arraycopy(sbytes, start, bytes, 0, bytes.length);

		return new String(bytes);
	}
	
	/** 특정문자를 삭제한다. */
	public static String deleteChar(String src, char toChar)
	{
		StringBuffer buf = new StringBuffer();
		for(int i = 0; i < src.length(); i++)
		{
			char ch = src.charAt(i);
			if(ch == toChar) continue;
			buf.append(ch);
		}

		return buf.toString();
	}

	public static String patch(HttpServletRequest req, String str)
	{
		if(str == null) return str;
		String server = req.getClass().getName();
		String charset = req.getCharacterEncoding();

		if(charset != null)
		{
			if(charset.toLowerCase().equals("utf-8"))
				return toNative(str);

			return str;
		}

		if(server.indexOf("org.apache") != -1) //apache
			return toNative(str);

		if(server.indexOf("com.caucho") != -1) //resin
			return toNative(str);

		if(server.indexOf("com.iplanet") != -1)//sunone
			return str;

		if("GET".equalsIgnoreCase(req.getMethod()))
			return toNative(str);

		return str;
	}
	
	
	public static String getParameter( String src,String token) throws Exception
	{
		try
		{
			int start = src.indexOf(token+"=");
			int end = 0;
			
			if( start < 0 )
			{
				start = 0;
			}
			else
			{
				start = start+(token.length()+1);
				end = src.indexOf("&",start);
				if( end < 0 ) end = src.length();
			}
			
			return src.substring(start, end);
		}
		catch( Exception ex )
		{
			throw ex;
		}
	}
	
	public static String getParameter(HttpServletRequest req, String name)
	{
		return patch(req, req.getParameter(name));
	}

	public static String toNative(String str)
	{
		try {return new String(str.getBytes("8859_1"), "KSC5601");}
		catch(Exception ex) { return null; }
	}

	public static String toUnicode(String str)
	{
		try {return new String(str.getBytes("KSC5601"), "8859_1");}
		catch(Exception ex) { return null; }
	}

	public static String unicode(String str)
	{
		String str2 = null;
		try
		{
			str2 = new String(str.getBytes("KSC5601"));
			System.out.println("unicode " + str + " -> " + str2);
		}
		catch(Exception ex) {}
		return str2;
	}

	public static boolean assigned(String val)
	{
		return (val != null) && ! val.trim().equals("");
	}

	public static boolean isEmpty(String val)
	{
		return !assigned(val);
	}

	public static boolean isEmpty(String[] vals)
	{
		if((vals == null) || (vals.length == 0))
			return true;

		for(int i = 0; i < vals.length; i++)
			if(isEmpty(vals[i])) return true;

		return false;
	}

	static SimpleDateFormat sdf;
	public static void timeLog(String msg)
	{
		if(sdf == null) sdf = new SimpleDateFormat("hh:mm:ss");
		String date = sdf.format(new java.util.Date(System.currentTimeMillis()));
		System.out.println(date + ":" + msg);
	}

	public static String[] split(String delim, String text)
	{
		int prev = 0, curr = 0;
		if(text == null) return new String[0];
		char delimChar = delim.charAt(0);

		if(text.indexOf(delimChar) == -1 ||
		 (text.lastIndexOf(delimChar) == text.indexOf(delimChar) &&
		  text.lastIndexOf(delimChar) == text.length()))
		return new String[] {text};
		
		Vector v = new Vector();

		while((curr = text.indexOf(delim, prev)) != -1)
		{
			v.add(text.substring(prev,curr));
			prev = curr + delim.length();
		}

		String lastDelim = text.substring(prev);

		if(assigned(lastDelim)) v.add(lastDelim);
		return toArray(v);
	}

	public static String filter(String str)
	{
		if(str == null) return "";
		str = replace(str,"&","&amp;");
		str = replace(str,"\"","&quot;");
		str = replace(str,"<","&lt;");
		str = replace(str,">","&gt;");
		return str;
	}

	public static String getFileExt(String fileName)
	{
		if(fileName == null || fileName.length() < 1) return null;
		String ext = fileName.substring(fileName.length() - 3, fileName.length());
		if ("txt".equalsIgnoreCase(ext)) return "txt";    
		else if ("mp3".equalsIgnoreCase(ext)) return "mp3";
		else if ("hwp".equalsIgnoreCase(ext)) return "hwp";
		else if ("doc".equalsIgnoreCase(ext)) return "doc";
		else if ("ppt".equalsIgnoreCase(ext)) return "ppt";
		else if ("xls".equalsIgnoreCase(ext)) return "xls";
		else if ("pdf".equalsIgnoreCase(ext)) return "pdf";
		else if ("zip".equalsIgnoreCase(ext)) return "zip";
		else if ("mdb".equalsIgnoreCase(ext)) return "mdb";
		else if ("exe".equalsIgnoreCase(ext)) return "exe";
		else if ("gif".equalsIgnoreCase(ext)) return "img";
		else return "other";
	}

	public static String insertAnd(String src)
	{
		if(src == null) return src;
		StringBuffer target = new StringBuffer();
		StringTokenizer st = new StringTokenizer(src);
		while(st.hasMoreTokens())
		{
			target.append(st.nextToken());
			if(st.hasMoreTokens())
				target.append(" " + "and" + " ");
		}

		return target.toString();
	}

	public static String digitOnly(String src)
	{
		if(src == null) return null;
		StringBuffer buf = new StringBuffer();
		for(int i = 0; i < src.length(); i++)
		{
			char ch = src.charAt(i);
			if(Character.isDigit(ch)) buf.append(ch);
		}

		return buf.toString();
	}

	public static boolean isWhiteSpace(String src)
	{
		if(src == null) return true;
		if(src.length() == 0) return true;
		return isWhiteSpace(src.charAt(0));
	}

	public static boolean isWaist(byte[] str,int mark)
	{
		if(mark == 0) return false;
		int i;
		for(i=0;i<mark;i++){
			int h = str[i];			
			if (i + 1 < str.length) {
				int l = str[i + 1];
				if(-95 <= h && h <= -84 && -96 < l && l < -1)	//A1~AC|A1~FE
					i++;
				else if(-80 <= h && h <= -56 && -96 < l && l < -1)//B0~C8|A1~FE
					i++;
				else if(-54 <= h && h <= -3 && -96 < l && l < -1) //CA~FD|A1~FE
					i++;
			} else break;
		}

		if(i == mark) return false;
		return true;
	}

	public static String toString( Object o )
	throws IOException
	{
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		ObjectOutputStream os = new ObjectOutputStream(bout);
		os.writeObject(o);
		os.close();
		bout.close();
		
		return bout.toString("8859_1");
	}

	public static Object toObject( String str )
	throws IOException
	{
		ByteArrayInputStream bin = new ByteArrayInputStream(str.getBytes("8859_1"));
		ObjectInputStream is = new ObjectInputStream(bin);
		Object o;
		
		try
		{
			o = is.readObject();
		}
		catch( ClassNotFoundException ex )
		{
			throw new IOException(ex.getMessage());
		}

		is.close();
		bin.close();
		return o;
	}
	
	public static char toChar( String src )
	{
		if( src == null || src.length() == 0 ) return (char)0;
		return src.charAt(0);
	}

	/**
	 * 앞쪽에 반복되는 ch 를 제거한 나머지 문자열을 리턴한다.
	 */
	public static String subStrChar( String src, char ch )
	{
		for( int i = 0; i < src.length(); i++ )
		{
			char cur_char = src.charAt(i);
			if( cur_char != ch ){
				String cur_str = src.substring(src.indexOf(cur_char),src.length());
				return cur_str;
			}
		}
		return "";
	}


	public static byte[] HexToBinary( String src ) throws Exception
	{
		return HexToBinary( src.getBytes() );
	}

	public static byte[] HexToBinary( byte[] src ) throws Exception
	{
		byte[] rslt = new byte[src.length/2];

		try
		{
			for( int i = 0; i < src.length/2; i++ )
			{
		 		rslt[i] = (byte)(	( _HexCharToInt(src[i*2]) << 4 )
		 					+ _HexCharToInt(src[i*2 + 1]) );
			}
		}
		catch( Exception ex )
		{
			throw ex;
		}

		return rslt;
	}

	public static byte[] BinaryToHex( byte[] src ) throws Exception
	{
		return BinaryToHexString( src ).getBytes();
	}

	public static String BinaryToHexString( byte[] src ) throws Exception
	{
		StringBuffer buf = new StringBuffer();

		try
		{
			int intVal;

			for( int i = 0; i < src.length; i++ )
			{
				intVal = (int)( (src[i]) & 0xff );

				if( intVal < 16 ) buf.append( "0" );

				buf.append( Integer.toHexString( intVal ).toUpperCase() );
			}
		}
		catch( Exception ex )
		{
			throw ex;
		}

		return buf.toString();
	}
	
	public static String getDelimStr( String src,String delim) throws Exception
	{
		try
		{
			int start = src.indexOf(delim+"=");
			int end = 0;
			
			if( start < 0 )
			{
				start = 0;
			}
			else
			{
				start = start+(delim.length()+1);
				end = src.indexOf("&",start);
				if( end < 0 ) end = src.length();
			}
			
			return src.substring(start, end);
		}
		catch( Exception ex )
		{
			throw ex;
		}
	}
	
	public static void displayCalendar()
	{
		Calendar cal = Calendar.getInstance();
		System.out.print("오늘 : ");
		System.out.print(cal.get(Calendar.YEAR)+ "년 ");
		System.out.print((cal.get(Calendar.MONTH) +1)+ "월 ");
		System.out.println(cal.get(Calendar.DATE)+"일");
		System.out.println("이 달의 마지막 날의 날짜 : "+cal.getActualMaximum( Calendar.DAY_OF_MONTH ) );
	 System.out.println("\n 1(일) 2(월) 3(화) 4(수) 5(목) 6(금) 7(토)"  );
	 cal.set( Calendar.DATE, cal.getActualMaximum( Calendar.DAY_OF_MONTH ) );
	 System.out.println("이 달의 마지막 날의 요일 : "+cal.get(Calendar.DAY_OF_WEEK));
	 cal.set( Calendar.DATE , 1);
	 System.out.println("이 달의 첫번째 날의 요일 : "+ cal.get( Calendar.DAY_OF_WEEK ) );
		
	}
	/**
	 * 시스템현재시간을 yyyy-mm-dd-HH-mi 로 포맷하여 리턴한다..
	 */
	public static String getNowDate()
	{
		String rtnStr = "";
		
		Calendar cal = Calendar.getInstance();
		String year = String.valueOf( cal.get( Calendar.YEAR ) );
		String month = String.valueOf( cal.get( Calendar.MONTH ) + 1 );
		String day = String.valueOf( cal.get( Calendar.DATE ) );
		String hour = String.valueOf( cal.get( Calendar.HOUR_OF_DAY ) );
		String minute = String.valueOf( cal.get( Calendar.MINUTE ) );
		
		if( month.length() == 1 )
			month = new StringBuffer().append( "0" ).append( month ).toString();
		if( day.length() == 1 )
			day = new StringBuffer().append( "0" ).append( day ).toString();
		if( hour.length() == 1 )
			hour = new StringBuffer().append( "0" ).append( hour ).toString();
		if( minute.length() == 1 )
			minute = new StringBuffer().append( "0" ).append( minute ).toString();
		
		rtnStr = new StringBuffer().append( year ).append( "-" ).append(month ).append( "-" ).append(day ).append( "-" ).append( hour ).append( "-" ).append( minute ).toString();
		
		return rtnStr;
		
	}
	
	 /**
	  * 날자에 hour(시) 를 더한 값을 리턴한다..
	  *  nowDate -> yyyy-mm-dd-HH-mi 형식의 포맷된 날자 (없으면 현재날자)
	  *  hour -> 몇시간 후의 날자
	  *  format -> '-' 형태의 구분자가 필요한 경우.
	  */
	 public static String getAddedDate( String nowDate, int hour, String format ) throws ParseException
	 {
	   if( !StringUtil.isAssigned( nowDate ) ) nowDate = StringUtil.getNowDate();
	   
	   // 원본 날자 
	   nowDate = StringUtil.ReplaceString( nowDate, "-", "" );
	   SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmm");
	   Date nowDateD = formatter.parse(nowDate);                                            
	   
	   Calendar calendar = Calendar.getInstance();
	   calendar.setTime( nowDateD );
	   calendar.add( Calendar.HOUR, hour );
	   
	   
	   String addedDate = formatter.format( calendar.getTime() );
	   if( StringUtil.isAssigned( format ) )
	   {
	     addedDate = new StringBuffer().append(addedDate.substring(0,4)).append( format ).append(addedDate.substring(4,6)).append( format ).append(addedDate.substring(6,8)).append( format ).append(addedDate.substring(8,10)).append( format ).append(addedDate.substring(10,12)).toString();
	   }
	   
	   return addedDate; 
	 }


}
