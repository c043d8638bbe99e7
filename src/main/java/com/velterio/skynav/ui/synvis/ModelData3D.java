/*
 * Flat mesh arrays filled by ObjLoader: three floats per vertex and three short indices per
 * triangle.
 */
package com.velterio.skynav.ui.synvis;

import java.util.Arrays;

public class ModelData3D {
    
	public float[] vertices;
	public float[] texCoords;
	public short[] indices;
	
	public void print() {
    
		System.out.println("vertices=" + Arrays.toString(vertices));
		System.out.println("tex=" + Arrays.toString(texCoords));
		System.out.println("indices=" + Arrays.toString(indices));
		
	}

}
