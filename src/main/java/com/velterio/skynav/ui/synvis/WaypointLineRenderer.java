/*
 * Draws one dashed, grey vertical line at each waypoint in the synthetic-vision OpenGL ES 2 scene.
 * loadResources must run on the GL thread before render, which builds a four-vertex quad per
 * waypoint, uploads it to one shared vertex buffer and draws it with the line shader. setWaypoints
 * may be called from another thread and shares the object lock with the render loop.
 * cleanupResources releases the buffer and the program.
 */
package com.velterio.skynav.ui.synvis;

import android.content.Context;
import android.location.Location;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import com.velterio.skynav.Application;
import com.velterio.skynav.MercatorProjection;
import com.velterio.skynav.entities.PointD;
import com.velterio.skynav.entities.Waypoint;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

public class WaypointLineRenderer {
    private final Context context;
    /**
     * Reused for every waypoint and filled completely each time, so no data from the previous
     * waypoint remains.
     */
    private final FloatBuffer vertexData;
    private final ShortBuffer indexBuffer;
    private int vertexBuffer;
    private int program;
    private List<? extends Waypoint> waypoints = new ArrayList<Waypoint>();

    public WaypointLineRenderer(Context context){
        this.context = context;

        // Two triangles, 0-2-1 and 1-2-3, cover the quad whose vertices 0 and 1 are at the bottom
        // and 2 and 3 at the top.
        short[] indexData = new short[] { 0, 2, 1, 1, 2, 3 };
        ByteBuffer temp = ByteBuffer.allocateDirect(indexData.length * 2);
        temp.order(ByteOrder.nativeOrder());
        indexBuffer = temp.asShortBuffer();
        indexBuffer.put(indexData);
        indexBuffer.position(0);

        // 44 floats in separate blocks: 12 for positions, 4 path distances, 4 directions, 12 next
        // points and 12 previous points, which is 176 bytes.
        vertexData = ByteBuffer.allocateDirect(4 * 44).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    /**
     * Compiles both shaders from assets, logs any compile error, then links them into a program.
     * Any failure throws a RuntimeException, so render never runs with a missing program.
     */
    private void createProgram() {
        int vertexShader = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);
        if (vertexShader != 0) {
            GLES20.glShaderSource(vertexShader, Utils.readAsset(context, "shaders/line.vert"));
            GLES20.glCompileShader(vertexShader);
            int[] compiled = new int[1];
            GLES20.glGetShaderiv(vertexShader, GLES20.GL_COMPILE_STATUS, compiled, 0);
            if (compiled[0] == 0) {
                Log.e("SkyNav", GLES20.glGetShaderInfoLog(vertexShader));
                GLES20.glDeleteShader(vertexShader);
                vertexShader = 0;
            }
        }

        if (vertexShader == 0) {
            throw new RuntimeException("Error creating vertex shader.");
        }

        int fragmentShader = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);
        if (fragmentShader != 0) {
            GLES20.glShaderSource(fragmentShader, Utils.readAsset(context, "shaders/line.frag"));
            GLES20.glCompileShader(fragmentShader);
            int[] compiled = new int[1];
            GLES20.glGetShaderiv(fragmentShader, GLES20.GL_COMPILE_STATUS, compiled, 0);
            if (compiled[0] == 0) {
                Log.e("SkyNav", GLES20.glGetShaderInfoLog(fragmentShader));
                GLES20.glDeleteShader(fragmentShader);
                fragmentShader = 0;
            }
        }

        if (fragmentShader == 0) {
            throw new RuntimeException("Error creating fragment shader.");
        }

        int program = GLES20.glCreateProgram();
        if (program != 0) {
            GLES20.glAttachShader(program, vertexShader);
            GLES20.glAttachShader(program, fragmentShader);
            // Attribute locations take effect only when bound before glLinkProgram.
            GLES20.glBindAttribLocation(program, 0, "position" );
            GLES20.glBindAttribLocation(program, 1, "direction" );
            GLES20.glBindAttribLocation(program, 2, "next" );
            GLES20.glBindAttribLocation(program, 3, "previous" );
            GLES20.glBindAttribLocation(program, 4, "distanceAlongPath" );
            GLES20.glLinkProgram(program);
            int[] linkStatus = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
            if (linkStatus[0] == 0) {
                GLES20.glDeleteProgram(program);
                program = 0;
            }

            // Set even after a failed link, when it is 0; the check below then throws.
            this.program = program;
        }

        if (program == 0) {
            throw new RuntimeException("Error creating program.");
        }
    }

    public void cleanupResources(){
        int[] buffers = new int[] { vertexBuffer };
        GLES20.glDeleteBuffers(1, buffers, 0);
        GLES20.glDeleteProgram(program);
    }

    /**
     * Needs a current GL context; the program must exist before render, and the buffer name is
     * filled on each draw.
     */
    public void loadResources(){
        createProgram();

        int[] buffers = new int[1];
        GLES20.glGenBuffers(1, buffers, 0);
        vertexBuffer = buffers[0];
    }

    public void render(PointD cameraPos, float cameraElevation, float[] projectionMatrix, float[] viewMatrix, float aspect){
        GLES20.glUseProgram(program);
        // Culling is turned off so the quad is drawn whichever side the camera sees it from.
        GLES20.glDisable(GLES20.GL_CULL_FACE);

        int projViewModelLoc = GLES20.glGetUniformLocation(program, "projViewModel");
        int aspectLoc = GLES20.glGetUniformLocation(program, "aspect");
        int thicknessLoc = GLES20.glGetUniformLocation(program, "thickness");
        int miterLoc = GLES20.glGetUniformLocation(program, "miter");
        int dashedLoc = GLES20.glGetUniformLocation(program, "dashed");
        int dashLengthLoc = GLES20.glGetUniformLocation(program, "dashLength");
        int dashSpaceLoc = GLES20.glGetUniformLocation(program, "dashSpace");
        int colorLoc = GLES20.glGetUniformLocation(program, "color");
        int positionLoc = GLES20.glGetAttribLocation(program, "position");
        int directionLoc = GLES20.glGetAttribLocation(program, "direction");
        int nextLoc = GLES20.glGetAttribLocation(program, "next");
        int previousLoc = GLES20.glGetAttribLocation(program, "previous");
        int distanceAlongPathLoc = GLES20.glGetAttribLocation(program, "distanceAlongPath");

        float[] projViewModelMatrix = new float[16];
        // Positions are already relative to the camera, so projection times view is enough and no
        // model matrix is used.
        Matrix.multiplyMM(projViewModelMatrix, 0, projectionMatrix, 0, viewMatrix, 0);
        GLES20.glUniformMatrix4fv(projViewModelLoc, 1, false, projViewModelMatrix, 0);
        GLES20.glUniform1f(aspectLoc, aspect);
        GLES20.glUniform1i(miterLoc, 0);
        GLES20.glUniform1i(dashedLoc, 1);
        GLES20.glUniform1f(dashLengthLoc, 10.0f);
        GLES20.glUniform1f(dashSpaceLoc, 0.0f);
        GLES20.glUniform4f(colorLoc, 0.25f, 0.25f, 0.25f, 1.0f);

        Location loc = Application.getInstance().getLastLocation().location;

        // Holds the same lock as setWaypoints, so the whole frame uses one list.
        synchronized(this){
            for(Waypoint wp : waypoints){
                float waypointDist = wp.getLocation().distanceTo(loc);
                float waypointDistM = waypointDist / 1852.0f;
                // Distance in metres divided by 1852 gives nautical miles, and the width grows
                // with its logarithm. At 1 NM the width is 72.931; at 10 NM it is 72.931 + 62.375
                // × 2.3026 ≈ 216.6.
                float lineWidth = 72.931f + 62.375f * (float)Math.log(waypointDistM);
                GLES20.glUniform1f(thicknessLoc, lineWidth);

                double wpx = MercatorProjection.lonToX(wp.getCoordinates().x);
                double wpy = MercatorProjection.latToY(wp.getCoordinates().y);
                float posx = (float)(wpx - cameraPos.x);
                float posy = (float)(wpy - cameraPos.y);
                // Bottom sits at z = -cameraElevation and the top always at 304.8. For a camera at
                // 1000, the line runs from -1000 to 304.8, giving lineLength 1304.8.
                float height = -cameraElevation;
                float top = height + cameraElevation + 304.8f;
                float lineLength = cameraElevation + 304.8f;

                // 4 positions, 4 path distances, 4 directions, 4 next and 4 previous points
                float[] vertices = new float[] {
                        posx, posy, height, posx, posy, height, posx, posy, top, posx, posy, top,
                        0.0f, 0.0f, lineLength, lineLength,
                        1.0f, -1.0f, 1.0f, -1.0f,
                        posx, posy, top, posx, posy, top, posx, posy, top, posx, posy, top,
                        posx, posy, height, posx, posy, height, posx, posy, height, posx, posy, height
                };

                // put leaves the position at 44; resetting it to 0 lets glBufferData read from the
                // start.
                vertexData.put(vertices).position(0);

                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer);
                GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertexData.capacity() * 4, vertexData, GLES20.GL_DYNAMIC_DRAW);

                GLES20.glEnableVertexAttribArray(positionLoc);
                // Stride 0 with byte offsets into the block layout: positions at 0, distances at
                // 48 (after 12 floats), directions at 64, next points at 80 and previous points at
                // 128.
                GLES20.glVertexAttribPointer(positionLoc, 3, GLES20.GL_FLOAT, false, 0, 0);
                GLES20.glEnableVertexAttribArray(distanceAlongPathLoc);
                GLES20.glVertexAttribPointer(distanceAlongPathLoc, 1, GLES20.GL_FLOAT, false, 0, 48);
                GLES20.glEnableVertexAttribArray(directionLoc);
                GLES20.glVertexAttribPointer(directionLoc, 1, GLES20.GL_FLOAT, false, 0, 64);
                GLES20.glEnableVertexAttribArray(nextLoc);
                GLES20.glVertexAttribPointer(nextLoc, 3, GLES20.GL_FLOAT, false, 0, 80);
                GLES20.glEnableVertexAttribArray(previousLoc);
                GLES20.glVertexAttribPointer(previousLoc, 3, GLES20.GL_FLOAT, false, 0, 128);
                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

                // Indices are read from the client-side indexBuffer. The attribute pointers have
                // already captured the vertex buffer, so unbinding it above does not affect this
                // draw.
                GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, indexBuffer);

                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
            }
        }
    }

    /**
     * Blocks until any running render loop finishes, and then the next frame draws the new list.
     */
    public void setWaypoints(List<? extends Waypoint> waypoints) {
        synchronized(this){
            this.waypoints = waypoints;
        }
    }
}
