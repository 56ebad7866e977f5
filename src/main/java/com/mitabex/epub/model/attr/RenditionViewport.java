/*
 * Mutable width and height pair; set copies both values from another viewport.
 */
package com.mitabex.epub.model.attr;

public class RenditionViewport {
	public int width;
	public int height;
	
	public void set(RenditionViewport viewport) {
		this.width = viewport.width;
		this.height = viewport.height;
	}
}
