/*
 * Renders terrain as a quadtree of map tiles, each holding a 257 by 257 vertex grid built from a
 * 256 by 256 array of height samples, plus four edge skirts that drop to z -1000. Render culls a
 * tile by distance and by frustum. It then draws the tile or creates four children at zoom+1 and
 * recurses into them, choosing by a per-zoom distance table and by which terrain files exist on
 * disk. Drawing goes through updateAndDraw, which asks the renderer's pager for heights and a mask
 * texture, builds GPU buffers once the load state is 2, and binds the mask on texture unit 4 or 7.
 * unload frees the GPU data; cleanup calls it for tiles not drawn within 120000 ms, and destroy
 * calls it for a whole subtree.
 */
package com.velterio.skynav.ui.synvis.terrain;

import android.graphics.Point;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import com.velterio.skynav.Application;
import com.velterio.skynav.MercatorProjection;
import com.velterio.skynav.entities.PointD;
import com.velterio.skynav.entities.RectD;
import com.velterio.skynav.tiles.TileUtility;
import com.velterio.skynav.ui.synvis.AABB;
import com.velterio.skynav.ui.synvis.Frustum;
import com.velterio.skynav.ui.synvis.TextureUtil;
import com.velterio.skynav.ui.synvis.Vec3;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.concurrent.atomic.AtomicInteger;

public class TerrainTile
{
    /**
     * Null for the root tile; siblingHasData reads the sibling tiles through it.
     */
    public final TerrainTile parent;
    /**
     * Tile extent from TileUtility.tileBounds; its width and height set the model scale in draw
     * and the grid spacing in initHeightmapData.
     */
    public RectD bounds;
    /**
     * Left-bottom corner of bounds. draw and Render subtract the caller's origin from it in double
     * before casting to float, so the float offsets stay relative to the viewer.
     */
    public PointD origin;
    /**
     * Load state shared with the pager. 0 makes updateAndDraw request data, 2 makes it build
     * buffers, and unload resets 2 back to 0; any other value does neither.
     */
    public AtomicInteger loadState;

    final int maxLevel = 12;
    public int zoom;
    public int tileX;
    public int tileY;
    /**
     * Set once in the constructor from whether this tile's .ter file exists under the data
     * directory; it is never rechecked.
     */
    public final boolean hasOwnData;
    /**
     * True only when none of the four zoom+1 tiles covering this one has a .ter file; fixed at
     * construction.
     */
    public final boolean childrenMissingData;
    /**
     * Null until Render first subdivides. After that it always holds four tiles in the order
     * top-left, top-right, bottom-left, bottom-right.
     */
    public TerrainTile[] children = null;
    private final TerrainRenderer renderer;
    /**
     * Wall-clock milliseconds of the last frame this tile drew. It is 0 until the first draw, so
     * cleanup sees a tile that never drew as stale.
     */
    public long lastRenderTime;
    /**
     * Static count shared by all tiles, raised in initHeightmapData and lowered in unload. It is a
     * plain int, so all updates must happen on one thread.
     */
    public static int loadedTileCount = 0;

    /**
     * Viewer distance, indexed by zoom, beyond which a tile draws itself instead of its children;
     * zoom must stay below 18 to index it.
     */
    private static final float[] lodDistanceTable = new float[18];
    /**
     * Scratch matrices rewritten on every draw call; they carry nothing between frames.
     */
    private float[] modelMatrix      = new float[16];
    private float[] mvMatrix         = new float[16];

    private float[] mvpMatrix        = new float[16];
    private float[] unscaledMvMatrix = new float[16];
    private float[] translationMatrix = new float[16];

    /**
     * Buffer object names from glGenBuffers, where 0 means no GPU data; updateAndDraw tests
     * vertexBufferId == 0 to decide whether to build.
     */
    private int vertexBufferId;
    private int stripBufferId;
    private int indexBufferId;

    /**
     * Shader locations looked up again on every draw, so the program passed in may change between
     * frames.
     */
    private int mvpMatrixHandle;
    private int mvMatrixHandle;
    private int unscaledMvMatrixHandle;
    private int modelMatrixHandle;
    private int textureRepeatHandle;

    private int positionHandle;
    private int normalHandle;
    private int texCoordsHandle;

    /**
     * Number of triangle indices to draw: 256*256*6 = 393216 after initHeightmapData, 0 before.
     */
    private int indexCount;
    /**
     * Largest height sample. It stays 0 until heights load, so before that the culling box is flat
     * at -customHeight.
     */
    private float maxHeight;
    /**
     * One box per tile, refilled on each Render call instead of allocating a new one every frame.
     */
    private AABB boundingBox;
    /**
     * -1 until the mask texture is uploaded; draw treats any value up to 0 as absent and binds the
     * renderer's blank mask instead.
     */
    private int maskTextureId = -1;

    /**
     * Returned by computeNormal, so each result must be copied before the next call overwrites it.
     */
    private final float[] normalScratch = new float[3];
    /**
     * Straight-up normal returned when a neighbour sample is blank; it is shared, so callers must
     * not modify it.
     */
    private final float[] defaultNormal = new float[]{0.0f,0.0f,1.0f};

    /**
     * Fills the LOD table: entry 0 is 1000000 and each later entry is the previous one divided by
     * 1.5, so entry 1 is about 666667, entry 2 about 444444 and entry 5 about 131687.
     */
    static
    {
        lodDistanceTable[0] = 1000000.0f;

        float dist = lodDistanceTable[0];
        for (int i=1;i<18;i++)
        {
            dist /= 1.5f;
            lodDistanceTable[i] = dist;
        }
    }

    /**
     * Builds a tile without loading any heights. Only file-existence checks touch the disk here,
     * and children are not created until Render needs them.
     */
    public TerrainTile(TerrainRenderer renderer, TerrainTile parent, int zoom, int tileX, int tileY)
    {
        this.renderer = renderer;
        this.parent = parent;
        this.loadState = new AtomicInteger(0);
        this.lastRenderTime = 0;
        this.indexCount = 0;

        // bounds must be set before childrenMissingData runs below, since that method derives the
        // child tile coordinates from it.
        this.bounds = TileUtility.tileBounds(tileX, tileY, zoom);
        this.boundingBox = new AABB();

        this.origin = new PointD(bounds.left, bounds.bottom);
        this.zoom = zoom;
        this.tileX = tileX;
        this.tileY = tileY;

        // Existence of dataDir/terrain/zoom/x/y.ter decides whether this tile can ever draw its
        // own heights.
        hasOwnData = new File(Application.getInstance().dataDir, String.format("/terrain/%d/%d/%d.ter", zoom, tileX, tileY)).exists();
        childrenMissingData = childrenMissingData(zoom, tileX, tileY);
    }

    /**
     * Euclidean distance from the point to the nearest point of the rectangle, 0 when the point is
     * inside. For bounds 0..10 on both axes and point (13, 14), dx is 3, dy is 4 and the result is
     * 5.
     */
    private double distanceToBounds(PointD point, RectD bounds)
    {
        double dx = Math.max(0.0, Math.max(bounds.left - point.x, point.x - bounds.right));
        double dy = Math.max(0.0, Math.max(bounds.bottom - point.y, point.y - bounds.top));

        return Math.sqrt(dx*dx+dy*dy);
    }

    /**
     * Float offset of grid vertex (x, y) in the interleaved array of 12 floats per vertex and 257
     * vertices per row; (1, 2) gives 2*3084+12 = 6180.
     */
    private int vertexIndex(int x, int y)
    {
        return y*12*257+x*12;
    }

    /**
     * Reads the 256 by 256 heightmap with grid coordinates up to 256, clamping column or row 256
     * to 255 so the extra grid edge repeats the last samples. For x=256, y=10 it reads index
     * 10*256+255 = 2815.
     */
    private short sampleHeight(short[] heightmap, int x, int y)
    {
        if (x>255 && y>255)
            return heightmap[(y-1)*256+(x-1)];
        if (x>255)
            return heightmap[(y)*256+(x-1)];
        if (y>255)
            return heightmap[(y-1)*256+(x)];

        return heightmap[(y)*256+(x)];
    }

    /**
     * Finds each child by taking the centre of one quarter of bounds, converting it to zoom+1
     * pixel coordinates, then converting that to tile coordinates with 256-pixel tiles.
     */
    private void createChildren()
    {
        // create child tiles
        children = new TerrainTile[4];

        PointD newTileCenter = new PointD(bounds.left+bounds.width()*0.25, bounds.top-bounds.height()*0.25);
        Point pixelCoord = TileUtility.metersToPixels(newTileCenter.x, newTileCenter.y, zoom+1);
        Point tileCoord = TileUtility.pixelsToTile(pixelCoord.x, pixelCoord.y, 256);
        children[0] = new TerrainTile(renderer, this, zoom+1,tileCoord.x, tileCoord.y);

        newTileCenter = new PointD(bounds.left+bounds.width()*0.75, bounds.top-bounds.height()*0.25);
        pixelCoord = TileUtility.metersToPixels(newTileCenter.x, newTileCenter.y, zoom+1);
        tileCoord = TileUtility.pixelsToTile(pixelCoord.x, pixelCoord.y, 256);
        children[1] = new TerrainTile(renderer, this, zoom+1,tileCoord.x, tileCoord.y);

        newTileCenter = new PointD(bounds.left+bounds.width()*0.25, bounds.top-bounds.height()*0.75);
        pixelCoord = TileUtility.metersToPixels(newTileCenter.x, newTileCenter.y, zoom+1);
        tileCoord = TileUtility.pixelsToTile(pixelCoord.x, pixelCoord.y, 256);
        children[2] = new TerrainTile(renderer, this, zoom+1,tileCoord.x, tileCoord.y);

        newTileCenter = new PointD(bounds.left+bounds.width()*0.75, bounds.top-bounds.height()*0.75);
        pixelCoord = TileUtility.metersToPixels(newTileCenter.x, newTileCenter.y, zoom+1);
        tileCoord = TileUtility.pixelsToTile(pixelCoord.x, pixelCoord.y, 256);
        children[3] = new TerrainTile(renderer, this, zoom+1,tileCoord.x, tileCoord.y);
    }

    /**
     * Creates a GL texture from the cached KTX mask file and binds it on unit 4 when maskTiles is
     * set, else unit 7, the same unit draw binds before rendering.
     */
    private void uploadMaskTexture(boolean maskTiles)
    {
        // upload mask texture
        int textures[] = new int[1];
        GLES20.glGenTextures(textures.length, textures, 0);
        maskTextureId = textures[0];

        GLES20.glActiveTexture(maskTiles ? GLES20.GL_TEXTURE4 : GLES20.GL_TEXTURE7);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, maskTextureId);

        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR );
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

        // Path dataDir/.maskcache/zoom/x/y.ktx uses the same zoom/x/y key as the terrain file.
        TextureUtil.loadCompressedTextureFile(GLES20.GL_TEXTURE_2D, new File(Application.getInstance().dataDir + "/.maskcache/" + zoom + "/" + tileX + "/" + tileY + ".ktx"));
    }

    /**
     * Per-frame step for a tile that Render chose to draw: it starts loading in state 0, builds
     * buffers in state 2, uploads the mask when ready, and draws only once a vertex buffer exists.
     * As a result the first frames after a request draw nothing for this tile.
     */
    private void updateAndDraw(boolean maskTiles, int program, PointD origin, float height, float[] perspectiveMatrix, float[] viewMatrix)
    {
        if (this.loadState.get() == 0)
        {
            // Both calls repeat on every frame while loadState stays 0.
            renderer.getPager().generateMaskTexture(this);
            renderer.getPager().requestTileData(this);
        }
        else if (this.loadState.get() == 2)
        {
            // A nonzero buffer id means initHeightmapData already ran for this load. A null
            // heightmap leaves the id at 0, so the next frame tries again.
            if (vertexBufferId == 0)
            {
                short[] heightMap = renderer.getPager().getHeights(this);
                if (heightMap != null)
                {
                    initHeightmapData(heightMap);
                }
            }
        }

        // The mask upload does not depend on loadState, so the mask may arrive before or after the
        // heights.
        if (maskTextureId < 0)
        {
            if (renderer.getPager().maskTextureReady(this))
            {
                uploadMaskTexture(maskTiles);
            }
        }

        if (vertexBufferId != 0)
        {
            // The time is stamped only on frames that actually draw, and that is what cleanup
            // compares against.
            this.lastRenderTime = System.currentTimeMillis();
            draw(maskTiles, program, origin, height, perspectiveMatrix, viewMatrix);
        }
    }

    /**
     * Returns true only if all four child .ter files are missing. Once one file is found, the
     * remaining file checks are skipped, though the child coordinates are still computed.
     */
    private boolean childrenMissingData(int zoom, int x, int y)
    {
        int childZoom = zoom + 1;

        PointD newTileCenter = new PointD(bounds.left+bounds.width()*0.25, bounds.top-bounds.height()*0.25);
        Point pixelCoord = TileUtility.metersToPixels(newTileCenter.x, newTileCenter.y, childZoom);
        Point tileCoord = TileUtility.pixelsToTile(pixelCoord.x, pixelCoord.y, 256);
        boolean missingData = !new File(Application.getInstance().dataDir, String.format("/terrain/%d/%d/%d.ter", childZoom, tileCoord.x, tileCoord.y)).exists();

        newTileCenter = new PointD(bounds.left+bounds.width()*0.75, bounds.top-bounds.height()*0.25);
        pixelCoord = TileUtility.metersToPixels(newTileCenter.x, newTileCenter.y, childZoom);
        tileCoord = TileUtility.pixelsToTile(pixelCoord.x, pixelCoord.y, 256);
        if (missingData)
            missingData = !new File(Application.getInstance().dataDir, String.format("/terrain/%d/%d/%d.ter", childZoom, tileCoord.x, tileCoord.y)).exists();

        newTileCenter = new PointD(bounds.left+bounds.width()*0.25, bounds.top-bounds.height()*0.75);
        pixelCoord = TileUtility.metersToPixels(newTileCenter.x, newTileCenter.y, childZoom);
        tileCoord = TileUtility.pixelsToTile(pixelCoord.x, pixelCoord.y, 256);
        if (missingData)
            missingData = !new File(Application.getInstance().dataDir, String.format("/terrain/%d/%d/%d.ter", childZoom, tileCoord.x, tileCoord.y)).exists();

        newTileCenter = new PointD(bounds.left+bounds.width()*0.75, bounds.top-bounds.height()*0.75);
        pixelCoord = TileUtility.metersToPixels(newTileCenter.x, newTileCenter.y, childZoom);
        tileCoord = TileUtility.pixelsToTile(pixelCoord.x, pixelCoord.y, 256);
        if (missingData)
            missingData = !new File(Application.getInstance().dataDir, String.format("/terrain/%d/%d/%d.ter", childZoom, tileCoord.x, tileCoord.y)).exists();

        return missingData;
    }

    private void draw(boolean maskTiles, int program, PointD origin, float height, float[] perspectiveMatrix, float[] viewMatrix)
    {
        // Offset of this tile from the caller's origin, in bounds units.
        float deltaX = (float)(this.origin.x-origin.x);
        float deltaY = (float)(this.origin.y-origin.y);

        // offset down by one sample row
        deltaY -= (float)(bounds.height()/257.0);

        // determine mask texture id
        int textureId = maskTextureId;
        // Any id up to 0, including the -1 sentinel, means no mask yet; the blank mask gives the
        // shader a texture on this unit anyway.
        if (textureId <= 0)
            textureId = renderer.getBlankMaskTexture();

        // bind mask texture
        GLES20.glActiveTexture(maskTiles ? GLES20.GL_TEXTURE4 : GLES20.GL_TEXTURE7);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);

        // set shader handles
        mvpMatrixHandle = GLES20.glGetUniformLocation(program, "u_MVPMatrix");
        mvMatrixHandle = GLES20.glGetUniformLocation(program, "u_MVMatrix");
        modelMatrixHandle = GLES20.glGetUniformLocation(program, "u_MMatrix");
        unscaledMvMatrixHandle = GLES20.glGetUniformLocation(program, "u_UnscaledMVMatrix");
        // Fed below with floor(25000 / 2^zoom): zoom 3 gives 3125, zoom 10 gives floor(24.41) =
        // 24, and from zoom 15 on the value is 0.
        textureRepeatHandle = GLES20.glGetUniformLocation(program, "u_textureRepeat");
        positionHandle = GLES20.glGetAttribLocation(program, "a_Position");
        normalHandle = GLES20.glGetAttribLocation(program, "a_Normal");
        texCoordsHandle = GLES20.glGetAttribLocation(program, "a_TexCoords");
        // The two extra texture-coordinate attributes are looked up locally because only the
        // interior grid supplies data for them.
        int texCoordGlobal = GLES20.glGetAttribLocation(program, "a_TexCoordsGlobal");
        int texCoordGeo = GLES20.glGetAttribLocation(program, "a_TexCoordsGeo");

        // texture repeat value
        GLES20.glUniform1f(textureRepeatHandle, (float)Math.floor(25000.0 / Math.pow(2.0, zoom)));

        // compute scaled model matrix
        Matrix.setIdentityM(modelMatrix, 0);
        // Translates first, in bounds units, with -height on z so terrain heights end up relative
        // to the viewer's height.
        Matrix.translateM(modelMatrix, 0, deltaX, deltaY, -height);
        // Copies the matrix before scaling so u_UnscaledMVMatrix carries only the translation,
        // while u_MVMatrix also includes the grid scale.
        System.arraycopy(modelMatrix, 0, translationMatrix, 0, modelMatrix.length);
        // Scales grid units to bounds units: vertex x runs 0..256, so x = 256 maps to
        // bounds.width(). z keeps scale 1, so heights stay in raw sample units.
        Matrix.scaleM(modelMatrix, 0, (float)bounds.width()/256.0f, (float)bounds.height()/256.0f, 1.0f);

        // send matrixes to shader
        GLES20.glUniformMatrix4fv(modelMatrixHandle, 1, false, modelMatrix, 0);
        // MV = view * model, then MVP = perspective * MV, the column-major order that
        // android.opengl.Matrix uses.
        Matrix.multiplyMM(mvMatrix, 0, viewMatrix, 0, modelMatrix, 0);
        Matrix.multiplyMM(unscaledMvMatrix, 0, viewMatrix, 0, translationMatrix, 0);
        GLES20.glUniformMatrix4fv(mvMatrixHandle, 1, false, mvMatrix, 0);
        GLES20.glUniformMatrix4fv(unscaledMvMatrixHandle, 1, false, unscaledMvMatrix, 0);
        Matrix.multiplyMM(mvpMatrix,0, perspectiveMatrix,0, mvMatrix,0);
        GLES20.glUniformMatrix4fv(mvpMatrixHandle, 1, false, mvpMatrix, 0);

        //---------------------------------------------------------

        // bind vertex buffer
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferId);

        // Tell OpenGL how to Interpret the array of vertices (pointer,size,type,stride(bytes between verts),offsetInBuffer)
        int strideBytes = 12 * 4;
        // Byte offset of the global texture coordinates. Each vertex is 12 floats = 48 bytes:
        // position at 0, normal at 12, local UV at 24, global UV at 32 and geo UV at 40.
        int offset = 8 * 4;

        // positions
        GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, strideBytes, 0);
        GLES20.glEnableVertexAttribArray(positionHandle);

        // normals
        GLES20.glVertexAttribPointer(normalHandle, 3, GLES20.GL_FLOAT, false, strideBytes, 3 * 4);
        GLES20.glEnableVertexAttribArray(normalHandle);

        // "local" texture coordinates
        GLES20.glVertexAttribPointer(texCoordsHandle, 2, GLES20.GL_FLOAT, false, strideBytes, 6 * 4);
        GLES20.glEnableVertexAttribArray(texCoordsHandle);

        // global texture coordinates
        GLES20.glVertexAttribPointer(texCoordGlobal, 2, GLES20.GL_FLOAT, false, strideBytes, offset);
        GLES20.glEnableVertexAttribArray(texCoordGlobal);
        // Moves on to byte 40 for the geo coordinates.
        offset += 2 * 4;

        // geo texture coordinates
        GLES20.glVertexAttribPointer(texCoordGeo, 2, GLES20.GL_FLOAT, false, strideBytes, offset);
        GLES20.glEnableVertexAttribArray(texCoordGeo);

        //draw interior
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

        // Bind triangle indices
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBufferId);

        // Draw interior
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexCount, GLES20.GL_UNSIGNED_INT, 0);

        // The indices were drawn as 32-bit values because the grid has 257*257 = 66049 vertices,
        // more than a 16-bit index can address. On OpenGL ES 2.0 this requires the
        // OES_element_index_uint extension.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);

        // draw skirt
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, stripBufferId);

        // The skirt buffer uses the same 48-byte stride, but only position, normal and local UV
        // are pointed at it. The global and geo attributes stay enabled, with their pointers still
        // on the interior buffer set above.
        offset = 0;

        // positions
        GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false, strideBytes, offset);
        GLES20.glEnableVertexAttribArray(positionHandle);
        offset += 3 * 4;

        // normals
        GLES20.glVertexAttribPointer(normalHandle, 3, GLES20.GL_FLOAT, false, strideBytes, offset);
        GLES20.glEnableVertexAttribArray(normalHandle);
        offset += 3 * 4;

        // local texcoordinate
        GLES20.glVertexAttribPointer(texCoordsHandle, 2, GLES20.GL_FLOAT, false, strideBytes, offset);
        GLES20.glEnableVertexAttribArray(texCoordsHandle);

        // draw the skirt
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // 256 segments per edge times 4 edges times 6 vertices (two triangles) is 6144 vertices,
        // matching the skirt array built in initHeightmapData.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 256 * 4 * 6);

        // Unbind Buffers
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
    }

    /**
     * True when any of the parent's other three children has its own .ter file; false for the
     * root. Render uses it to let a tile without its own file still draw when a sibling has one.
     */
    private boolean siblingHasData()
    {
        if (parent == null || parent.children == null)
            return false;

        for(int i=0;i<4;i++)
        {
            // createChildren fills all four slots before any child is rendered, so no entry is
            // null when this runs.
            if (parent.children[i] != this && parent.children[i].hasOwnData)
                return true;
        }

        return false;
    }

    /**
     * Surface normal at grid vertex (u, v) from the height differences of neighbouring samples. A
     * u or v of 255 or more is recomputed at 254, so the neighbour on each side exists.
     */
    private float[] computeNormal(short[] terrain, int u, int v)
    {
        if (u>=255)
        {
            return computeNormal(terrain, 254, v);
        }
        else if (v>=255)
        {
            return computeNormal(terrain, u, 254);
        }

        float resolution = (float)(bounds.width()/256.0);

        short western = 0;
        short eastern = 0;

        short top = 0;
        short bottom = 0;

        float xaxis = 0;
        float zaxis = 0;

        // -32768 marks a blank height sample
        eastern = sampleHeight(terrain, (u<255) ? u+1 : u, v);
        // Neighbour columns clamp at u 0, where eastern minus western spans one sample instead of
        // two.
        western = sampleHeight(terrain, (u>0) ? u-1 : u, v);
        // If any neighbour is blank (-32768), the method returns the straight-up normal, so a
        // blank value never enters the height differences.
        if (eastern == -32768)
            return defaultNormal;
        if (western == -32768)
            return defaultNormal;
        xaxis = (float)(eastern - western);
        // Doubling makes the one-sided difference at u 0 comparable to the two-sample span used
        // elsewhere.
        if (u==0 || u==256)
            xaxis *= 2.0f;

        top = sampleHeight(terrain, u, (v<255) ? v+1 : v);
        bottom = sampleHeight(terrain, u, (v>0) ? v-1 : v);
        if (top == -32768)
            return defaultNormal;
        if (bottom == -32768)
            return defaultNormal;
        zaxis = (float)(top - bottom);
        if (v==0 || v==256)
            zaxis *= 2.0f;

        // The normal is (-dx, dz, 2*resolution) normalised. For eastern 110, western 90, equal top
        // and bottom, and resolution 10 it is (-20, 0, 20) / 28.28 = (-0.707, 0, 0.707).
        normalScratch[0] = -xaxis;
        normalScratch[1] = zaxis;
        normalScratch[2] = 2.0f*resolution;

        // The length is not 0 for a tile of positive width, because the z term 2*resolution is
        // then positive.
        float length = (float)Math.sqrt(normalScratch[0]*normalScratch[0] + normalScratch[1]*normalScratch[1] + normalScratch[2]*normalScratch[2]);
        normalScratch[0] /= length;
        normalScratch[1] /= length;
        normalScratch[2] /= length;

        return normalScratch;
    }

    /**
     * Per-frame entry point for this subtree. customOrigin and customHeight place the viewer,
     * customDistance caps the render range, and the frustum rejects tiles outside the view.
     */
    public void Render(boolean maskTiles, int program, PointD customOrigin, float customHeight, float customDistance, float[] perspectiveMatrix, float[] viewMatrix, Frustum frustum)
    {
        // With the viewer inside bounds this is 0, which never exceeds the LOD distance, so such a
        // tile draws itself only when its children lack data.
        double distanceToMe = distanceToBounds(customOrigin, bounds);

        // don't render if beyond the maximum render distance
        if (distanceToMe > customDistance)
            return;

        float deltaX = (float)(this.origin.x-customOrigin.x);
        float deltaY = (float)(this.origin.y-customOrigin.y);

        // offset down by one sample row
        deltaY -= (float)(bounds.height()/257.0);

        // Box in viewer-relative units spanning the tile footprint, from -customHeight up to
        // maxHeight above it; it is used only for the frustum test.
        boundingBox.min.x = deltaX;
        boundingBox.min.y = deltaY;
        boundingBox.min.z = -customHeight;
        boundingBox.max.x = deltaX+(float)bounds.width();
        boundingBox.max.y = deltaY+(float)bounds.height();
        boundingBox.max.z = -customHeight+maxHeight;

        if (!frustum.aabbInFrustum(boundingBox))
            return;

        // At zoom 5 the threshold is about 131687. A viewer 200000 away draws this tile; one
        // 100000 away descends to zoom 6 when the children have data.
        float minimumDistance = lodDistanceTable[zoom];

        // draw myself if i (or a sibling) have data and i'm beyond the lod distance or my children lack data
        if ((hasOwnData || siblingHasData()) && (minimumDistance < distanceToMe || childrenMissingData))
        {
            updateAndDraw(maskTiles, program, customOrigin, customHeight, perspectiveMatrix, viewMatrix);
        }
        else if (zoom < 4 || !childrenMissingData)
        {
            // Below zoom 4 the tree always subdivides, even when no child file exists. From zoom 4
            // up, a tile that cannot draw and whose children lack data draws nothing.
            if (children == null)
            {
                createChildren();
            }

            // Children are created once and kept; later frames reuse them, and cleanup frees only
            // their GPU data.
            for(int i=0;i<4;i++)
                children[i].Render(maskTiles, program, customOrigin, customHeight, customDistance, perspectiveMatrix, viewMatrix, frustum);
        }

    }

    /**
     * Walks the subtree depth-first and unloads every tile not drawn in the last 120000 ms. Child
     * arrays are never cleared, so the tree itself only grows.
     */
    public void cleanup()
    {
        if (children != null)
        {
            for (int i = 0; i < 4; i++)
            {
                children[i].cleanup();
            }
        }

        long currentTime = System.currentTimeMillis();
        if (currentTime-this.lastRenderTime > 120000)
        {
            this.unload();
        }
    }

    /**
     * Unloads every tile of the subtree, children first, whatever their last render time; the
     * tiles stay in the tree.
     */
    public void destroy()
    {
        if (children != null)
        {
            for(int i=0;i<4;i++)
            {
                children[i].destroy();
            }
        }

        unload();
    }

    /**
     * Turns the height array into three GPU buffers: the interleaved 257 by 257 grid, its triangle
     * indices and the skirt triangles. heightMap needs at least 65536 entries, since sampleHeight
     * reads up to index 65535. It must run on the GL thread and only while vertexBufferId is 0, or
     * the earlier buffer names are overwritten without being deleted.
     */
    public void initHeightmapData(short[] heightMap)
    {
        Log.i("SkyNav", String.format("Loading tile %d/%d/%d", zoom, tileX, tileY));
        loadedTileCount++;

        // Starting at Float.MIN_VALUE, the smallest positive float, means maxHeight never ends
        // below that, even for all-negative tiles.
        maxHeight = Float.MIN_VALUE;
        for (int i=0;i<heightMap.length;i++)
        {
            if (heightMap[i] > maxHeight)
                maxHeight = heightMap[i];
        }

        // 66049 vertices of 12 floats, 393216 indices (two triangles per cell), and 6144 skirt
        // vertices of 12 floats.
        float[] vertices = new float[257*257*12];
        int[] indices = new int[256*256*6];
        float[] skirtStrip = new float[256*4*6*12];

        indexCount = indices.length;

        // resolution of model
        double resolution = this.bounds.width() / 256.0;

        int pos = 0;

        for (int v=0;v<257;v++)
        {
            // Row v sits at grid y 257-v, so v = 0 is the northern edge, and northing uses the
            // same offset. With bounds.bottom 0 and resolution 100, v = 0 gives a northing of
            // 25700.
            double northing = this.bounds.bottom+((257-v)*resolution);
            double lat = MercatorProjection.yToLat(northing);
            // Adding 90 shifts latitude to the range 0..180 for the geo V coordinate below.
            double degreesVectorZ = lat + 90;

            for (int u=0;u<257;u++)
            {
                // The raw sample is used for z, so a blank -32768 becomes a vertex 32768 units
                // down; only computeNormal treats blanks specially.
                float altitude = sampleHeight(heightMap,u,v);

                // position
                vertices[pos++] = u;
                vertices[pos++] = 257-v;
                vertices[pos++] = altitude;

                // The values are copied at once because computeNormal returns a shared array.
                float[] normal = computeNormal(heightMap, u, v);
                vertices[pos++] = normal[0];
                vertices[pos++] = normal[1];
                vertices[pos++] = normal[2];

                // local tex coord
                vertices[pos++] = u/256.0f;
                // Local UV runs 0..1 across the grid, with V increasing southward.
                vertices[pos++] = v/256.0f;

                // global texture coordinate
                double easting = this.bounds.left+(u*resolution);
                // Global U is the easting offset from the tile's left edge divided by 1852; with
                // resolution 100 and u = 10 it is 1000 / 1852, about 0.54.
                double mercU = easting / 1852.0;
                mercU -= this.bounds.left / 1852.0;
                // Global V is the northing offset from bounds.bottom divided by 1852; with
                // resolution 100, row v = 0 gives 25700 / 1852, about 13.88.
                double mercV = northing / 1852.0;
                mercV -= this.bounds.bottom / 1852.0;
                vertices[pos++] = (float)mercU;
                vertices[pos++] = (float)mercV;

                // geo texture coordinate
                vertices[pos++] = (float)((180+MercatorProjection.xToLon(easting))/360.0);
                // Geo UV maps longitude -180..180 to 0..1 and latitude 90..-90 to 0..1, since (180
                // - (lat + 90)) / 180 = (90 - lat) / 180. Longitude 0 gives 0.5 and latitude 45
                // gives 0.25.
                vertices[pos++] = (float)((180-degreesVectorZ)/180);
            }
        }

        // build triangle indexes
        int inx = 0;
        // Two triangles per cell over the row-major grid, 257 vertices wide; cell (0, 0) yields 0,
        // 257, 1 and 257, 258, 1.
        for(int v=0;v<256;v++)
            for(int u=0;u<256;u++)
            {
                indices[inx++] = (v)*257+u;
                indices[inx++] = (v+1)*257+u;
                indices[inx++] = (v)*257+u+1;

                indices[inx++] = (v+1)*257+u;
                indices[inx++] = (v+1)*257+u+1;
                indices[inx++] = (v)*257+u+1;
            }

        // skirt along the first row
        inx = 0;
        // Each edge segment emits six vertices: copies of the two edge vertices, some with z
        // forced to -1000, forming a vertical wall from the edge downward. The vertex order
        // differs from edge to edge and sets each wall's triangle winding, so keep it when
        // editing.
        for(int v=0;v<256;v++)
        {
            // vertexIndex takes (x, y), so here the loop variable walks along x on grid row 0, the
            // edge at y 257.
            int index = vertexIndex(v,0);
            int nextIndex = vertexIndex(v+1,0);
            skirtStrip[inx++] = vertices[index+0];
            skirtStrip[inx++] = vertices[index+1];
            // -1000 is in raw height units, since the model's z scale is 1.
            skirtStrip[inx++] = -1000.0f;
            skirtStrip[inx++] = vertices[index+3];
            skirtStrip[inx++] = vertices[index+4];
            skirtStrip[inx++] = vertices[index+5];
            skirtStrip[inx++] = vertices[index+6];
            skirtStrip[inx++] = vertices[index+7];
            skirtStrip[inx++] = vertices[index+8];
            skirtStrip[inx++] = vertices[index+9];
            skirtStrip[inx++] = vertices[index+10];
            skirtStrip[inx++] = vertices[index+11];

            skirtStrip[inx++] = vertices[index+0];
            skirtStrip[inx++] = vertices[index+1];
            skirtStrip[inx++] = vertices[index+2];
            skirtStrip[inx++] = vertices[index+3];
            skirtStrip[inx++] = vertices[index+4];
            skirtStrip[inx++] = vertices[index+5];
            skirtStrip[inx++] = vertices[index+6];
            skirtStrip[inx++] = vertices[index+7];
            skirtStrip[inx++] = vertices[index+8];
            skirtStrip[inx++] = vertices[index+9];
            skirtStrip[inx++] = vertices[index+10];
            skirtStrip[inx++] = vertices[index+11];

            skirtStrip[inx++] = vertices[nextIndex+0];
            skirtStrip[inx++] = vertices[nextIndex+1];
            skirtStrip[inx++] = -1000.0f;
            skirtStrip[inx++] = vertices[nextIndex+3];
            skirtStrip[inx++] = vertices[nextIndex+4];
            skirtStrip[inx++] = vertices[nextIndex+5];
            skirtStrip[inx++] = vertices[nextIndex+6];
            skirtStrip[inx++] = vertices[nextIndex+7];
            skirtStrip[inx++] = vertices[nextIndex+8];
            skirtStrip[inx++] = vertices[nextIndex+9];
            skirtStrip[inx++] = vertices[nextIndex+10];
            skirtStrip[inx++] = vertices[nextIndex+11];

            skirtStrip[inx++] = vertices[nextIndex+0];
            skirtStrip[inx++] = vertices[nextIndex+1];
            skirtStrip[inx++] = -1000.0f;
            skirtStrip[inx++] = vertices[nextIndex+3];
            skirtStrip[inx++] = vertices[nextIndex+4];
            skirtStrip[inx++] = vertices[nextIndex+5];
            skirtStrip[inx++] = vertices[nextIndex+6];
            skirtStrip[inx++] = vertices[nextIndex+7];
            skirtStrip[inx++] = vertices[nextIndex+8];
            skirtStrip[inx++] = vertices[nextIndex+9];
            skirtStrip[inx++] = vertices[nextIndex+10];
            skirtStrip[inx++] = vertices[nextIndex+11];

            skirtStrip[inx++] = vertices[index+0];
            skirtStrip[inx++] = vertices[index+1];
            skirtStrip[inx++] = vertices[index+2];
            skirtStrip[inx++] = vertices[index+3];
            skirtStrip[inx++] = vertices[index+4];
            skirtStrip[inx++] = vertices[index+5];
            skirtStrip[inx++] = vertices[index+6];
            skirtStrip[inx++] = vertices[index+7];
            skirtStrip[inx++] = vertices[index+8];
            skirtStrip[inx++] = vertices[index+9];
            skirtStrip[inx++] = vertices[index+10];
            skirtStrip[inx++] = vertices[index+11];

            skirtStrip[inx++] = vertices[nextIndex+0];
            skirtStrip[inx++] = vertices[nextIndex+1];
            skirtStrip[inx++] = vertices[nextIndex+2];
            skirtStrip[inx++] = vertices[nextIndex+3];
            skirtStrip[inx++] = vertices[nextIndex+4];
            skirtStrip[inx++] = vertices[nextIndex+5];
            skirtStrip[inx++] = vertices[nextIndex+6];
            skirtStrip[inx++] = vertices[nextIndex+7];
            skirtStrip[inx++] = vertices[nextIndex+8];
            skirtStrip[inx++] = vertices[nextIndex+9];
            skirtStrip[inx++] = vertices[nextIndex+10];
            skirtStrip[inx++] = vertices[nextIndex+11];
        }

        // skirt along the last row
        for(int v=0;v<256;v++)
        {
            // inx is not reset, so this edge is written right after the first. Row 256 is the
            // grid's southern edge, at y 1.
            int index = vertexIndex(v,256);
            int nextIndex = vertexIndex(v+1,256);
            skirtStrip[inx++] = vertices[index+0];
            skirtStrip[inx++] = vertices[index+1];
            skirtStrip[inx++] = vertices[index+2];
            skirtStrip[inx++] = vertices[index+3];
            skirtStrip[inx++] = vertices[index+4];
            skirtStrip[inx++] = vertices[index+5];
            skirtStrip[inx++] = vertices[index+6];
            skirtStrip[inx++] = vertices[index+7];
            skirtStrip[inx++] = vertices[index+8];
            skirtStrip[inx++] = vertices[index+9];
            skirtStrip[inx++] = vertices[index+10];
            skirtStrip[inx++] = vertices[index+11];

            skirtStrip[inx++] = vertices[index+0];
            skirtStrip[inx++] = vertices[index+1];
            skirtStrip[inx++] = -1000.0f;
            skirtStrip[inx++] = vertices[index+3];
            skirtStrip[inx++] = vertices[index+4];
            skirtStrip[inx++] = vertices[index+5];
            skirtStrip[inx++] = vertices[index+6];
            skirtStrip[inx++] = vertices[index+7];
            skirtStrip[inx++] = vertices[index+8];
            skirtStrip[inx++] = vertices[index+9];
            skirtStrip[inx++] = vertices[index+10];
            skirtStrip[inx++] = vertices[index+11];

            skirtStrip[inx++] = vertices[nextIndex+0];
            skirtStrip[inx++] = vertices[nextIndex+1];
            skirtStrip[inx++] = vertices[nextIndex+2];
            skirtStrip[inx++] = vertices[nextIndex+3];
            skirtStrip[inx++] = vertices[nextIndex+4];
            skirtStrip[inx++] = vertices[nextIndex+5];
            skirtStrip[inx++] = vertices[nextIndex+6];
            skirtStrip[inx++] = vertices[nextIndex+7];
            skirtStrip[inx++] = vertices[nextIndex+8];
            skirtStrip[inx++] = vertices[nextIndex+9];
            skirtStrip[inx++] = vertices[nextIndex+10];
            skirtStrip[inx++] = vertices[nextIndex+11];

            skirtStrip[inx++] = vertices[nextIndex+0];
            skirtStrip[inx++] = vertices[nextIndex+1];
            skirtStrip[inx++] = vertices[nextIndex+2];
            skirtStrip[inx++] = vertices[nextIndex+3];
            skirtStrip[inx++] = vertices[nextIndex+4];
            skirtStrip[inx++] = vertices[nextIndex+5];
            skirtStrip[inx++] = vertices[nextIndex+6];
            skirtStrip[inx++] = vertices[nextIndex+7];
            skirtStrip[inx++] = vertices[nextIndex+8];
            skirtStrip[inx++] = vertices[nextIndex+9];
            skirtStrip[inx++] = vertices[nextIndex+10];
            skirtStrip[inx++] = vertices[nextIndex+11];

            skirtStrip[inx++] = vertices[index+0];
            skirtStrip[inx++] = vertices[index+1];
            skirtStrip[inx++] = -1000.0f;
            skirtStrip[inx++] = vertices[index+3];
            skirtStrip[inx++] = vertices[index+4];
            skirtStrip[inx++] = vertices[index+5];
            skirtStrip[inx++] = vertices[index+6];
            skirtStrip[inx++] = vertices[index+7];
            skirtStrip[inx++] = vertices[index+8];
            skirtStrip[inx++] = vertices[index+9];
            skirtStrip[inx++] = vertices[index+10];
            skirtStrip[inx++] = vertices[index+11];

            skirtStrip[inx++] = vertices[nextIndex+0];
            skirtStrip[inx++] = vertices[nextIndex+1];
            skirtStrip[inx++] = -1000.0f;
            skirtStrip[inx++] = vertices[nextIndex+3];
            skirtStrip[inx++] = vertices[nextIndex+4];
            skirtStrip[inx++] = vertices[nextIndex+5];
            skirtStrip[inx++] = vertices[nextIndex+6];
            skirtStrip[inx++] = vertices[nextIndex+7];
            skirtStrip[inx++] = vertices[nextIndex+8];
            skirtStrip[inx++] = vertices[nextIndex+9];
            skirtStrip[inx++] = vertices[nextIndex+10];
            skirtStrip[inx++] = vertices[nextIndex+11];
        }

        // left skirt
        for(int v=0;v<256;v++)
        {
            // Column 0, walking down the rows.
            int index = vertexIndex(0,v);
            int nextIndex = vertexIndex(0,v+1);
            skirtStrip[inx++] = vertices[index+0];
            skirtStrip[inx++] = vertices[index+1];
            skirtStrip[inx++] = vertices[index+2];
            skirtStrip[inx++] = vertices[index+3];
            skirtStrip[inx++] = vertices[index+4];
            skirtStrip[inx++] = vertices[index+5];
            skirtStrip[inx++] = vertices[index+6];
            skirtStrip[inx++] = vertices[index+7];
            skirtStrip[inx++] = vertices[index+8];
            skirtStrip[inx++] = vertices[index+9];
            skirtStrip[inx++] = vertices[index+10];
            skirtStrip[inx++] = vertices[index+11];

            skirtStrip[inx++] = vertices[index+0];
            skirtStrip[inx++] = vertices[index+1];
            skirtStrip[inx++] = -1000.0f;
            skirtStrip[inx++] = vertices[index+3];
            skirtStrip[inx++] = vertices[index+4];
            skirtStrip[inx++] = vertices[index+5];
            skirtStrip[inx++] = vertices[index+6];
            skirtStrip[inx++] = vertices[index+7];
            skirtStrip[inx++] = vertices[index+8];
            skirtStrip[inx++] = vertices[index+9];
            skirtStrip[inx++] = vertices[index+10];
            skirtStrip[inx++] = vertices[index+11];

            skirtStrip[inx++] = vertices[nextIndex+0];
            skirtStrip[inx++] = vertices[nextIndex+1];
            skirtStrip[inx++] = -1000.0f;
            skirtStrip[inx++] = vertices[nextIndex+3];
            skirtStrip[inx++] = vertices[nextIndex+4];
            skirtStrip[inx++] = vertices[nextIndex+5];
            skirtStrip[inx++] = vertices[nextIndex+6];
            skirtStrip[inx++] = vertices[nextIndex+7];
            skirtStrip[inx++] = vertices[nextIndex+8];
            skirtStrip[inx++] = vertices[nextIndex+9];
            skirtStrip[inx++] = vertices[nextIndex+10];
            skirtStrip[inx++] = vertices[nextIndex+11];

            skirtStrip[inx++] = vertices[index+0];
            skirtStrip[inx++] = vertices[index+1];
            skirtStrip[inx++] = vertices[index+2];
            skirtStrip[inx++] = vertices[index+3];
            skirtStrip[inx++] = vertices[index+4];
            skirtStrip[inx++] = vertices[index+5];
            skirtStrip[inx++] = vertices[index+6];
            skirtStrip[inx++] = vertices[index+7];
            skirtStrip[inx++] = vertices[index+8];
            skirtStrip[inx++] = vertices[index+9];
            skirtStrip[inx++] = vertices[index+10];
            skirtStrip[inx++] = vertices[index+11];

            skirtStrip[inx++] = vertices[nextIndex+0];
            skirtStrip[inx++] = vertices[nextIndex+1];
            skirtStrip[inx++] = -1000.0f;
            skirtStrip[inx++] = vertices[nextIndex+3];
            skirtStrip[inx++] = vertices[nextIndex+4];
            skirtStrip[inx++] = vertices[nextIndex+5];
            skirtStrip[inx++] = vertices[nextIndex+6];
            skirtStrip[inx++] = vertices[nextIndex+7];
            skirtStrip[inx++] = vertices[nextIndex+8];
            skirtStrip[inx++] = vertices[nextIndex+9];
            skirtStrip[inx++] = vertices[nextIndex+10];
            skirtStrip[inx++] = vertices[nextIndex+11];

            skirtStrip[inx++] = vertices[nextIndex+0];
            skirtStrip[inx++] = vertices[nextIndex+1];
            skirtStrip[inx++] = vertices[nextIndex+2];
            skirtStrip[inx++] = vertices[nextIndex+3];
            skirtStrip[inx++] = vertices[nextIndex+4];
            skirtStrip[inx++] = vertices[nextIndex+5];
            skirtStrip[inx++] = vertices[nextIndex+6];
            skirtStrip[inx++] = vertices[nextIndex+7];
            skirtStrip[inx++] = vertices[nextIndex+8];
            skirtStrip[inx++] = vertices[nextIndex+9];
            skirtStrip[inx++] = vertices[nextIndex+10];
            skirtStrip[inx++] = vertices[nextIndex+11];
        }

        // right skirt
        for(int v=0;v<256;v++)
        {
            // Column 256; after this loop inx equals skirtStrip.length, 73728.
            int index = vertexIndex(256,v);
            int nextIndex = vertexIndex(256,v+1);
            skirtStrip[inx++] = vertices[index+0];
            skirtStrip[inx++] = vertices[index+1];
            skirtStrip[inx++] = -1000.0f;
            skirtStrip[inx++] = vertices[index+3];
            skirtStrip[inx++] = vertices[index+4];
            skirtStrip[inx++] = vertices[index+5];
            skirtStrip[inx++] = vertices[index+6];
            skirtStrip[inx++] = vertices[index+7];
            skirtStrip[inx++] = vertices[index+8];
            skirtStrip[inx++] = vertices[index+9];
            skirtStrip[inx++] = vertices[index+10];
            skirtStrip[inx++] = vertices[index+11];

            skirtStrip[inx++] = vertices[index+0];
            skirtStrip[inx++] = vertices[index+1];
            skirtStrip[inx++] = vertices[index+2];
            skirtStrip[inx++] = vertices[index+3];
            skirtStrip[inx++] = vertices[index+4];
            skirtStrip[inx++] = vertices[index+5];
            skirtStrip[inx++] = vertices[index+6];
            skirtStrip[inx++] = vertices[index+7];
            skirtStrip[inx++] = vertices[index+8];
            skirtStrip[inx++] = vertices[index+9];
            skirtStrip[inx++] = vertices[index+10];
            skirtStrip[inx++] = vertices[index+11];

            skirtStrip[inx++] = vertices[nextIndex+0];
            skirtStrip[inx++] = vertices[nextIndex+1];
            skirtStrip[inx++] = vertices[nextIndex+2];
            skirtStrip[inx++] = vertices[nextIndex+3];
            skirtStrip[inx++] = vertices[nextIndex+4];
            skirtStrip[inx++] = vertices[nextIndex+5];
            skirtStrip[inx++] = vertices[nextIndex+6];
            skirtStrip[inx++] = vertices[nextIndex+7];
            skirtStrip[inx++] = vertices[nextIndex+8];
            skirtStrip[inx++] = vertices[nextIndex+9];
            skirtStrip[inx++] = vertices[nextIndex+10];
            skirtStrip[inx++] = vertices[nextIndex+11];

            skirtStrip[inx++] = vertices[index+0];
            skirtStrip[inx++] = vertices[index+1];
            skirtStrip[inx++] = -1000.0f;
            skirtStrip[inx++] = vertices[index+3];
            skirtStrip[inx++] = vertices[index+4];
            skirtStrip[inx++] = vertices[index+5];
            skirtStrip[inx++] = vertices[index+6];
            skirtStrip[inx++] = vertices[index+7];
            skirtStrip[inx++] = vertices[index+8];
            skirtStrip[inx++] = vertices[index+9];
            skirtStrip[inx++] = vertices[index+10];
            skirtStrip[inx++] = vertices[index+11];

            skirtStrip[inx++] = vertices[nextIndex+0];
            skirtStrip[inx++] = vertices[nextIndex+1];
            skirtStrip[inx++] = vertices[nextIndex+2];
            skirtStrip[inx++] = vertices[nextIndex+3];
            skirtStrip[inx++] = vertices[nextIndex+4];
            skirtStrip[inx++] = vertices[nextIndex+5];
            skirtStrip[inx++] = vertices[nextIndex+6];
            skirtStrip[inx++] = vertices[nextIndex+7];
            skirtStrip[inx++] = vertices[nextIndex+8];
            skirtStrip[inx++] = vertices[nextIndex+9];
            skirtStrip[inx++] = vertices[nextIndex+10];
            skirtStrip[inx++] = vertices[nextIndex+11];

            skirtStrip[inx++] = vertices[nextIndex+0];
            skirtStrip[inx++] = vertices[nextIndex+1];
            skirtStrip[inx++] = -1000.0f;
            skirtStrip[inx++] = vertices[nextIndex+3];
            skirtStrip[inx++] = vertices[nextIndex+4];
            skirtStrip[inx++] = vertices[nextIndex+5];
            skirtStrip[inx++] = vertices[nextIndex+6];
            skirtStrip[inx++] = vertices[nextIndex+7];
            skirtStrip[inx++] = vertices[nextIndex+8];
            skirtStrip[inx++] = vertices[nextIndex+9];
            skirtStrip[inx++] = vertices[nextIndex+10];
            skirtStrip[inx++] = vertices[nextIndex+11];
        }

        // create vertex buffer
        final FloatBuffer vertexBuffer = ByteBuffer.allocateDirect(vertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer) vertexBuffer.put(vertices)).position(0);

        // create index buffer
        final IntBuffer indexBuffer = ByteBuffer.allocateDirect(indices.length * 4).order(ByteOrder.nativeOrder()).asIntBuffer();
        ((Buffer) indexBuffer.put(indices)).position(0);

        // create skirt strip buffer
        final FloatBuffer stripBuffer = ByteBuffer.allocateDirect(skirtStrip.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer) stripBuffer.put(skirtStrip)).position(0);

        // Generate and assign buffers
        final int buffers[] = new int[3];
        // Generates three names in one call; a 0 id means no name was produced, which the check
        // below tests.
        GLES20.glGenBuffers(3, buffers, 0);
        vertexBufferId = buffers[0];
        indexBufferId = buffers[1];
        stripBufferId = buffers[2];

        // Allocate and assign a VBO
        if (vertexBufferId > 0 && indexBufferId > 0 && stripBufferId > 0)
        {
            // Transfer vertex data to VBO 0
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferId);
            // Size is in bytes, capacity times 4; glBufferData reads from the direct, native-order
            // buffers built above.
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertexBuffer.capacity() * 4, vertexBuffer, GLES20.GL_STATIC_DRAW);

            // Transfer index data to VBO 1
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBufferId);
            GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer.capacity() * 4, indexBuffer, GLES20.GL_STATIC_DRAW);

            // Transfer strip data to VBO 2
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, stripBufferId);
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, stripBuffer.capacity() * 4, stripBuffer, GLES20.GL_STATIC_DRAW);

            // Unbind buffers
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
        }
        else
        {
            Log.e("SkyNav", "Error creating vbo/ibo buffer objects");
        }
    }

    /**
     * Frees GPU data only for a tile in state 2, resetting it to 0 so the next updateAndDraw
     * requests data again. In any other state it does nothing, including leaving the mask texture
     * in place.
     */
    public void unload()
    {
        if (this.loadState.get() == 2) {
            this.loadState.set(0);
            loadedTileCount--;

            // One reused array serves all four delete calls. GL ignores the name 0 in these calls,
            // so ids that were never created cause no error.
            int[] bufferIds = new int[1];
            bufferIds[0] = vertexBufferId;
            GLES20.glDeleteBuffers(1, bufferIds, 0);
            bufferIds[0] = indexBufferId;
            GLES20.glDeleteBuffers(1, bufferIds, 0);
            bufferIds[0] = stripBufferId;
            GLES20.glDeleteBuffers(1, bufferIds, 0);

            bufferIds[0] = maskTextureId;
            GLES20.glDeleteTextures(1, bufferIds, 0);
            // -1 lets updateAndDraw upload the mask again, and the zeroed buffer ids below make it
            // rebuild the grid.
            maskTextureId = -1;

            stripBufferId = 0;
            indexBufferId = 0;
            vertexBufferId = 0;

            Log.i("SkyNav", String.format("Unloaded tile %d/%d/%d", zoom, tileX, tileY));
        }
    }
}
