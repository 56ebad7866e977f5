package com.mitabex.libs.epub;

public final class R {
	
	private R(){};
	
}
