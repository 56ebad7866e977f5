/*
 * Static helpers for reading EPUB content: null-tolerant comparisons, joining and splitting,
 * percent escaping and URL decoding, resolving and relativizing hrefs, parsing and formatting
 * clock values, zip extraction and counting, and lenient number parsing. No state is shared
 * between calls. Several methods catch exceptions and return a fallback instead, such as null, "",
 * 0 or the input unchanged. resolve falls back on decodeHref, so paths kept decoded can be
 * resolved and come back decoded.
 */
package com.mitabex.util;

import android.graphics.Rect;

import com.mitabex.epub.model.attr.RenditionViewport;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.w3c.dom.Element;
import org.xml.sax.Attributes;

public class NamoUtil {
	
	private static final int HOUR = 60 * 60 * 1000;
	private static final int MINUTE = 60 * 1000;
	private static final int SECOND = 1000;
	
	/**
	 * False whenever s is null, even if s1 is null too, so two nulls never count as equal.
	 */
	public static boolean equals(String s, String s1) {
		return s != null && s.equals(s1);
	}

	/**
	 * Compares the four edges and is false if either rect is null.
	 */
	public static boolean equals(Rect r1, Rect r2) {
		return r1 != null && r2 != null && r1.left == r2.left && r1.top == r2.top && r1.right == r2.right && r1.bottom == r2.bottom; 
	}

	public static boolean isEmpty(String s) {
		return s == null || "".equals(s);
	}
	
	/**
	 * Gives "" for a null or empty array; for example, {1,2,3} with "," gives "1,2,3".
	 */
	public static String join(int[] intArray, String delimiter) {
		if (intArray != null && intArray.length > 0) {
			StringBuilder b = new StringBuilder();
			b.append(intArray[0]);
			for (int i = 1; i < intArray.length; i++) {
				b.append(delimiter);
				b.append(intArray[i]);
			}
			return b.toString();
		} else {
			return "";
		}
	}
	
	public static String join(String[] stringArray, String delimiter) {
		if (stringArray != null && stringArray.length > 0) {
			StringBuilder b = new StringBuilder();
			b.append(stringArray[0]);
			for (int i = 1; i < stringArray.length; i++) {
				b.append(delimiter);
				b.append(stringArray[i]);
			}
			return b.toString();
		} else {
			return "";
		}
	}
	
	/**
	 * Returns null rather than an empty array for null or "" input. The delimiter is a regex, as
	 * String.split takes it. A non-numeric part throws NumberFormatException; for example, "1,,2"
	 * fails on the empty middle part.
	 */
	public static int[] splitInt(String srcString, String delimiter) {
		if (isEmpty(srcString)) {
			return null;
		}
		
		String[] intStringArray = srcString.split(delimiter);
		int[] intArray = new int[intStringArray.length];
		
		for (int i = 0; i < intArray.length; i++) {
			intArray[i] = Integer.parseInt(intStringArray[i]);
		}
		
		return intArray;
	}

	/**
	 * Null when the attribute is absent; otherwise surrounding whitespace is stripped.
	 */
	public static String getTrimmedValue(Attributes attrs, String qName) {
		String value = attrs.getValue(qName);
		
		if (value != null) {
			value = value.trim();
		}
		
		return value;
	}

	/**
	 * Letters and digits pass through. Other chars below 256 become "%" plus two hex digits, so a
	 * space becomes "%20". Higher chars become "%u" plus four hex digits, as JavaScript's unescape
	 * reads them, so capacity allows six chars per input char.
	 */
	public static String escape(String src) {
		int i;
		char j;

		StringBuilder tmp = new StringBuilder();
		tmp.ensureCapacity(src.length() * 6);

		for (i = 0; i < src.length(); i++) {
			j = src.charAt(i);
			// isLowerCase and isUpperCase accept non-ASCII letters too, so a letter such as 'é' is
			// kept rather than escaped.
			if (Character.isDigit(j) || Character.isLowerCase(j)
					|| Character.isUpperCase(j))
				tmp.append(j);
			else if (j < 256) {
				tmp.append("%");
				// Pads to two hex digits, so a tab (9) becomes "%09".
				if (j < 16)
					tmp.append("0");
				tmp.append(Integer.toString(j, 16));
			} else {
				tmp.append("%u");
				// Pads to four hex digits, so U+0394 becomes "%u0394".
				if (j < 4096)
					tmp.append("0");
				tmp.append(Integer.toString(j, 16));
			}
		}
		return tmp.toString();
	}
	
	public static String decode(String path) {
		return decode(path, "UTF-8");
	}
	
	public static String decode(String path, String charset) {
		try {
			// Returns null on any failure, such as an unknown charset or a malformed escape like
			// "%zz". URLDecoder also turns '+' into a space.
			return java.net.URLDecoder.decode(path, charset);
		} catch (Exception e) {
		}
		
		return null;
	}
	
	/**
	 * Decodes the %XX escapes of an href once; a '+' stays a '+'. Returns the href as it is when
	 * it holds a '%' that starts no escape.
	 */
	public static String decodeHref(String href) {
		// Rewriting '+' as "%2B" first makes URLDecoder give back '+' instead of a space; for
		// example, "a+b%20c" decodes to "a+b c".
		String decoded = href == null ? null : decode(href.replace("+", "%2B"));
		return decoded == null ? href : decoded;
	}

	public static String encode(String path) {		
		return encode(path, "UTF-8");
	}
	
	/**
	 * Encodes each segment with URLEncoder and keeps the separators and the fragment from the last
	 * '#' as they are. For example, "a b/c.xhtml#x" becomes "a+b/c.xhtml#x", since URLEncoder
	 * writes a space as '+'.
	 */
	public static String encode(String path, String charset) {		
		try {
			if (isEmpty(path)) {
				return path;
			}
	
			String fragment = "";
	
			int i = path.lastIndexOf('#');
			if (i >= 0) {
				fragment = path.substring(i);
				path = path.substring(0, i);
			}
	
			String[] pathArray = path.split(File.separator);
			StringBuilder retPath = new StringBuilder();
	
			retPath.append(URLEncoder.encode(pathArray[0], charset));
			for (i = 1; i < pathArray.length; i++) {
				retPath.append(File.separator).append(URLEncoder.encode(pathArray[i], charset));
			}
	
			if (i >= 0) {
				retPath.append(fragment);
			}
	
			path = retPath.toString();
		} catch (Exception e) {
		}

		return path;
	}

	public static String resolve(String path, String href) {
		try {
			// An empty href resolves to the base itself; any other failure makes the method return
			// "".
			if (isEmpty(href)) {
				return path;
			}

			URI base;
			try {
				// URI.create throws IllegalArgumentException for characters not legal in a URI,
				// such as a space or a lone '%'.
				base = URI.create(path);
			} catch (IllegalArgumentException e) {
				// a decoded href (as read from the manifest) with a space or '%': quoted here, decoded back
				return decodeHref(new URI(null, null, path, null).resolve(href).toString());
			}
			// For example, base "OEBPS/text/ch1.xhtml" with href "../img/a.png" gives
			// "OEBPS/img/a.png".
			return base.resolve(href).toString();
		} catch (Exception e) {

		}
		
		return "";
	}
	
	/**
	 * Builds a relative reference from the directory of fromPath. For example, "a/b/c.xhtml" to
	 * "a/d/e.xhtml" gives "../d/e.xhtml". Takes decoded paths (as the manifest holds them) and gives an
	 * encoded reference. Returns toPath unchanged if either URI cannot be parsed.
	 */
	public static String relativize(String fromPath, String toPath) {
		try {
			// The multi-argument URI constructor quotes illegal characters, so getRawPath yields
			// encoded segments; for example, a space becomes "%20".
			URI fromUri = new URI(null, null, fromPath, null).normalize();
			URI toUri = new URI(null, null, toPath, null).normalize();
			
			String[] fromSegments = fromUri.getRawPath().split("\\/");
			String[] toSegments = toUri.getRawPath().split("\\/");
			
			// Drops the file name so that comparison starts at fromPath's directory. A path ending
			// in '/' is already a directory and keeps all its segments.
			if (fromSegments.length > 0 && !fromUri.getPath().endsWith("/")) {
				fromSegments = Arrays.copyOf(fromSegments, fromSegments.length - 1);
			}
			
			int m;
			// m ends as the number of leading segments both paths share. For "a/b/c.xhtml" to
			// "a/d/e.xhtml" the segments are [a,b] and [a,d,e.xhtml], so m is 1.
			for (m = 0; m < fromSegments.length; m++) {
				if (m >= toSegments.length || !fromSegments[m].equals(toSegments[m])) {
					break;
				}
			}
			
			StringBuilder path = new StringBuilder();
			
			// One "../" for each directory of fromPath below the shared prefix; in the example
			// above that is one.
			for (int i = 0; i < (fromSegments.length - m); i++) {
				path.append("../");
			}
			
			for (int i = m; i < toSegments.length; i++) {
				if (i != m) {
					path.append("/");
				}
				
				path.append(toSegments[i]);				
			}
		
			// URI.create checks the built reference; if it throws, toPath is returned instead.
			return URI.create(path.toString()).toString();
		} catch (Exception e) {

		}
		
		return toPath;
	}
	
	public static String getPath(String pathWithHash) {
		// Cuts at the first '#', so "ch1.xhtml#p3" gives "ch1.xhtml".
		int hashIndex = pathWithHash.indexOf('#');
		
		if (hashIndex < 0) {
			return pathWithHash;
		}
		
		return pathWithHash.substring(0, hashIndex);
	}
	
	public static boolean deleteDirectory(File dir) {
		try {
			if (dir.exists()) {
				// Children go first and depth first, because File.delete removes only an empty
				// directory. The result is that of the final delete, and a missing dir gives
				// false.
				for (File f : dir.listFiles()) {
					if (f.isDirectory()) {
						deleteDirectory(f);
					} else {
						f.delete();
					}
				}
			}
			
		    return dir.delete();
		} catch (Exception e) {
		}
		
		return false;
	}
	
	public static String trim(Element element, String attributeName) {
		if (element.hasAttribute(attributeName)) {
			// Null for an absent attribute, where getAttribute alone would give "".
			return element.getAttribute(attributeName).trim();
		}
		
		return null;
	}
	
	public static boolean isImageType(String mediaType) {
    	// Only GIF, JPEG and PNG count, case ignored; a null mediaType gives false.
    	return ("image/gif").equalsIgnoreCase(mediaType)
    			|| ("image/jpeg").equalsIgnoreCase(mediaType)
    			|| ("image/png").equalsIgnoreCase(mediaType);
	}
	
	/**
	 * Returns milliseconds, or -1 for empty or unmatched input. A number with a unit is tried
	 * first, then colon-separated clock values.
	 */
	public static int parseClockValue(String value) {
		int time = -1;
        
        if (isEmpty(value)) {
        	return time;
        }
		
        Pattern timePattern;
        Matcher timeMatcher;
        
        timePattern = Pattern.compile("^(\\d+(?:\\.\\d+)?)(h|min|s|ms)$");
        timeMatcher = timePattern.matcher(value);
        
        if (timeMatcher.find()) {
        	// "1.5min" gives round(1.5 * 60000) = 90000, and a "250ms" value is multiplied by 1.
        	return Math.round(Float.parseFloat(timeMatcher.group(1)) 
                    * ("h".equals(timeMatcher.group(2)) ? HOUR : "min".equals(timeMatcher.group(2)) ? MINUTE : "s".equals(timeMatcher.group(2)) ? SECOND : 1));
        }
        
        // Matches "ss.fff", "mm:ss" or "hh:mm:ss"; only the last part may hold a fraction.
        timePattern = Pattern.compile("^(?:(\\d+):)?(?:(\\d+):)?(\\d+(?:\\.\\d+)?)$");
        timeMatcher = timePattern.matcher(value);
        
        if (timeMatcher.find()) {
        	time = Math.round(Float.parseFloat(timeMatcher.group(3)) * SECOND);
        	
        	if (timeMatcher.group(2) != null) {
        		time += Integer.parseInt(timeMatcher.group(2)) * MINUTE;
        	}
        	
        	if (timeMatcher.group(1) != null) {
        		// With two parts the first optional group captures the minutes and group 2 stays
        		// null. So "1:30" gives 30000 + 60000 = 90000, and "1:02:03.5" gives 3500 + 120000
        		// + 3600000 = 3723500.
        		time += Integer.parseInt(timeMatcher.group(1)) * (timeMatcher.group(2) == null ? MINUTE : HOUR);
        	}
        	
        }
		
		return time;
	}
	
	public static String timeIntToSrtString(int millisecond) {
		// Formats as "HH:MM:SS,mmm"; for example, 3723500 gives hour 1, minute 2, second 3 and
		// remainder 500, so "01:02:03,500".
		int hour = millisecond / HOUR;
		int minute = (millisecond % HOUR) / MINUTE;
		int second = ((millisecond % HOUR) % MINUTE) / SECOND;
		int millisecondRemain = millisecond % SECOND;

		String r = String.format("%02d", hour) + ":"
				 + String.format("%02d", minute) + ":"
				 + String.format("%02d", second) + ","
				 + String.format("%03d", millisecondRemain);
		
		return r;
	}
	
	/**
	 * Extracts entries under targetDirectory and creates parent directories as needed. Returns
	 * true only when the whole archive was read without an IOException.
	 */
	public static boolean unzip(String zipFilePath, String targetDirectory) {
		ZipInputStream in = null;
		
		try {
			File targetDirectoryFile = new File(targetDirectory);
			if (!targetDirectoryFile.exists()) {
				targetDirectoryFile.mkdirs();
			}
			in = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFilePath)));
			ZipEntry z = null;
			byte[] buf = new byte[1024];
			// The trailing separator keeps a sibling such as "/out-x" from passing as inside
			// "/out".
			String targetCanonicalPath = targetDirectoryFile.getCanonicalPath() + File.separator;
			
			while ((z = in.getNextEntry()) != null) {
				String name = z.getName();
				File dest = new File(targetDirectory, name);
				
				// skip entries that would land outside the target directory
				if (!dest.getCanonicalPath().startsWith(targetCanonicalPath)) {
					continue;
				}
				
				if (z.isDirectory()) {
					dest.mkdirs();
					
					continue;
				}
				
				if (dest.getParentFile() != null && !dest.getParentFile().exists()) {
					dest.getParentFile().mkdirs();
				}
				
				FileOutputStream out = new FileOutputStream(dest);
				try {
	
				int len;
				
				// read returns -1 at the end of the current entry, not of the archive, so this
				// loop copies a single entry.
				while ((len = in.read(buf)) != -1) {
					out.write(buf, 0, len);
				}
	
				} finally {
					out.close();
				}
				
				in.closeEntry();
			}
	
			in.close();
			
			return true;
		} catch (IOException e) {
		}
		
		// Reached only after an IOException; the stream is closed quietly.
		if (in != null) {
			try {
				in.close();
			} catch (Exception ignore) {
			}
		}
		
		return false;
	}
	
	public static int entryCount(String zipFilePath) {
		int entryCount = 0;
		
		FileInputStream fileInputStream = null;
		ZipInputStream zipInputStream = null;
		try {
			fileInputStream = new FileInputStream(zipFilePath);
			zipInputStream = new ZipInputStream(new BufferedInputStream(fileInputStream));
			// Counts by walking the stream. If an IOException stops it, the count reached so far
			// is returned, possibly 0.
			while (zipInputStream.getNextEntry() != null) {
				entryCount++;
			}
			
			zipInputStream.closeEntry();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (zipInputStream != null) {
				try {
					zipInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fileInputStream != null) {
				try {
					fileInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		return entryCount;
	}
	
	public static String etag(String data) {
		CRC32 crc = new CRC32();
		// CRC-32 of the string's bytes in the platform default charset, written as lowercase hex
		// without leading zeros.
		crc.update(data.getBytes());
		return Long.toHexString(crc.getValue());
	}
	
	/**
	 * Reads comma-separated "key=value" pairs such as "width=600, height=800.5" into whole-number
	 * fields, flooring fractions, so height becomes 800. An unparseable number sets that field to
	 * 0.
	 */
	public static RenditionViewport parseRenditionViewport(String value) {
		RenditionViewport result = new RenditionViewport();
		
		String[] values = value.split(",");
		// A value without a comma yields one part and is skipped, leaving result as constructed.
		if (values != null && values.length > 1) {
			for (String currentValue : values) {
				// Matching uses contains, so a key such as "device-width" also sets width.
				if (currentValue.contains("width")) {
					String temp = currentValue.substring(currentValue.indexOf('=') + 1);
					try {
						result.width = (int)Math.floor(Float.parseFloat(temp.trim()));
					} catch (Exception e) {
						result.width = 0;
					}
				}
				if (currentValue.contains("height")) {
					String temp = currentValue.substring(currentValue.indexOf('=') + 1);
					try {
						result.height = (int)Math.floor(Float.parseFloat(temp.trim()));
					} catch (Exception e) {
						result.height = 0;
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Gives 0 instead of throwing for null or malformed input such as "12a".
	 */
	public static int parseInt(String value) {
		try {
			return Integer.parseInt(value);
		} catch (Exception e) {
		}
		
		return 0;
	}
	
	/**
	 * Gives 0 instead of throwing for null, malformed or out-of-range input.
	 */
	public static long parseLong(String value) {
		try {
			return Long.parseLong(value);
		} catch (Exception e) {
		}
		
		return 0;
	}
	
	/**
	 * Gives 0 instead of throwing for malformed input.
	 */
	public static float parseFloat(String value) {
		try {
			return Float.parseFloat(value);
		} catch (Exception e) {
		}
		
		return 0;
	}
	
	/**
	 * Boolean.parseBoolean is true only for "true" in any case; anything else, null included,
	 * gives false.
	 */
	public static boolean parseBoolean(String value) {
		try {
			return Boolean.parseBoolean(value);
		} catch (Exception e) {
		}
		
		return false;
	}
	
}
