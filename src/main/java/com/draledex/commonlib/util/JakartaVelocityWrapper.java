/*
 * Renders Velocity templates loaded from a file-system path, keeping one engine per path in two
 * static tables. One table has resource caching off; the other has caching on with a 3600-second
 * modification check. Callers get a wrapper from a factory, then call toString or toFile with a
 * resource name, its encoding and a map of variables.
 */
package com.draledex.commonlib.util;

import java.io.File;
import java.io.FileWriter;
import java.io.StringWriter;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

/**
 * One wrapper per template path in each map. Each wrapper initialises its own engine with its
 * path and cache settings.
 */
public class JakartaVelocityWrapper {
/******************* velocity template engines' static *******************************/
	private static Map templateNonCachedVWMap = new Hashtable();
	private static Map templateCachedVWMap = new Hashtable();

	public static JakartaVelocityWrapper getVelocityWrapperForNonCachedTemplate(String path) throws Exception {
		JakartaVelocityWrapper vw = (JakartaVelocityWrapper) templateNonCachedVWMap.get(path);
		if (vw == null) {
			vw = new JakartaVelocityWrapper(path, false, 0);
			templateNonCachedVWMap.put(path, vw);
		}
		return vw;
	}

	public static JakartaVelocityWrapper getVelocityWrapperForCachedTemplate(String path) throws Exception {
		JakartaVelocityWrapper vw = (JakartaVelocityWrapper) templateCachedVWMap.get(path);
		if (vw == null) {
			vw = new JakartaVelocityWrapper(path, true, 3600);
			templateCachedVWMap.put(path, vw);
		}

		return vw;
	}

/******************* velocity template engines' dynamic *******************************/
	private final VelocityEngine engine = new VelocityEngine();

	/**
	 * Velocity's file loader reads templates under path. With caching off, the interval passed in
	 * is 0.
	 */
	private JakartaVelocityWrapper(String path, boolean isCached, long interval) throws Exception {
		Properties p = new Properties();
		p.put("file.resource.loader.path", path);
		p.put("file.resource.loader.cache", isCached ? "true" : "false");

		p.put("file.resource.loader.modificationCheckInterval", new StringBuffer(String.valueOf(interval)).toString());
		engine.init(p);
	}

	private JakartaVelocityWrapper(Properties properties) throws Exception {
		engine.init(properties);
	}

	/**
	 * Copies every map entry into a fresh context, so keys must be Strings or the cast throws
	 * ClassCastException. encoding governs how the template file is read, and the merged text is
	 * returned.
	 */
	public String toString(String resourceName, String encoding, Map variables) throws Exception {
		VelocityContext context = new VelocityContext();
		Object[] keySet = variables.keySet().toArray();
		for (int i = 0; i < keySet.length; i++) {
			Object key = keySet[i];
			Object value = variables.get(key);
			context.put((java.lang.String) key, value);
		}

		Template template = engine.getTemplate(resourceName, encoding);
		StringWriter writer = null;
		try {
			writer = new StringWriter();
			template.merge(context, writer);
			writer.flush();
			return writer.toString();
		} finally {
			writer.close();
		}
	}

	/**
	 * Same merge, written to filePath through a FileWriter. The writer replaces any existing file
	 * and encodes with the platform default charset, not with encoding.
	 */
	public void toFile(String resourceName, String encoding, Map variables, String filePath) throws Exception {
		VelocityContext context = new VelocityContext();
		Object[] keySet = variables.keySet().toArray();
		for (int i = 0; i < keySet.length; i++) {
			Object key = keySet[i];
			Object value = variables.get(key);
			context.put((java.lang.String) key, value);
		}

		Template template = engine.getTemplate(resourceName, encoding);
		FileWriter writer = null;
		try {
			writer = new FileWriter(new File(filePath));
			template.merge(context, writer);
			writer.flush();
		} finally {
			if (writer != null) {
				writer.close();
			}
		}
	}
}
