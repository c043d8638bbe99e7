/*
 * Empty holder class with a public constructor and an empty nested permission class.
 */
package com.velterio.skynav;

public final class Manifest {
	  public Manifest() {}
	  
	  public static final class permission {
	  }
}
