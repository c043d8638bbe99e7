/*
 * Draws 3D runway surfaces in the synthetic-vision view with OpenGL ES 2.0. updateRunways asks
 * AirportData for runways around a projected position and turns each one into a strip of
 * terrain-following triangles with buildGeometry. It packs all strips into one direct float
 * buffer, then swaps the new list into runways under its lock and sets buffersDirty. render needs
 * loadResources to have created the program, textures and vertex buffer first. It uploads that
 * buffer when dirty, starts a RunwayRedrawThread once the viewpoint is far from the last loaded
 * center, and draws each runway within range with its own translation and uniforms. Runway-number
 * textures are created per runway inside 15000 units and deleted beyond that.
 */
package com.velterio.skynav.ui.synvis.runways;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.util.Log;

import com.velterio.skynav.Application;
import com.velterio.skynav.MercatorProjection;
import com.velterio.skynav.R;
import com.velterio.skynav.Typefaces;
import com.velterio.skynav.data.AirportData;
import com.velterio.skynav.entities.Coordinate;
import com.velterio.skynav.entities.PointD;
import com.velterio.skynav.entities.Runway;
import com.velterio.skynav.tiles.TerrainTileServer;
import com.velterio.skynav.ui.synvis.SynVisRenderer;
import com.velterio.skynav.ui.synvis.TextureUtil;
import com.velterio.skynav.ui.synvis.Utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * The runways list is also the monitor shared by updateRunways and render; vertexData and
 * buffersDirty carry the packed vertices from the first to the second.
 */
public class RunwayRenderer {
    private Context context;
    private SynVisRenderer renderer;
    private final Paint textPaint;

    // Program objects
    private int program;
    /**
     * Vertex layout: floats 0-2 are position (x, y as offsets from the base end, z as absolute
     * terrain elevation), 3-4 texCoords (across, along), 7 distFromEnd, 8 distFromCenter, 9
     * displacedThreshold. buildGeometry writes this layout and render reads it, so both must
     * change together.
     */
    private final int floatsPerVertex = 10;
    /**
     * 40 bytes per vertex; this is the stride for every glVertexAttribPointer call in render.
     */
    private final int strideBytes = 4 * floatsPerVertex;
    /**
     * Vertices of every loaded runway back to back, built by updateRunways and copied to
     * vertexBuffer by render while buffersDirty is set.
     */
    private FloatBuffer vertexData = null;
    private int vertexBuffer;

    // Position matrices
    private final float[] modelMatrix = new float[16];
    private final float[] modelViewMatrix = new float[16];
    private final float[] mvpMatrix = new float[16];

    // Textures
    private int[] textureIds = new int[2];
    /**
     * Indexes into textureIds; render binds the asphalt texture to unit 0 and the
     * displaced-threshold texture to unit 1.
     */
    private final int asphaltTextureIndex = 0;
    private final int displacedTextureIndex = 1;

    /**
     * Set by updateRunways after new geometry is swapped in and cleared by render once vertexData
     * is on the GPU; volatile makes each write visible across threads.
     */
    private volatile boolean buffersDirty;

    /**
     * Projected position the current runways were loaded around; render reloads when the viewpoint
     * strays too far from it. Starts at (0,0).
     */
    private final Coordinate loadedCenter;
    private final Coordinate currentPosition;

    private AirportData airportData;
    /**
     * Only these characters of a designator are drawn; anything else, such as a trailing X, is
     * dropped.
     */
    private final String labelChars = "0123456789LRC";

    /**
     * Geometry currently drawn; updateRunways replaces its contents wholesale.
     */
    private List<RunwayGeometry> runways;

    public RunwayRenderer(Context context, SynVisRenderer renderer) {
        this.context = context;
        this.renderer = renderer;

        // Paint for the runway-number labels; size 80 is in pixels of the 128-pixel bitmap that
        // createTextures draws on.
        textPaint = new Paint();
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.WHITE);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(80);
        textPaint.setTypeface(Typefaces.getIcao(context));

        loadedCenter = new Coordinate(0.0, 0.0);
        currentPosition = new Coordinate(0.0, 0.0);

        airportData = new AirportData();
        runways = new ArrayList<>();

        buffersDirty = false;
    }

    /**
     * Return the elevation of the terrain at the given position.
     */
    private float elevationAt(double x, double y) {
        // TerrainTileServer is queried by latitude/longitude, so the projected point is converted
        // back, with the app data directory plus a trailing slash as the tile root.
        double lat = MercatorProjection.yToLat(y);
        double lon = MercatorProjection.xToLon(x);
        return TerrainTileServer.getElevation(Application.getInstance().dataDir.getPath() + "/", lat, lon);
    }

    /**
     * Generate geometry for the given runway.
     */
    private RunwayGeometry buildGeometry(Runway runway) {
        // Coordinate.y is latitude and .x longitude. Every vertex x/y below is an offset from the
        // projected base end (bx, by), keeping the floats small while the absolute base position
        // stays in doubles.
        double by = MercatorProjection.latToY(runway.baseEndCoordinates.y);
        double bx = MercatorProjection.lonToX(runway.baseEndCoordinates.x);
        double ry = MercatorProjection.latToY(runway.recipEndCoordinates.y);
        double rx = MercatorProjection.lonToX(runway.recipEndCoordinates.x);

        // Width in feet is converted with 0.3048 and clamped to at least 22.86 (75 ft), which is
        // also used when width is missing: 150 ft gives 45.72, 50 ft gives 22.86.
        float w = Math.max(runway.width == null ? 22.86f : runway.width.floatValue() * 0.3048f, 22.86f);

        final float hw = w / 2;
        // Displaced threshold lengths are converted from feet the same way; a missing value means
        // no displacement.
        final float beDispLength = (runway.baseEndDisplacedThreshold == null ? 0 : runway.baseEndDisplacedThreshold.floatValue() * 0.3048f);
        final float reDispLength = (runway.recipEndDisplacedThreshold == null ? 0 : runway.recipEndDisplacedThreshold.floatValue() * 0.3048f);

        PointD len = new PointD(rx - bx, ry - by);
        // The length must be read before normalize turns len into the unit direction from base to
        // reciprocal end; perp is the unit across-runway direction used for the two edges.
        final float rwyLength = (float) len.length();
        len.normalize();
        PointD perp = len.perp();
        perp.normalize();

        // Don't display runways under 100 meters in length
        if (rwyLength < 100) {
            return null;
        }

        // Create n quads
        final float rwySubdiv = 20.0f;
        // Quads target 20 units; truncating the count and dividing again stretches them to cover
        // the full length, e.g. length 1510 gives 75 quads of about 20.13.
        final int nQuads = (int) (rwyLength / rwySubdiv);
        final float rwyRes = (float) rwyLength / nQuads;

        float[] vertexData = new float[nQuads * 2 * 3 * floatsPerVertex];
        int offset = 0;

        for (int q = 0; q < nQuads; q++) {
            final float p1dist = q * rwyRes;
            final float p2dist = (q + 1) * rwyRes;
            final float c1x = (float) len.x * p1dist;
            final float c1y = (float) len.y * p1dist;
            final float c2x = (float) len.x * p2dist;
            final float c2y = (float) len.y * p2dist;

            // Texture coordinate along the runway and distance from the far end
            final float t1 = p1dist / rwyLength, t2 = p2dist / rwyLength;
            final float s1 = rwyLength - p1dist, s2 = rwyLength - p2dist;

            // The whole quad is flagged by where it starts, so the flag has quad resolution: with
            // a base displacement of 300 on a 1510 runway, quad 14 (start 281.9) is flagged and
            // quad 15 (start 302.0) is not.
            final float displacedThreshold = (p1dist < beDispLength || p1dist > rwyLength - reDispLength ? 1.0f : 0.0f);

            // Calculate endpoint positions
            float p1x1 = c1x - (float) perp.x * hw;
            float p1y1 = c1y - (float) perp.y * hw;

            float p1x2 = c1x + (float) perp.x * hw;
            float p1y2 = c1y + (float) perp.y * hw;

            float p2x1 = c2x - (float) perp.x * hw;
            float p2y1 = c2y - (float) perp.y * hw;

            float p2x2 = c2x + (float) perp.x * hw;
            float p2y2 = c2y + (float) perp.y * hw;

            // Snap the endpoints to the ground
            float p1z1 = elevationAt(bx + p1x1, by + p1y1);
            float p1z2 = elevationAt(bx + p1x2, by + p1y2);
            float p2z1 = elevationAt(bx + p2x1, by + p2y1);
            float p2z2 = elevationAt(bx + p2x2, by + p2y2);

            // Triangle 1
            vertexData[offset++] = p1x1;
            vertexData[offset++] = p1y1;
            vertexData[offset++] = p1z1;
            vertexData[offset++] = 0.0f;
            vertexData[offset++] = t1;
            vertexData[offset++] = 0.0f;
            vertexData[offset++] = 0.0f;
            vertexData[offset++] = s1;
            vertexData[offset++] = -hw;
            vertexData[offset++] = displacedThreshold;

            vertexData[offset++] = p1x2;
            vertexData[offset++] = p1y2;
            vertexData[offset++] = p1z2;
            vertexData[offset++] = 1.0f;
            vertexData[offset++] = t1;
            vertexData[offset++] = 0.0f;
            vertexData[offset++] = 0.0f;
            vertexData[offset++] = s1;
            vertexData[offset++] = hw;
            vertexData[offset++] = displacedThreshold;

            vertexData[offset++] = p2x1;
            vertexData[offset++] = p2y1;
            vertexData[offset++] = p2z1;
            vertexData[offset++] = 0.0f;
            vertexData[offset++] = t2;
            vertexData[offset++] = 0.0f;
            vertexData[offset++] = 0.0f;
            vertexData[offset++] = s2;
            vertexData[offset++] = -hw;
            vertexData[offset++] = displacedThreshold;

            // Triangle 2
            vertexData[offset++] = p1x2;
            vertexData[offset++] = p1y2;
            vertexData[offset++] = p1z2;
            vertexData[offset++] = 1.0f;
            vertexData[offset++] = t1;
            vertexData[offset++] = 0.0f;
            vertexData[offset++] = 0.0f;
            vertexData[offset++] = s1;
            vertexData[offset++] = hw;
            vertexData[offset++] = displacedThreshold;

            vertexData[offset++] = p2x2;
            vertexData[offset++] = p2y2;
            vertexData[offset++] = p2z2;
            vertexData[offset++] = 1.0f;
            vertexData[offset++] = t2;
            vertexData[offset++] = 0.0f;
            vertexData[offset++] = 0.0f;
            vertexData[offset++] = s2;
            vertexData[offset++] = hw;
            vertexData[offset++] = displacedThreshold;

            vertexData[offset++] = p2x1;
            vertexData[offset++] = p2y1;
            vertexData[offset++] = p2z1;
            vertexData[offset++] = 0.0f;
            vertexData[offset++] = t2;
            vertexData[offset++] = 0.0f;
            vertexData[offset++] = 0.0f;
            vertexData[offset++] = s2;
            vertexData[offset++] = -hw;
            vertexData[offset++] = displacedThreshold;
        }

        final RunwayGeometry geo = new RunwayGeometry();
        geo.x = bx;
        geo.y = by;
        // Taken from the first vertex, i.e. the terrain under the edge-1 corner at the base end;
        // render compares altitude against it.
        geo.elevation = vertexData[2];
        geo.width = w;
        geo.length = (float) rwyLength;
        geo.baseDisplacement = beDispLength;
        geo.recipDisplacement = reDispLength;
        geo.baseId = runway.baseEndId;
        geo.recipId = runway.recipEndId;
        // nQuads * 6 vertices; firstVertex is filled in later by updateRunways when runways are
        // packed together.
        geo.vertexCount = vertexData.length / floatsPerVertex;
        geo.vertices = vertexData;
        return geo;
    }

    /**
     * Compiles shaders/runway.vert and shaders/runway.frag from assets, links them and stores the
     * handle in program. A failed compile is logged; any failed step throws RuntimeException.
     * Needs a current GL context.
     */
    private void createProgram() {
        int vs = 0;
        int fs = 0;
        int prog = 0;

        vs = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);
        if (vs != 0) {
            GLES20.glShaderSource(vs, Utils.readAsset(this.context, "shaders/runway.vert"));
            GLES20.glCompileShader(vs);
            final int[] compileStatus = new int[1];
            GLES20.glGetShaderiv(vs, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
            if (compileStatus[0] == 0) {
                Log.e("SkyNav", GLES20.glGetShaderInfoLog(vs));
                GLES20.glDeleteShader(vs);
                vs = 0;
            }
        }

        if (vs == 0) {
            throw new RuntimeException("Error creating vertex shader.");
        }

        fs = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);
        if (fs != 0) {
            GLES20.glShaderSource(fs, Utils.readAsset(this.context, "shaders/runway.frag"));
            GLES20.glCompileShader(fs);
            final int[] compileStatus = new int[1];
            GLES20.glGetShaderiv(fs, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
            if (compileStatus[0] == 0) {
                Log.e("SkyNav", GLES20.glGetShaderInfoLog(fs));
                GLES20.glDeleteShader(fs);
                fs = 0;
            }
        }

        if (fs == 0) {
            throw new RuntimeException("Error creating fragment shader.");
        }

        prog = GLES20.glCreateProgram();
        if (prog != 0) {
            GLES20.glAttachShader(prog, vs);
            GLES20.glAttachShader(prog, fs);
            // Attribute locations bound here take effect only at glLinkProgram, so they must come
            // before it.
            GLES20.glBindAttribLocation(prog, 0, "position");
            GLES20.glBindAttribLocation(prog, 1, "texCoords");
            GLES20.glBindAttribLocation(prog, 2, "displacedThreshold");
            GLES20.glBindAttribLocation(prog, 3, "distFromEnd");
            GLES20.glBindAttribLocation(prog, 4, "distFromCenter");
            GLES20.glLinkProgram(prog);
            final int[] linkStatus = new int[1];
            GLES20.glGetProgramiv(prog, GLES20.GL_LINK_STATUS, linkStatus, 0);
            // A link failure is not logged; the program is deleted and the exception below is
            // thrown.
            if (linkStatus[0] == 0) {
                GLES20.glDeleteProgram(prog);
                prog = 0;
            }

            program = prog;
        }

        if (prog == 0) {
            throw new RuntimeException("Error creating program.");
        }
    }

    /**
     * Create the textures for the given runway geometry and load them to the GPU.
     */
    private void createTextures(RunwayGeometry geometry) {
        // A single 128x128 bitmap is reused for both ends. Each pass clears it, draws the
        // designator, extracts the alpha channel and uploads it as a one-channel GL_ALPHA texture
        // with mipmaps, which the LINEAR_MIPMAP_LINEAR min filter needs. render treats ids of 0 or
        // more as present.
        final int texSize = 128;
        Bitmap tex = Bitmap.createBitmap(texSize, texSize, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(tex);
        int[] ids = new int[2];

        // Both names are generated up front, so both fields are set before any drawing.
        GLES20.glGenTextures(2, ids, 0);
        geometry.baseTexture = ids[0];
        geometry.recipTexture = ids[1];

        // Base end
        tex.eraseColor(Color.TRANSPARENT);
        drawRunwayNumber(geometry.baseId, c);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, geometry.baseTexture);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES11Ext.GL_TEXTURE_MAX_ANISOTROPY_EXT, renderer.getMaxAnisotropy());
        Bitmap mask = tex.extractAlpha();
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_ALPHA, mask, GLES20.GL_UNSIGNED_BYTE, 0);
        GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
        mask.recycle();

        // Recip end
        tex.eraseColor(Color.TRANSPARENT);
        drawRunwayNumber(geometry.recipId, c);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, geometry.recipTexture);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES11Ext.GL_TEXTURE_MAX_ANISOTROPY_EXT, renderer.getMaxAnisotropy());
        mask = tex.extractAlpha();
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_ALPHA, mask, GLES20.GL_UNSIGNED_BYTE, 0);
        GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
        mask.recycle();

        // Only the GL copies are kept; the ARGB bitmap is freed.
        tex.recycle();
    }

    /**
     * Draw the runway number and its L/R/C suffix to the given canvas.
     *
     * @param name The runway designator, ex "04RX", "35C"
     * @param canvas The canvas to draw the designator to.
     */
    private void drawRunwayNumber(String name, Canvas canvas) {
        String num = "";
        String ext = "";

        // Keeps digits and L/R/C only, e.g. "04RX" becomes "04R".
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);

            if (labelChars.indexOf(c) >= 0) {
                num = num + c;
            }
        }

        // With more than one suffix letter, the later check wins: C over R over L.
        if (num.contains("L")) {
            ext = "L";
        }

        if (num.contains("R")) {
            ext = "R";
        }

        if (num.contains("C")) {
            ext = "C";
        }

        // Removes every suffix letter to leave the number, e.g. "04R" gives num "04" and ext "R".
        // If no digits remain, nothing is drawn.
        num = num.replaceAll("L|R|C", "").trim();

        if (num.length() > 0) {
            Rect num1Bounds = new Rect();
            Rect num2Bounds = null;

            textPaint.getTextBounds(num, 0, num.length(), num1Bounds);

            if (!ext.equals("")) {
                num2Bounds = new Rect();
                textPaint.getTextBounds(ext, 0, ext.length(), num2Bounds);
            }

            // The number is centered horizontally. Alone, its baseline sits half its height below
            // center, centering it vertically; with a suffix, its baseline is at the center so it
            // fills the upper half.
            canvas.drawText(num, canvas.getWidth() / 2.0f - num1Bounds.width() / 2.0f,
                    canvas.getHeight() / 2.0f + (num2Bounds == null ? num1Bounds.height() / 2.0f : 0.0f), textPaint);

            if (num2Bounds != null) {
                // The suffix is centered below, its baseline at center plus its own height plus
                // 10% of the number height, which leaves a gap under the number.
                canvas.drawText(ext, canvas.getWidth() / 2.0f - num2Bounds.width() / 2.0f,
                        canvas.getHeight() / 2.0f + num2Bounds.height() + num1Bounds.height() * 0.1f, textPaint);
            }
        }
    }

    /**
     * Records the new center first, so render stops asking for reloads, then queries AirportData
     * by lat/lon. Runways under 100 long come back null and are skipped. firstVertex offsets let
     * all runways share one buffer: runways of 450 and 300 vertices get offsets 0 and 450, 750
     * vertices or 30000 bytes in all.
     */
    final void updateRunways(double x, double y) {
        loadedCenter.x = x;
        loadedCenter.y = y;

        double lat = MercatorProjection.yToLat(y);
        double lon = MercatorProjection.xToLon(x);

        List<Runway> loadedRunways = airportData.getRunwaysFor3D(lat, lon);
        List<RunwayGeometry> newRunways = new ArrayList<>();
        int vertexIndex = 0;

        for (Runway r : loadedRunways) {
            final RunwayGeometry geo = buildGeometry(r);

            if (geo != null) {
                geo.firstVertex = vertexIndex;
                vertexIndex += geo.vertexCount;
                newRunways.add(geo);
            }
        }

        // glBufferData needs a direct, native-order buffer; the size is vertices * 40 bytes.
        ByteBuffer bb = ByteBuffer.allocateDirect(vertexIndex * 4 * floatsPerVertex);
        bb.order(ByteOrder.nativeOrder());
        FloatBuffer fb = bb.asFloatBuffer();

        fb.position(0);

        for (RunwayGeometry geo : newRunways) {
            fb.put(geo.vertices);
            // The per-runway arrays are dropped once copied; afterwards a geometry only refers to
            // its slice of the shared buffer.
            geo.vertices = null;
        }

        // Rewinds so glBufferData reads from the start.
        fb.position(0);

        vertexData = fb;

        // Swapping under the lock keeps render from seeing a half-filled list, and setting dirty
        // in the same block makes the upload happen before the new offsets are drawn.
        synchronized (runways) {
            runways.clear();
            runways.addAll(newRunways);
            buffersDirty = true;
        }
    }

    /**
     * Must run on the GL thread with a current context before render, which uses program,
     * textureIds and vertexBuffer.
     */
    public void loadResources() {
        // Create shader program
        createProgram();

        // Create textures
        GLES20.glGenTextures(textureIds.length, textureIds, 0);

        // Runway paving
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[asphaltTextureIndex]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES11Ext.GL_TEXTURE_MAX_ANISOTROPY_EXT, renderer.getMaxAnisotropy());
        // The asphalt texture is loaded from a compressed KTX asset after its filters and
        // anisotropy are set on the bound texture.
        TextureUtil.loadCompressedTextureAsset(GLES20.GL_TEXTURE_2D, "textures/asphalt_512.ktx");

        // Displaced threshold texture
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[displacedTextureIndex]);
        // This texture is uploaded without mipmaps, so its min filter must be a non-mipmap one
        // like GL_LINEAR; a mipmap filter would leave it incomplete.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap tex = BitmapFactory.decodeResource(context.getResources(), R.drawable.texture_rwy_displaced_threshold, options);
        // Only the alpha channel is kept and uploaded as GL_ALPHA.
        Bitmap mask = tex.extractAlpha();
        tex.recycle();
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_ALPHA, mask, GLES20.GL_UNSIGNED_BYTE, 0);
        mask.recycle();

        int[] vbos = new int[1];
        // One buffer holds every runway; its contents are uploaded later by render.
        GLES20.glGenBuffers(1, vbos, 0);
        vertexBuffer = vbos[0];
    }

    /**
     * Render visible runways.
     *
     * @param position The current viewpoint position in projected coordinates.
     * @param altitude The altitude of the current viewpoint.
     * @param projMatrix Projection matrix.
     * @param viewMatrix View matrix.
     */
    public void render(PointD position, float altitude, float[] projMatrix, float[] viewMatrix) {
        // Copied into a reused field for the distance check against loadedCenter.
        currentPosition.x = position.x;
        currentPosition.y = position.y;

        // The threshold is 20000 units (50000 / 2.5). Because loadedCenter starts at (0,0), the
        // first frame at most positions asks for a load.
        if (loadedCenter.distance(currentPosition) > 50000.0 / 2.5) {
            Thread t = new RunwayRedrawThread(this, position);
            t.start();
        }

        synchronized (runways) {
            // Nothing is drawn until a load has produced geometry.
            if (runways.size() == 0) {
                return;
            }

            final float altRel = -altitude;

            // Uploading inside the lock keeps the GPU buffer in step with the firstVertex offsets
            // in runways.
            if (buffersDirty) {
                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer);
                GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertexData.capacity() * 4, vertexData, GLES20.GL_STATIC_DRAW);
                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

                buffersDirty = false;
            }

            // Culling is off so the strips show whatever their winding.
            GLES20.glDisable(GLES20.GL_CULL_FACE);
            GLES20.glFrontFace(GLES20.GL_CCW);

            GLES20.glUseProgram(program);

            // Texture unit 0
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glEnable(GLES20.GL_TEXTURE_2D);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[asphaltTextureIndex]);
            GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "u_texAsp"), 0);
            // The asphalt texture repeats along and across the runway; u_textureRepeat sets the
            // tiling.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);

            // Texture unit 1
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glEnable(GLES20.GL_TEXTURE_2D);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[displacedTextureIndex]);
            GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "u_texDisplacedThresh"), 1);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);

            int mvpHandle = GLES20.glGetUniformLocation(program, "u_MVPMatrix");
            int mvHandle = GLES20.glGetUniformLocation(program, "u_MVMatrix");
            int halfWidthHandle = GLES20.glGetUniformLocation(program, "u_halfWidth");
            int rwyLengthHandle = GLES20.glGetUniformLocation(program, "u_rwyLength");
            int beDispLengthHandle = GLES20.glGetUniformLocation(program, "u_beDispLength");
            int reDispLengthHandle = GLES20.glGetUniformLocation(program, "u_reDispLength");
            int hasNumbersHandle = GLES20.glGetUniformLocation(program, "u_hasNumbers");
            int textureRepeatHandle = GLES20.glGetUniformLocation(program, "u_textureRepeat");

            int positionHandle = GLES20.glGetAttribLocation(program, "position");
            int texCoordsHandle = GLES20.glGetAttribLocation(program, "texCoords");
            int distEndHandle = GLES20.glGetAttribLocation(program, "distFromEnd");
            int distCenterHandle = GLES20.glGetAttribLocation(program, "distFromCenter");
            int displacedThreshHandle = GLES20.glGetAttribLocation(program, "displacedThreshold");

            // All attributes read from the shared buffer with the 40-byte stride; the byte offsets
            // match the layout written by buildGeometry.
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer);
            GLES20.glEnableVertexAttribArray(positionHandle);
            GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, strideBytes, 0);
            GLES20.glEnableVertexAttribArray(texCoordsHandle);
            GLES20.glVertexAttribPointer(texCoordsHandle, 2, GLES20.GL_FLOAT, false, strideBytes, 3 * 4);
            GLES20.glEnableVertexAttribArray(distEndHandle);
            GLES20.glVertexAttribPointer(distEndHandle, 1, GLES20.GL_FLOAT, false, strideBytes, 7 * 4);
            GLES20.glEnableVertexAttribArray(distCenterHandle);
            GLES20.glVertexAttribPointer(distCenterHandle, 1, GLES20.GL_FLOAT, false, strideBytes, 8 * 4);
            GLES20.glEnableVertexAttribArray(displacedThreshHandle);
            GLES20.glVertexAttribPointer(displacedThreshHandle, 1, GLES20.GL_FLOAT, false, strideBytes, 9 * 4);

            for (RunwayGeometry geo : runways) {
                // Each runway is translated from its base end relative to the viewer, who sits at
                // x/y origin. z moves by -altitude, making absolute vertex heights relative to the
                // viewpoint, plus 1.5 to lift the strip over the terrain it was snapped to.
                float rx = (float) (geo.x - position.x);
                float ry = (float) (geo.y - position.y);
                float rz = altRel + 1.5f;
                // Measured to the base end, not the runway's midpoint.
                float dist = (float) position.distance(new PointD(geo.x, geo.y));

                // Runways beyond 40000 are skipped entirely, leaving their number textures as they
                // are.
                if (dist > 40000.0f) {
                    continue;
                }

                // Number textures are created here, where a GL context is current, within 15000
                // and deleted beyond it; at exactly 15000 nothing changes.
                if (dist < 15000) {
                    if (geo.baseTexture < 0) {
                        this.createTextures(geo);
                    }
                } else if (dist > 15000) {
                    if (geo.baseTexture >= 0) {
                        int[] deleteTexIds = new int[2];

                        deleteTexIds[0] = geo.baseTexture;
                        deleteTexIds[1] = geo.recipTexture;
                        GLES20.glDeleteTextures(2, deleteTexIds, 0);

                        geo.baseTexture = -1;
                        geo.recipTexture = -1;
                    }
                }

                // More than 1000 ft above the runway
                if (altitude - geo.elevation > 304.8) {
                    rz = altRel + 5.0f;
                }

                Matrix.setIdentityM(modelMatrix, 0);
                Matrix.translateM(modelMatrix, 0, rx, ry, rz);

                Matrix.multiplyMM(modelViewMatrix, 0, viewMatrix, 0, modelMatrix, 0);
                GLES20.glUniformMatrix4fv(mvHandle, 1, false, modelViewMatrix, 0);

                Matrix.multiplyMM(mvpMatrix, 0, projMatrix, 0, modelViewMatrix, 0);
                GLES20.glUniformMatrix4fv(mvpHandle, 1, false, mvpMatrix, 0);

                // Tiling of 5 across and 100 along, the same for every runway.
                GLES20.glUniform2f(textureRepeatHandle, 5.0f, 100.0f);
                GLES20.glUniform1f(halfWidthHandle, geo.width / 2);
                GLES20.glUniform1f(rwyLengthHandle, geo.length);
                GLES20.glUniform1f(beDispLengthHandle, geo.baseDisplacement);
                GLES20.glUniform1f(reDispLengthHandle, geo.recipDisplacement);
                // 1 only when both number textures exist, telling the shader whether units 2 and 3
                // hold this runway's labels.
                GLES20.glUniform1i(hasNumbersHandle, (geo.baseTexture >= 0 && geo.recipTexture >= 0 ? 1 : 0));

                if (geo.baseTexture >= 0 && geo.recipTexture >= 0) {
                    GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
                    GLES20.glEnable(GLES20.GL_TEXTURE_2D);
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, geo.baseTexture);
                    GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "u_texBaseNumbers"), 2);
                    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

                    GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
                    GLES20.glEnable(GLES20.GL_TEXTURE_2D);
                    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, geo.recipTexture);
                    GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "u_texRecipNumbers"), 3);
                    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
                }

                // Draws this runway's slice of the shared buffer.
                GLES20.glDrawArrays(GLES20.GL_TRIANGLES, geo.firstVertex, geo.vertexCount);
            }

            // Resets the attribute, buffer and texture-unit state this method changed.
            GLES20.glDisableVertexAttribArray(positionHandle);
            GLES20.glDisableVertexAttribArray(texCoordsHandle);

            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glDisable(GLES20.GL_TEXTURE_2D);

            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glDisable(GLES20.GL_TEXTURE_2D);

            GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
            GLES20.glDisable(GLES20.GL_TEXTURE_2D);

            GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
            GLES20.glDisable(GLES20.GL_TEXTURE_2D);
        }
    }

    /**
     * Per-runway data: projected base-end position in doubles, converted width, length and
     * displacements, both designators, number texture ids (-1 when absent), and its slice of the
     * shared vertex buffer. vertices holds the triangle data only until updateRunways packs it.
     */
    private static class RunwayGeometry {
        double x;
        double y;
        float elevation;
        float width;
        float length;
        float baseDisplacement;
        float recipDisplacement;

        String baseId;
        String recipId;

        int baseTexture;
        int recipTexture;
        int firstVertex;
        int vertexCount;

        float[] vertices;

        RunwayGeometry() {
            // -1 means no number texture has been created yet
            baseTexture = -1;
            recipTexture = -1;
        }
    }
}
