package com.beldavan.bubbleCat.resources;

/**
 * Wrapper class for Android resource identifiers.
 */
public final class R {
	public static final class string {
		private string(){}
		public static final int app_name = 2131361792;
	}
	
	private R(){}
}
