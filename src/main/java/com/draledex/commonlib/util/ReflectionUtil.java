/*
 * Reflection helpers for bean-style getters, numeric type tests and finding the class-path root on
 * disk.
 */
package com.draledex.commonlib.util;

import java.io.File;
import java.lang.reflect.Method;

public class ReflectionUtil {
	static Class integerClass;
	static Class longClass;
	static Class doubleClass;
	static Class shortClass;
	static Class floatClass;

	/**
	 * Modifier value 1 means exactly public, so static, final or synchronized public getters are
	 * rejected, as are isX accessors.
	 */
	public static boolean isGetterMethod(Method m) {
		if ((m.getName().startsWith("get")) && (m.getParameterTypes().length == 0) && (m.getModifiers() == 1)
				&& (m.getReturnType() != Void.TYPE)) {
			return true;
		}
		return false;
	}

	/**
	 * Drops the first three characters and lowercases the next: getUserName gives userName. A name
	 * of only three letters throws StringIndexOutOfBoundsException.
	 */
	public static String getSetterGetterMethodPropertyName(Method m) {
		String methodName = m.getName().substring(3);
		String propertyName = new StringBuffer(String.valueOf(methodName.substring(0, 1).toLowerCase()))
				.append(methodName.substring(1)).toString();
		return propertyName;
	}

	/**
	 * Each wrapper class is looked up once and kept in its static field. The result is true for
	 * Integer, Long, Double, Short, Float and their primitives, and false for Byte or BigDecimal.
	 */
	public static boolean isNumberClass(Class clz) {
		if (integerClass == null) {
			try {
				integerClass = Class.forName("java.lang.Integer");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
		}
		if (clz == integerClass) {
			return true;
		}
		if (longClass == null) {
			try {
				longClass = Class.forName("java.lang.Long");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
		}
		if (clz == longClass) {
			return true;
		}
		if (doubleClass == null) {
			try {
				doubleClass = Class.forName("java.lang.Double");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}

		}
		if (clz == doubleClass) {
			return true;
		}
		if (shortClass == null) {
			try {
				shortClass = Class.forName("java.lang.Short");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
		}
		if (clz == shortClass) {
			return true;
		}
		if (floatClass == null) {
			try {
				floatClass = Class.forName("java.lang.Float");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}

		}
		if (clz == floatClass) {
			return true;
		}
		if (clz == Integer.TYPE) {
			return true;
		}
		if (clz == Long.TYPE) {
			return true;
		}
		if (clz == Double.TYPE) {
			return true;
		}
		if (clz == Short.TYPE) {
			return true;
		}
		if (clz == Float.TYPE) {
			return true;
		}
		return false;
	}

	/**
	 * Takes the path of the class-path root URL and strips a leading file: (on Windows, also a
	 * leading slash). It then cuts at ! for jar roots, so /C:/app/classes/ becomes C:/app/classes/
	 * on Windows.
	 */
	public static String getPackageRootFilePath(Class classType) {
		String resource = classType.getResource("/").getPath();
		String partToRemove = "^file:";

		if (File.separatorChar == '\\') {
			partToRemove = "^/|^file:/";
		}

		resource = resource.replaceAll(partToRemove, "");
		if (resource.indexOf("!") > -1) {
			resource = resource.substring(0, resource.indexOf("!"));
		}

		return resource;
	}
}
