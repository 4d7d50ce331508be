/*
 * Pairs a row title with optional details text; getSection hides the details line when it is null.
 */
package com.velrozo.muell.container;

class SectionItem {
	
	String title;
	String details;
	
	public SectionItem(final String title, final String details) {
		
		this.title = title;
		this.details = details;
	}
}
