/*
 * Data holder pairing a product type ID with a title, which toString returns.
 */
package com.velterio.skynav.webservices;

public class ProductType {

	public int ProductTypeID;
	public String Title;
	
	public String toString () {
		return Title;
	}
}
