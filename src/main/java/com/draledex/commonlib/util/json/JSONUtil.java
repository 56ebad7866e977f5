/*
 * Serializes Java values into JSON text by recursive dispatch on runtime type. The Object overload
 * is the hub: it handles null, numbers, Booleans, collections, maps, arrays, IJSONotatable
 * instances and other objects in turn, and the collection, map and array renderers pass each
 * element back through it. The IJSONotatable overload builds an object from public getters by
 * reflection, while the hub calls the object's own toJSON instead. The only shared state is a
 * lazily cached Boolean class reference.
 */
package com.draledex.commonlib.util.json;

import com.draledex.commonlib.util.ReflectionUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public class JSONUtil 
{
	/**
	 * Holds the Boolean wrapper class once the Object overload has loaded it, so later calls skip
	 * the lookup.
	 */
	static Class booleanWrapperClass = null;
	
    public JSONUtil()
    {
    }

    /**
     * Builds a JSON object from the public getters chosen by ReflectionUtil, using each getter's
     * property name as the key. Each result goes to the Object overload because its static type is
     * Object. Key order follows getMethods, which the platform does not guarantee, and an object
     * with no getters gives "{}".
     */
    public static String TO_JAVASCRIPT_OBJECT_NOTATION(IJSONotatable obj)
        throws Exception
    {
        if(obj == null)
            return "null";
        StringBuffer sb = new StringBuffer();
        sb.append("{");
        java.lang.reflect.Method methods[] = obj.getClass().getMethods();
        // Filtering first gives the final count that the comma test below relies on.
        ArrayList methodList = new ArrayList();
        for(int i = 0; i < methods.length; i++)
            if(ReflectionUtil.isGetterMethod(methods[i]))
                methodList.add(methods[i]);

        int size = methodList.size();
        for(int i = 0; i < size; i++)
        {
            java.lang.reflect.Method method = (java.lang.reflect.Method)methodList.get(i);
            String methodName = ReflectionUtil.getSetterGetterMethodPropertyName(method);
            // The empty argument array calls the getter with no arguments; an exception thrown
            // inside the getter reaches the caller wrapped in InvocationTargetException.
            Object getterResult = method.invoke(obj, new Class[0]);
            sb.append((new StringBuffer("\"")).append(methodName).append("\":").toString());
            sb.append(TO_JAVASCRIPT_OBJECT_NOTATION(getterResult));
            if(i < size - 1)
                sb.append(",");
        }

        sb.append("}");
        return sb.toString();
    }

    /**
     * Renders the collection in iteration order, each element through the Object overload, so a
     * list holding 1 and "x" gives [1,"x"].
     */
    public static String TO_JAVASCRIPT_OBJECT_NOTATION(Collection vector)
        throws Exception
    {
        if(vector == null)
            return "null";
        // The loop calls next() before hasNext(), so without this check an empty collection would
        // throw NoSuchElementException.
        if(vector.size() < 1)
            return "[]";
        StringBuffer sb = new StringBuffer();
        sb.append("[");
        Iterator iterator = vector.iterator();
        while(true)
        {
            sb.append(TO_JAVASCRIPT_OBJECT_NOTATION(iterator.next()));
            if(!iterator.hasNext())
                break;
            sb.append(",");
        }

        sb.append("]");
        return sb.toString();
    }

    /**
     * Renders each entry as "key":value in keySet order, writing the key's string form and passing
     * the value to the Object overload, so a map of a to 1 gives {"a":1}.
     */
    public static String TO_JAVASCRIPT_OBJECT_NOTATION(Map map)
        throws Exception
    {
        if(map == null)
            return "null";
        // As with collections, the loop below calls next() first and needs at least one key.
        if(map.size() < 1)
            return "{}";
        StringBuffer sb = new StringBuffer();
        sb.append("{");
        Iterator iterator = map.keySet().iterator();
        while(true)
        {
            Object key = iterator.next();
            Object value = map.get(key);
            sb.append((new StringBuffer("\"")).append(key).append("\":").toString());
            sb.append(TO_JAVASCRIPT_OBJECT_NOTATION(value));
            if(!iterator.hasNext())
                break;
            sb.append(",");
        }

        sb.append("}");
        return sb.toString();
    }

    /**
     * Reference arrays recurse per element. Primitive arrays append each value directly, so
     * int[]{1,2} gives [1,2]; chars are written as quoted strings.
     */
    public static String TO_JAVASCRIPT_OBJECT_NOTATION_FROM_ARRAY(Object array, Class arrayComponentType)
        throws Exception
    {
        if(array == null)
            return "null";
        StringBuffer sb = new StringBuffer();
        sb.append("[");
        // Arrays of arrays also take this path: for int[][]{{1},{2}} each row goes back through
        // the Object overload as an int[], giving [[1],[2]]. An empty array of any type gives
        // "[]".
        if(!arrayComponentType.isPrimitive())
        {
            Object a[] = (Object[])array;
            for(int i = 0; i < a.length; i++)
            {
                sb.append(TO_JAVASCRIPT_OBJECT_NOTATION(a[i]));
                if(i < a.length - 1)
                    sb.append(",");
            }

        } else
        {
            // The eight branches cover every Java primitive element type, matched by the component
            // type's name.
            String typeName = arrayComponentType.getName();
            if(typeName.equals("int"))
            {
                int a[] = (int[])array;
                for(int i = 0; i < a.length; i++)
                {
                    sb.append(a[i]);
                    if(i < a.length - 1)
                        sb.append(",");
                }

            } else
            if(typeName.equals("boolean"))
            {
                boolean a[] = (boolean[])array;
                for(int i = 0; i < a.length; i++)
                {
                    sb.append(a[i]);
                    if(i < a.length - 1)
                        sb.append(",");
                }

            } else
            if(typeName.equals("long"))
            {
                long a[] = (long[])array;
                for(int i = 0; i < a.length; i++)
                {
                    sb.append(a[i]);
                    if(i < a.length - 1)
                        sb.append(",");
                }

            } else
            if(typeName.equals("short"))
            {
                short a[] = (short[])array;
                for(int i = 0; i < a.length; i++)
                {
                    sb.append(a[i]);
                    if(i < a.length - 1)
                        sb.append(",");
                }

            } else
            if(typeName.equals("double"))
            {
                double a[] = (double[])array;
                for(int i = 0; i < a.length; i++)
                {
                    sb.append(a[i]);
                    if(i < a.length - 1)
                        sb.append(",");
                }

            } else
            if(typeName.equals("float"))
            {
                float a[] = (float[])array;
                for(int i = 0; i < a.length; i++)
                {
                    sb.append(a[i]);
                    if(i < a.length - 1)
                        sb.append(",");
                }

            } else
            if(typeName.equals("char"))
            {
                char a[] = (char[])array;
                for(int i = 0; i < a.length; i++)
                {
                    // String.valueOf gives a String, which takes the quoted, escaped path of the
                    // Object overload, so 'a' becomes "a".
                    sb.append(TO_JAVASCRIPT_OBJECT_NOTATION(String.valueOf(a[i])));
                    if(i < a.length - 1)
                        sb.append(",");
                }

            } else
            if(typeName.equals("byte"))
            {
                byte a[] = (byte[])array;
                for(int i = 0; i < a.length; i++)
                {
                    sb.append(a[i]);
                    if(i < a.length - 1)
                        sb.append(",");
                }

            }
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Picks a rendering by runtime type, in order: numbers, collections, maps, arrays,
     * IJSONotatable, then any other object as a quoted string. Because collections are tested
     * first, an object that is both a Collection and a Map becomes an array.
     */
    public static String TO_JAVASCRIPT_OBJECT_NOTATION(Object obj)
        throws Exception
    {
        if(obj == null)
            return "null";
        Class clazz = obj.getClass();
        if(clazz.isPrimitive())
            return (new StringBuffer()).append(obj).toString();
        if(clazz != Boolean.TYPE)
        {
        	// Racing first calls each load and store the same Class object, so the unsynchronized
        	// cache needs no lock.
        	Class tmpClass = booleanWrapperClass;
			if( tmpClass == null )
			{
				try
				{
					tmpClass = Class.forName("java.lang.Boolean");
				}
					catch(ClassNotFoundException e)
				{
					// A missing core class is reported as an Error, not a checked exception.
					throw new NoClassDefFoundError(e.getMessage());
				}
				
				booleanWrapperClass = tmpClass;
			}
			
            // A Boolean skips this block and reaches the final return, written as true or false
            // without quotes.
            if(clazz != tmpClass)
            {
            	if( ReflectionUtil.isNumberClass(clazz) )
            	{
            		// Numbers use their own string form, so a Double of 1.5 gives 1.5.
            		return (new StringBuffer()).append(obj).toString();
            	}
            	else if( obj instanceof Collection)
                {
                    return TO_JAVASCRIPT_OBJECT_NOTATION((Collection)obj);
                } else
                if(obj instanceof Map)
                {
                    return TO_JAVASCRIPT_OBJECT_NOTATION((Map)obj);
                } else
                if(clazz.isArray())
                {
                    return TO_JAVASCRIPT_OBJECT_NOTATION_FROM_ARRAY(obj, clazz.getComponentType());
                } else
                if(obj instanceof IJSONotatable)
                {
                    // Here the object supplies its own text; the reflective getter overload runs
                    // only when the caller's static type is IJSONotatable.
                    return ((IJSONotatable)obj).toJSON();
                } else
                {
                    // Anything else becomes a quoted string of its toString. A backslash and a
                    // double quote are escaped, CR and LF become \r and \n, and < > become &lt;
                    // &gt;, so a"b<c becomes "a\"b&lt;c".
                    return (new StringBuffer("\"")).append(obj.toString().replaceAll("\\\\", "\\\\\\\\").replaceAll("\\\"", "\\\\\\\"").replaceAll("\\r", "\\\\r").replaceAll("\\n", "\\\\n").replaceAll("<", "&lt;").replaceAll(">", "&gt;")).append("\"").toString();
                }
            }
        }
        return (new StringBuffer()).append(obj).toString();
    }

    public static void main(String args[])
        throws Exception
    {
    	// Prints aa\nbb on one line, with the newline turned into a backslash and n as in the
    	// string branch.
    	System.out.println("aa\nbb".replaceAll("\\n", "\\\\n"));
    }
}
