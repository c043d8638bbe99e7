/*
 * Reads Wavefront OBJ text into a ModelData3D. Each line is split on spaces and handled by its
 * first token. Vertex positions are flattened to x, y, z floats, and the first three vertex
 * indices of each face become one zero-based triangle. Unrecognized codes are ignored, while a
 * malformed number or too few tokens throws out of importObj.
 */
package com.velterio.skynav.ui.synvis;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class ObjLoader {
	
    public static ModelData3D importObj(InputStream inputStream) throws IOException {

    	ModelData3D model = new ModelData3D();
    	
    	ArrayList<Vertex>   vertices = new ArrayList<>();
    	ArrayList<Normal>   normals = new ArrayList<>();
    	ArrayList<TexCoord> texCoords = new ArrayList<>();
    	ArrayList<Face>     faces = new ArrayList<>();

    	BufferedReader lin = new BufferedReader(new InputStreamReader(inputStream));

    	String line;
    	while((line = lin.readLine()) != null) {
            StringTokenizer st = new StringTokenizer(line, " ");
            // Blank lines and lines with a single token are skipped before any token is read.
            if (st.countTokens() <= 1) {
                continue;
            }
            String code = st.nextToken(" ");
            if (code.equals("v")) {
                Vertex v = new Vertex();
                v.x = Float.valueOf(st.nextToken());
                v.y = Float.valueOf(st.nextToken());
                v.z = Float.valueOf(st.nextToken());
                vertices.add(v);
            } else if (code.equals("vt")) {
                TexCoord t = new TexCoord();
                t.u = Float.valueOf(st.nextToken());
                t.v = Float.valueOf(st.nextToken());
                texCoords.add(t);
            } else if (code.equals("vn")) {
                Normal n = new Normal();
                n.x = Float.valueOf(st.nextToken());
                n.y = Float.valueOf(st.nextToken());
                n.z = Float.valueOf(st.nextToken());
                normals.add(n);
            } else if (code.equals("f")) {
            	
            	Face face = new Face();
            	
                // Only three corners are read, and only the position index before the first slash,
                // e.g. f 3/1/2 4/2/2 5/3/2 yields triangle 2, 3, 4.
                String parts1[] = st.nextToken(" ").split("/");
                String parts2[] = st.nextToken(" ").split("/");
                String parts3[] = st.nextToken(" ").split("/");

                // OpenGL uses 0-based indices
                face.index1 = (short) (Short.valueOf(parts1[0]).intValue() - 1);
                // Short.valueOf rejects indices above 32767 with NumberFormatException, which caps
                // the usable vertex numbers.
                face.index2 = (short) (Short.valueOf(parts2[0]).intValue() - 1);
                face.index3 = (short) (Short.valueOf(parts3[0]).intValue() - 1);
                faces.add(face);
            }
        }

        int indexCount = faces.size();
        
        // Three floats per vertex in input order, e.g. 4 vertices give 12 floats.
        model.vertices = new float[vertices.size() * 3];
        
        int vi = 0;
        for(int i=0; i<vertices.size(); i++) {
        	
        	model.vertices[vi++] = vertices.get(i).x;
        	model.vertices[vi++] = vertices.get(i).y;
        	model.vertices[vi++] = vertices.get(i).z;
        	
        }
        
        // Six floats per face, two for each corner.
        model.texCoords = new float[indexCount * 3 * 2];
        
        // Three indices per face in file order, so the winding is preserved.
        model.indices = new short[indexCount * 3];
        
        int ii = 0;
        for(int i=0; i<indexCount; i++) {
        	
        	Face face = faces.get(i);
        	
        	model.indices[ii++] = face.index1;
        	model.indices[ii++] = face.index2;
        	model.indices[ii++] = face.index3;

        }

        // Closing the reader also closes the given stream.
        lin.close();
        
        return model;        	
    }
    
	private static class Vertex {
		public float x, y, z;
    }

    private static class Normal {
    	public float x, y, z;
    }

    private static class TexCoord {
    	public float u, v;
    }

    private static class Face {
    	public short index1, index2, index3;
    }
}
