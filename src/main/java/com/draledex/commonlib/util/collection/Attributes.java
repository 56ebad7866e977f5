/*
 * Keeps an ordered list of name/value pairs in a Vector. add always appends, while set overwrites
 * the value of the first pair with an equal name or appends when none exists. Lookups scan from
 * index 0, so with duplicate names the earliest pair wins.
 */
package com.draledex.commonlib.util.collection;

import java.util.Vector;

public class Attributes {
	public static boolean IGNORE_CASE = true;

	/**
	 * The fields are mutable so that set can change value in place, which keeps the pair at its
	 * position.
	 */
	class Attribute { 
		public String name;
		public String value;
		public Attribute( String name, String value ) {
			this.name = name;
			this.value = value;
		}
	}

	private Vector vector;

	public Attributes() {
		vector = new Vector();
	}

	public void add( String p_name, String p_value ) {
		vector.add( new Attribute( p_name, p_value) );
	}

	public void set( String p_name, String p_value ) {
		int index = indexOf( p_name );
		if( index == -1 ) 
			add( p_name, p_value ); 
		else {
			Attribute attr = (Attribute) vector.get(index);
			attr.value = p_value;
		}
	}

	public String getName( int p_index ) {
		Attribute attr = (Attribute) vector.get(p_index);
		return attr.name;
	}

	public String getValue( int p_index ) {
		Attribute attr = (Attribute) vector.get(p_index);
		return attr.value;
	}
  
	/**
	 * Does an exact, case-sensitive linear search and returns the first matching position or -1.
	 * p_name must not be null, because equals is called on it.
	 */
	public int indexOf( String p_name ) {
		String temp = "";
		for( int i=0; i < size(); i++ ) {
			temp = getName(i);
			if( p_name.equals(temp))
				return i;
		}
		return -1;
	}

	public String getValue( String p_name ) {
		int index = indexOf( p_name );
		if( index != -1 )
			return getValue( index );
		return null;
	}
  
	public String getValueIgnoreCase( String p_name ) {
		// Unlike indexOf, a null name gives null here instead of being used in a comparison.
		if ( p_name == null ) {
			return null;
		}
		int count = size();
		for ( int i = 0; i < count; i++ ) {
			if ( getName( i ).equalsIgnoreCase( p_name ) ) {
				return getValue ( i );
			}
		}
		return null;
	}

	public boolean containsName( String p_name ) {
		int index = indexOf( p_name );
		if( index == -1 )
			return false;
		return true;
	}
  
	public int size() {
		return vector.size();
	}

}
