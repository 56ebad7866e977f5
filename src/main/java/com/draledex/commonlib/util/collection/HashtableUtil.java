/*
 * Static helpers for raw Hashtables. They give null-tolerant reads with defaults, replace and
 * remove operations that print errors instead of throwing them, and text dumps of one table or a
 * list of tables. The reads assume String keys and, except in getIntIfNull, String values.
 */
package com.draledex.commonlib.util.collection;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * HashTable의 사용편이성을 지원하는 유틸리티
 */

public class HashtableUtil{

	/**
	 * 해시테이블에 값들이 들어있는가의 여부를 반환한다.
	 * @param Hashtable ht
	 * @return boolean
	 */
	public static boolean hasRecord(Hashtable ht){
		if ( ht == null ) return false;
		return (
				ht.size() > 0
			);
	}

  
	/**
	 * 해시테이블에 값을 넣는다. 키값이 존재할경우 지우고 넣는다.
	 * @param Hashtable ht, String key String val
	 * @return boolean ( 성공시 true, 실패시 false )
	 */
	public static boolean putAnyway(Hashtable ht, String key, Object val){
		try{
			if (ht.containsKey(key))
				ht.remove(key);
      
			// Hashtable rejects a null key or value with NullPointerException, which lands in the
			// catch, so putAnyway then returns false instead of throwing.
			ht.put(key,val);
			return true;  
		}catch( Exception e ){
			System.out.println("HashTableUtil.Error: " + e.getMessage());
		}
		return false;
	}

	/**
	 * 해시테이블에 값을 지운다.
	 * @param Hashtable ht, String key 
	 */
	public static void removeAnyway(Hashtable ht, String key){
		try{
			if (ht.containsKey(key))
				ht.remove(key);
		}catch( Exception ex )
		{
			System.out.println("HashTableUtil.Error: " + ex.getMessage());
		}
	}
 
	/**
	 * 해시테이블에 값을 읽어온다. 값이 없거나, null 일경우 공백을 반환한다.
	 * @param Hashtable ht, String key
	 * @return String
	 */
	public static String getEmptyIfNull(Hashtable ht, String key ){
		if (ht == null )return "";
    
		// Returns the stored value untrimmed. Missing, null and whitespace-only entries count as
		// empty, so a value of three spaces yields an empty string. A non-String value throws
		// ClassCastException.
		return
			(
				ht.containsKey(key) &&
				ht.get(key) != null &&
				((String)ht.get(key)).trim().length() >= 1
			)
			?
			(String)ht.get(key) : "";
	}

	public static String getEmptyIfNull(Hashtable ht, String key, String defaultVal ){
		if (ht == null )return defaultVal;
	    
		// Applies the same test as the two-argument version, but returns defaultVal where that
		// version returns an empty string.
		return
			(
				ht.containsKey(key) &&
				ht.get(key) != null &&
				((String)ht.get(key)).trim().length() >= 1
			)
			?
			(String)ht.get(key) : defaultVal;
	}

	public static int getIntIfNull(Hashtable ht, String key, int defaultVal){
		int val = defaultVal;
		if (ht == null) return val;

		if (ht.containsKey(key)){
			Object tempVal =  ht.get(key);
			// The case is chosen by comparing the runtime class name. An Integer is unboxed, an
			// empty String gives defaultVal, any other String goes to Integer.parseInt, and every
			// other type leaves defaultVal. A String such as 12a, or a 7 padded with spaces,
			// throws NumberFormatException to the caller.
			String className = tempVal.getClass().toString();

			if (className.equals("class java.lang.Integer")){
				val = ((Integer)tempVal).intValue();
			}
			if (className.equals("class java.lang.String")){

				String tempString = (String)tempVal;
				if (tempString.equals(""))
					val = defaultVal;
				else
					val = Integer.parseInt(tempString);
			}
		}
		return val;
	}

	public static String getParamsReport(Hashtable htParams)
	{
		StringBuffer buffer = new StringBuffer();

		String strKey = null;
		String strValue = null;

		// Hashtable enumeration order is not fixed, so the order of lines in the report can change
		// between runs. htParams must not be null, and every value must be a String.
		for( Enumeration Enum = htParams.keys(); Enum.hasMoreElements(); )
		{
			strKey = (String)Enum.nextElement();
			strValue = (String)htParams.get(strKey);

			buffer.append("Name:" + strKey + "<br>\n");
			buffer.append("Value:" + strValue + "<br>\n");
		}
    
		System.out.println("End Report!!");

		return buffer.toString();
	}

	public static StringBuffer debug(Hashtable hash){
		StringBuffer logBuf = new StringBuffer();
		String strKey = null;

		// No line break follows Start!!, so the Size line continues on the same line.
		logBuf.append("\n\nStart!!");

		if (hash != null){
			logBuf.append("Size:"+hash.size() + "\n");

			for( Enumeration Enum = hash.keys();Enum.hasMoreElements();)
			{
				strKey = (String)Enum.nextElement();
				logBuf.append("Key:" + strKey+ "\n");
				logBuf.append("Val:" + hash.get(strKey) + "\n");
			}
		} else {
			logBuf.append("Null 값 \n");
		}
		logBuf.append("End!!\n\n");

		return logBuf;
	}

	public static StringBuffer debugHashList(List alHash){
		StringBuffer logBuf = new StringBuffer();

		Hashtable hash = null;
		String strKey = null;

		logBuf.append("\n\nStart!!");
		if (alHash != null){
			logBuf.append("Size:"+alHash.size() + "\n");

			// Each element is cast to Hashtable, and entries are numbered from 0.
			for( int i=0; i < alHash.size(); i++){
				hash = (Hashtable) alHash.get(i);
				logBuf.append(i + "번째 \n");
				if (hash != null){

					for( Enumeration Enum = hash.keys();Enum.hasMoreElements();)
					{
						strKey = (String)Enum.nextElement();
						logBuf.append("Key:" + strKey+ "\n");
						logBuf.append("Val:" + hash.get(strKey) + "\n");
					}
				}else{
					logBuf.append("Hash is Null" + "\n");
				}
			}

		}else{
			logBuf.append("Null List 값" + "\n");
		}
		logBuf.append("End!!\n\n");

		return logBuf;
	}
}
