/*
 * Builds plain-text dumps of objects for logging. The Object overload lists the non-null result of
 * each public method whose name contains "get", found by reflection. The array overload wraps one
 * such dump per element in start and end banners. The Map and String[] overloads list each key and
 * value, or each index and element.
 */
package com.draledex.commonlib.util;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/*------------------------------------------------------------------------------
 * CLASS 설명
 * 객체(VO, DAO, DB Access 등)의 요약내용을 출력한다.
 *------------------------------------------------------------------------------
 */
public class VOSummaryUtil {
	public static String getSummaryStr(Object[] objs) throws Exception {
		StringBuffer sb = new StringBuffer();
	
		sb.append("##################################################\n");
		sb.append("## OBJECT ARRAY SUMMARY START ####################\n");
		sb.append("##################################################\n");
	
		for(int j=0; j<objs.length; j++){
			// Elements are typed Object, so this always calls the reflective overload, even for a
			// Map or String[] element; a null element throws NullPointerException from getClass.
			sb.append(getSummaryStr(objs[j]));
		}
	
		sb.append("##################################################\n");
		sb.append("## OBJECT ARRAY SUMMARY END ######################\n");
		sb.append("##################################################\n");
		
		return sb.toString();
	}
	
	public static String getSummaryStr(Object ob) throws Exception {
		Map typeNMap = new HashMap();
		StringBuffer sb = new StringBuffer();
	
		Method[] methodArray = ob.getClass().getMethods();
	
		sb.append(new StringBuffer("## ").append(ob.getClass().getName()).append(" SUMMARY\n").toString());
		
		for(int i=0; i<methodArray.length; i++){
			Method dm = methodArray[i];
			
			// Any public method whose name contains "get" anywhere qualifies, not only names that
			// start with it; getClass is skipped.
			if(dm.getName().indexOf("get") >= 0 && !dm.getName().equals("getClass")) {
				Object returnObj = null;
				
				// Methods that need arguments, or that throw, fail when called with none; the
				// exception is swallowed, returnObj stays null and the method is left out.
				try {
					returnObj = dm.invoke(ob, null);
				}
				catch(Exception e){
				}
	
				if(returnObj != null){
					String description = returnObj.toString();
					
					String className = returnObj.getClass().getName();
					
					String methodName = dm.getName();
					// Drops the first three characters and lowercases the next one, so
					// "getUserName" becomes "userName"; a bare "get" is printed unchanged.
					if(methodName.length() > 3) methodName = new StringBuffer().append(methodName.substring(3, 4).toLowerCase()).append(methodName.substring(4, methodName.length())).toString();
					
					sb.append(new StringBuffer("# ").append(methodName).append("[").append(className).append("] = ").append(description).append("\n").toString());
				}
			}
		}
	
		return sb.toString();
	}
	
	public static String getSummaryStr(Map hash) {
		StringBuffer sb = new StringBuffer();
		
		sb.append(new StringBuffer("## ").append(hash.getClass().getName()).append(" SUMMARY\n").toString());
		
		Iterator keys = hash.keySet().iterator();
		
		while(keys.hasNext()){
			sb.append("# ");
			
			Object key = keys.next();
			sb.append(key.toString());
			
			sb.append(" = ");
			
			Object val = hash.get(key);
			// A null value prints as an empty right-hand side.
			if(val == null) sb.append("");
			else sb.append(val.toString());
			
			sb.append("\n");
		}
		
		return sb.toString();
	}
	
	public static String getSummaryStr(String[] vals){
		StringBuffer sb = new StringBuffer();
	
		sb.append(new StringBuffer("## ").append(vals.getClass().getName()).append(" SUMMARY\n").toString());
		
		for(int i=0; i<vals.length; i++){
			sb.append(new StringBuffer("# ").append(i).append(" = ").append(vals[i]).append("\n").toString());
		}
	
		return sb.toString();
	}
}
