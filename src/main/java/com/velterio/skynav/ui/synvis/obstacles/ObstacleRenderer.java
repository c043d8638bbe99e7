/*
 * Draws nearby obstacles as textured quads that turn to face the viewer in an OpenGL ES 2.0 scene.
 * The constructor fills the client-side vertex and index buffers and loads the obstacles around
 * the last known location. loadResources must then run with a current GL context, before render:
 * it compiles the shaders, uploads four textures and copies the vertices into a GPU buffer;
 * cleanupResources frees them. Each render call reloads the obstacle list once the position has
 * moved more than 10000 projected units from the last load. It then draws every obstacle within
 * 20000 units, picking the texture by height and lighting and tinting the quad with a warning
 * colour.
 */
package com.velterio.skynav.ui.synvis.obstacles;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.util.Log;

import com.velterio.skynav.Application;
import com.velterio.skynav.MercatorProjection;
import com.velterio.skynav.R;
import com.velterio.skynav.ahrs.Vector3;
import com.velterio.skynav.data.ObstacleData;
import com.velterio.skynav.entities.Coordinate;
import com.velterio.skynav.entities.LocationData;
import com.velterio.skynav.entities.Obstacle;
import com.velterio.skynav.entities.PointD;
import com.velterio.skynav.entities.RectD;
import com.velterio.skynav.tiles.TerrainTileServer;
import com.velterio.skynav.ui.synvis.Utils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

public class ObstacleRenderer {

    /**
     * Interleaved vertex data in native byte order; loadResources copies it into the GPU buffer
     * that render draws from.
     */
    private final FloatBuffer vertexBuffer;
    /**
     * Passed straight to glDrawElements on every draw, so the indices stay in client memory rather
     * than in an element buffer.
     */
    private final ShortBuffer indexBuffer;
    /**
     * Two triangles, 0-1-2 and 0-2-3, cover the whole quad.
     */
    private final short indices[] = new short[]{
            0, 1, 2, 0, 2, 3 // order to draw vertices
    };
    /**
     * Unit quad in the X-Z plane with its bottom edge on the origin: X runs -0.5..0.5 and Z runs
     * 0..1. V is 0 at the top (Z=1), matching bitmap rows stored top-down. Each vertex is 5
     * floats, or 20 bytes.
     */
    private final float vertices[] = new float[]{   // in counterclockwise order
            // X, Y, Z, U, V
            -.5f, 0f, 1f, 0f, 0f,
            -.5f, 0f, 0f, 0f, 1f,
            .5f, 0f, 0f, 1f, 1f,
            .5f, 0f, 1f, 1f, 0f};

    /**
     * Used to read the shader assets and decode the texture bitmaps.
     */
    private Context context;
    /**
     * Replaced only when a query succeeds; if the query throws, the previous list is kept.
     */
    private List<Obstacle> obstacles;
    private final ObstacleData obstacleData;
    /**
     * Projected point of the last successful obstacle load; render measures against it to decide
     * when to reload.
     */
    private final Coordinate viewCenter;
    /**
     * Scratch coordinate reused every frame so the distance check allocates nothing.
     */
    private final Coordinate currentCoordinate;

    /**
     * Indexed by the four constants below; textureAspectRatios uses the same indices.
     */
    private int[] textureIds = new int[4];
    private final int smallUnlitIndex = 0;
    private final int smallLitIndex = 1;
    private final int tallUnlitIndex = 2;
    private final int tallLitIndex = 3;
    private float[] textureAspectRatios = new float[textureIds.length];

    private int vertexBufferId;
    private int programId;
    /**
     * Scratch matrices rebuilt for each obstacle in render.
     */
    private final float[] modelMatrix = new float[16];
    private final float[] mvMatrix = new float[16];
    private final float[] mvpMatrix = new float[16];

    /**
     * getWarningColor returns this same array, so each result must be used before the next call
     * overwrites it.
     */
    private final float[] warningColor = new float[3];

    public ObstacleRenderer(Context context) {
        this.context = context;
        // Four bytes per float: 20 floats give 80 bytes. Native order is required for GL to read
        // the data correctly.
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(vertices.length * 4);
        byteBuffer.order(ByteOrder.nativeOrder());
        vertexBuffer = byteBuffer.asFloatBuffer();
        vertexBuffer.put(vertices);
        ((Buffer) vertexBuffer).position(0);

        // Two bytes per short: 6 indices give 12 bytes.
        byteBuffer = ByteBuffer.allocateDirect(indices.length * 2);
        byteBuffer.order(ByteOrder.nativeOrder());
        indexBuffer = byteBuffer.asShortBuffer();
        indexBuffer.put(indices);
        ((Buffer) indexBuffer).position(0);

        // Starts empty so render still works if the first query throws.
        this.obstacles = new ArrayList<>();

        viewCenter = new Coordinate(0d, 0d);
        currentCoordinate = new Coordinate(0d, 0d);
        obstacleData = new ObstacleData();

        // updateObstacles expects projected x/y, so the last known longitude and latitude are
        // converted first.
        LocationData location = Application.getInstance().getLastLocation();
        updateObstacles(MercatorProjection.lonToX(location.longitude),
                MercatorProjection.latToY(location.latitude));
    }

    /**
     * Throws RuntimeException if either shader or the program cannot be created, compiled or
     * linked, and stores the linked program in the field.
     */
    private void createProgram() {
        int vertexShaderId = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);
        if (vertexShaderId != 0) {
            GLES20.glShaderSource(vertexShaderId, Utils.readAsset(context, "shaders/obstacle.vert"));
            GLES20.glCompileShader(vertexShaderId);

            final int[] compileStatus = new int[1];
            GLES20.glGetShaderiv(vertexShaderId, GLES20.GL_COMPILE_STATUS, compileStatus, 0);

            if (compileStatus[0] == 0) {
                Log.e("SkyNav", GLES20.glGetShaderInfoLog(vertexShaderId));
                GLES20.glDeleteShader(vertexShaderId);
                vertexShaderId = 0;
            }
        }

        // Covers both glCreateShader returning 0 and a failed compile.
        if (vertexShaderId == 0) {
            throw new RuntimeException("Error creating vertex shader.");
        }

        int fragmentShaderId = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);
        if (fragmentShaderId != 0) {
            GLES20.glShaderSource(fragmentShaderId, Utils.readAsset(context, "shaders/obstacle.frag"));
            GLES20.glCompileShader(fragmentShaderId);

            final int[] compileStatus = new int[1];
            GLES20.glGetShaderiv(fragmentShaderId, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
            if (compileStatus[0] == 0) {
                Log.e("SkyNav", GLES20.glGetShaderInfoLog(fragmentShaderId));
                GLES20.glDeleteShader(fragmentShaderId);
                fragmentShaderId = 0;
            }
        }

        if (fragmentShaderId == 0) {
            throw new RuntimeException("Error creating fragment shader.");
        }

        int programId = GLES20.glCreateProgram();
        if (programId != 0) {
            GLES20.glAttachShader(programId, vertexShaderId);
            GLES20.glAttachShader(programId, fragmentShaderId);
            // Attribute locations only take effect if they are bound before glLinkProgram. They
            // pin aPosition to 0 and aTexCoords to 1.
            GLES20.glBindAttribLocation(programId, 0, "aPosition");
            GLES20.glBindAttribLocation(programId, 1, "aTexCoords");
            GLES20.glLinkProgram(programId);

            final int[] linkStatus = new int[1];
            GLES20.glGetProgramiv(programId, GLES20.GL_LINK_STATUS, linkStatus, 0);

            if (linkStatus[0] == 0) {
                GLES20.glDeleteProgram(programId);
                programId = 0;
            }
            // The local shadows the field, so the field gets 0 when linking fails.
            this.programId = programId;
        }

        // Tests the local, so a zero from glCreateProgram and a failed link both end up here.
        if (programId == 0) {
            throw new RuntimeException("Error creating program.");
        }
    }

    /**
     * Converts the projected point back to degrees and queries a box of longitude ±0.4 and
     * latitude ±0.3. For example, lat 47 and lon 8 give lon 7.6..8.4 and lat 46.7..47.3.
     */
    private void updateObstacles(double x, double y) {
        double lat = MercatorProjection.yToLat(y);
        double lon = MercatorProjection.xToLon(x);

        RectD bounds = new RectD(lon - 0.4, lat + 0.3, lon + 0.4, lat - 0.3);

        try {
            obstacles = obstacleData.getObstaclesWithinBounds(bounds, -1000);

            // viewCenter moves only on success. After a failed query, render keeps retrying each
            // frame while the position is still more than 10000 units away.
            viewCenter.x = x;
            viewCenter.y = y;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Looks up terrain elevation under each obstacle, latitude then longitude. This loop also
        // runs over the old list when the query failed.
        for (Obstacle obstacle : obstacles) {
            obstacle.groundElevation = TerrainTileServer.getElevation(
                    Application.getInstance().dataDir.getPath() + "/",
                    obstacle.coordinate.y, obstacle.coordinate.x);
        }
    }

    /**
     * Height below 305 selects a small texture, otherwise a tall one, and a lighting code of L, H,
     * S, D or M selects the lit variant. For example, heightAGL 200 with "L" gives index 1, and
     * 400 with another code gives index 2. lighting must be non-null, since equals is called on
     * it.
     */
    private int getTextureIndex(Obstacle obstacle) {
        int textureIndex = 0;
        if (obstacle.heightAGL < 305 && (
                obstacle.lighting.equals("L") ||
                        obstacle.lighting.equals("H") ||
                        obstacle.lighting.equals("S") ||
                        obstacle.lighting.equals("D") ||
                        obstacle.lighting.equals("M"))) {
            textureIndex = smallLitIndex;
        } else if (obstacle.heightAGL < 305) {
            textureIndex = smallUnlitIndex;
        } else if (obstacle.heightAGL >= 305 && (
                obstacle.lighting.equals("L") ||
                        obstacle.lighting.equals("H") ||
                        obstacle.lighting.equals("S") ||
                        obstacle.lighting.equals("D") ||
                        obstacle.lighting.equals("M"))) {
            textureIndex = tallLitIndex;
        } else if (obstacle.heightAGL >= 305) {
            textureIndex = tallUnlitIndex;
        }
        return textureIndex;
    }

    /**
     * Reused Location so the distance computation allocates nothing per obstacle.
     */
    private final Location obstacleLocation = new Location("");
    /**
     * Time to impact is the horizontal distance to the obstacle divided by ground speed, whatever
     * the heading. Separation is the truncated altitude minus the obstacle's heightMSL. For
     * example, speed 50 and distance 1200 give 24; altitude 1000 against heightMSL 900 gives
     * separation 100, so the result is blinking red.
     */
    private float[] getWarningColor(LocationData locationData, Obstacle obstacle) {
        int altitude = (int)locationData.altitude;
        float timeToImpact;
        obstacleLocation.setLatitude(obstacle.coordinate.y);
        obstacleLocation.setLongitude(obstacle.coordinate.x);
        float distance = obstacleLocation.distanceTo(locationData.location);
        int separation = altitude - obstacle.heightMSL;

        // With zero speed, time to impact becomes Float.MAX_VALUE, so neither warning can trigger.
        if (locationData.location.getSpeed() > 0) {
            timeToImpact = distance / locationData.location.getSpeed();
        } else {
            timeToImpact = Float.MAX_VALUE;
        }

        // White is the default when neither threshold is met.
        warningColor[0] = 1.0f;
        warningColor[1] = 1.0f;
        warningColor[2] = 1.0f;
        if (timeToImpact < 30f && separation < 153) {
            // Blink red
            if (System.currentTimeMillis()%1000 > 500) {
                warningColor[0] = 1.0f;
                warningColor[1] = 0.0f;
                warningColor[2] = 0.0f;
            }
        } else if (timeToImpact < 60f && separation < 305) {
            warningColor[0] = 1.0f;
            warningColor[1] = 1.0f;
            warningColor[2] = 0.0f;
        }
        return warningColor;
    }

    /**
     * Needs the GL context that loadResources ran in.
     */
    public void cleanupResources() {
        GLES20.glDeleteBuffers(1, new int[]{vertexBufferId}, 0);
        GLES20.glDeleteProgram(programId);
        GLES20.glDeleteTextures(textureIds.length, textureIds, 0);
    }

    /**
     * Every texture gets a trilinear minification filter, is uploaded at level 0 and has mipmaps
     * generated. The bitmap is then recycled because GL keeps its own copy.
     */
    public void loadResources() {
        createProgram();

        GLES20.glGenTextures(textureIds.length, textureIds, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[smallUnlitIndex]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        Bitmap smallUnlitBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.texture_obs_small_unlit);
        // The ratio must be read before the bitmap is recycled. For example, a 64x256 bitmap gives
        // 0.25, which later sets the quad's width.
        textureAspectRatios[smallUnlitIndex] = (float) smallUnlitBitmap.getWidth() / smallUnlitBitmap.getHeight();
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, smallUnlitBitmap, 0);
        GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
        smallUnlitBitmap.recycle();

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[smallLitIndex]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        Bitmap smallLitBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.texture_obs_small_lit);
        textureAspectRatios[smallLitIndex] = (float) smallLitBitmap.getWidth() / smallLitBitmap.getHeight();
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, smallLitBitmap, 0);
        GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
        smallLitBitmap.recycle();

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[tallUnlitIndex]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        Bitmap tallUnlitBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.texture_obs_tall_unlit);
        textureAspectRatios[tallUnlitIndex] = (float) tallUnlitBitmap.getWidth() / tallUnlitBitmap.getHeight();
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, tallUnlitBitmap, 0);
        GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
        tallUnlitBitmap.recycle();

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[tallLitIndex]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        Bitmap tallLitBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.texture_obs_tall_lit);
        textureAspectRatios[tallLitIndex] = (float) tallLitBitmap.getWidth() / tallLitBitmap.getHeight();
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, tallLitBitmap, 0);
        GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
        tallLitBitmap.recycle();

        final int[] buffers = new int[1];
        GLES20.glGenBuffers(1, buffers, 0);
        vertexBufferId = buffers[0];
        // Uploads only if a buffer name was generated; otherwise vertexBufferId stays 0.
        if (vertexBufferId > 0) {
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferId);
            // capacity() is in floats, so 20 floats times 4 gives 80 bytes.
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER,
                    vertexBuffer.capacity() * 4, vertexBuffer, GLES20.GL_STATIC_DRAW);
            // Unbinding keeps later array-buffer calls from changing this buffer.
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        }
    }

    /**
     * The quad's normal points along -Y. render rotates it toward the direction from the obstacle
     * back to the viewer. dir is scratch storage, and obsPos refers to the same object.
     */
    private final Vector3 up = new Vector3(0, -1, 0);
    private final Vector3 dir = new Vector3(0, 0, 0);
    /**
     * location is in projected units and sits at the origin of model space. Obstacles are placed
     * relative to it and lowered by the given altitude.
     */
    public void render(PointD location, float altitude, float[] pMatrix, float[] vMatrix) {
        LocationData currentLocationData = Application.getInstance().getLastLocation();

        currentCoordinate.x = location.x;
        currentCoordinate.y = location.y;
        // Reloads once the distance from the last load center passes 10000, which is half the
        // 20000 draw cutoff below.
        if (viewCenter.distance(currentCoordinate) > 10000d) {
            updateObstacles(location.x, location.y);
        }

        GLES20.glUseProgram(programId);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glEnable(GLES20.GL_TEXTURE_2D);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

        // Set the sampler texture unit to our texture, in this case 0
        GLES20.glUniform1i(GLES20.glGetUniformLocation(programId, "u_texture"), 0);

        // Uniform and attribute locations are looked up again on every frame.
        int mvpMatrixHandle = GLES20.glGetUniformLocation(programId, "u_MVPMatrix");
        int mvMatrixHandle = GLES20.glGetUniformLocation(programId, "u_MVMatrix");
        int colorHandle = GLES20.glGetUniformLocation(programId, "u_color");
        int vPositionHandle = GLES20.glGetAttribLocation(programId, "aPosition");
        int vTextureHandle = GLES20.glGetAttribLocation(programId, "aTexCoords");

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferId); // Bind to the buffer. Future commands will affect this buffer
        GLES20.glEnableVertexAttribArray(vPositionHandle); // Enable a handle to the quad vertices
        // A stride of 20 bytes is 5 floats. Position uses the first 3 floats, and texture
        // coordinates start at byte 12.
        GLES20.glVertexAttribPointer(vPositionHandle, 3, GLES20.GL_FLOAT, false, 20, 0); // Prepare vertex position data
        GLES20.glEnableVertexAttribArray(vTextureHandle);
        GLES20.glVertexAttribPointer(vTextureHandle, 2, GLES20.GL_FLOAT, false, 20, 12); // Prepare texture coordinate data

        Vector3 obsPos;
        for (Obstacle obstacle : obstacles) {
            double x = MercatorProjection.lonToX(obstacle.coordinate.x);
            double y = MercatorProjection.latToY(obstacle.coordinate.y);

            double distance = location.distance(new PointD(x, y));
            // Skips obstacles more than 20000 projected units away.
            if ((float)distance > 20000.0f)
                continue;

            // Bind the appropriate texture and transform matrix
            int textureIndex = getTextureIndex(obstacle);
            float aspectRatio = textureAspectRatios[textureIndex];
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[textureIndex]);

            // Translate the quad to it's final destination
            float translateX = (float) (x - location.x);
            // Offsets are relative to the viewer. The base sits at ground elevation minus
            // altitude, so the quad stands on the terrain.
            float translateY = (float) (y - location.y);
            float translateZ = -altitude + obstacle.groundElevation;
            // Points horizontally from the obstacle toward the viewer, normalized so the dot
            // product below is a cosine.
            obsPos = dir.set(-translateX, -translateY, 0).nor();

            // Cosine of the angle between the quad normal and the view direction. For an obstacle
            // straight along +Y, dir is (0,-1,0), the value is 1 and no turn is needed.
            float angle = up.dot(obsPos);
            // Copied so the shared up vector is not changed by crs; the cross product is the
            // rotation axis.
            Vector3 u = up.cpy().crs(obsPos);

            Matrix.setIdentityM(modelMatrix, 0);
            Matrix.translateM(modelMatrix, 0, translateX, translateY, translateZ);
            // The MV uniform is sent before rotation and scaling, so the shader receives only view
            // times translation. The rotated, scaled matrix reaches it only through u_MVPMatrix.
            Matrix.multiplyMM(mvMatrix, 0, vMatrix, 0, modelMatrix, 0);
            GLES20.glUniformMatrix4fv(mvMatrixHandle, 1, false, mvMatrix, 0);

            // Turn the quad to face the viewer
            if (angle < 0.9999f && angle > -0.9999f) {
                double rotateAngle = Math.acos(angle);
                Matrix.rotateM(mvMatrix, 0, (float) Math.toDegrees(rotateAngle), u.x, u.y, u.z);
            }

            // Scale with height
            Matrix.scaleM(mvMatrix, 0, obstacle.heightAGL * aspectRatio, 1.0f, obstacle.heightAGL);
            // The scale above makes the quad heightAGL tall and heightAGL times the aspect ratio
            // wide, so 300 with aspect 0.25 gives a width of 75. The projection is applied last.
            Matrix.multiplyMM(mvpMatrix, 0, pMatrix, 0, mvMatrix, 0);
            GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, mvpMatrix, 0);

            // The shared colour array is uploaded at once, before the next obstacle overwrites it.
            float[] color = getWarningColor(currentLocationData, obstacle);
            GLES20.glUniform3fv(colorHandle, 1, color, 0);

            // Draw the vertices as triangles based on the Index Buffer information
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, indices.length, GLES20.GL_UNSIGNED_SHORT, indexBuffer);
        }

        // Disables the attributes and unbinds the buffer so later drawing is unaffected by this
        // renderer's state.
        GLES20.glDisableVertexAttribArray(vPositionHandle);
        GLES20.glDisableVertexAttribArray(vTextureHandle);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glDisable(GLES20.GL_TEXTURE_2D);
    }

}
