package com.draledex.commonlib.util;

import com.draledex.commonlib.util.collection.Attributes;
import com.draledex.commonlib.util.web.URLHelper;

/**
 * A path plus decoded parameters, kept in their order and re-encoded by toString.
 */
public class QueryString
{
	String path = null;
	Attributes params = null;

	public QueryString(String rawString)
	{
		String str = new String(rawString);
		params = new Attributes();

		// Quick check for no query string.
		int i = str.indexOf('?');
		String qs;
		// Without '?', the whole string is the path and there are no parameters.
		if (i == -1)
		{
			// no query string, just a context path.
			path = str;
			qs = "";
		} else
		{
			path = str.substring(0, i);
			qs = str.substring(i + 1);
		}
		// split all parameters into array: <name>=<value>&<name>=<value>...
		String[] pairs = StringUtil.split("&", qs);
		for (int a = 0; a < pairs.length; a++)
		{
			// split each pair into name and value
			String[] NV = StringUtil.split("=", pairs[a]);

			// pull decode any name and value strings from the Namevalue array.
			String nm = (NV.length > 0 ? NV[0] : null);
			// A name without '=' gets an empty value. Pairs with an unassigned name are dropped.
			String vl = (NV.length > 1 ? NV[1] : "");
			if(StringUtil.assigned(nm)) {
				add(URLHelper.decode(nm), URLHelper.decode(vl));
			}
		}
	}

	/**
	 * Returns this so calls can be chained.
	 */
	public QueryString add(String name, String value)
	{
		params.add(name, value);
		return this;
	}

	public void add(String name, int intValue)
	{
		add(name, String.valueOf(intValue));
	}

	public void set(String name, String value)
	{
		params.set(name, value);
	}

	public void set(String name, int intValue)
	{
		set(name, String.valueOf(intValue));
	}

	public boolean containsName(String name)
	{
		return params.containsName(name);
	}

	/**
	 * Example: path "/a" with x=1 and y=2 gives "/a?x=1&y=2". '?' is added only when parameters
	 * exist.
	 */
	public String toString()
	{
		// create a string buffer for all the pieces.
		StringBuffer b = new StringBuffer();

		// First, append our context path.
		if (path != null)
			b.append(path);

		// Now, append our querystring.
		if (params.size() > 0)
			b.append('?');

		for (int i = 0; i < params.size(); i++)
		{
			String nm = params.getName(i);
			String vl = params.getValue(i);

			b.append(URLHelper.encode(nm)).append('=').append(URLHelper.encode(vl));
			if ((i + 1) != params.size())
				b.append('&');
		}

		return b.toString();
	}
}
