/*
 * Stand-in for the app's terrain renderer of the synthetic vision screen (its code is not in the
 * tree): it keeps the settings the screen passes in and draws no terrain, so that the sky,
 * runways, obstacles and labels that SynVisRenderer draws itself show over the clear colour.
 */
package com.velterio.skynav.ui.synvis.terrain;

import android.content.Context;

import com.velterio.skynav.entities.PointD;
import com.velterio.skynav.ui.synvis.Frustum;
import com.velterio.skynav.ui.synvis.SynVisRenderer;

public class TerrainRenderer {

    private Pager pager;
    private float maxDrawDistance;
    private boolean drawGridLines;
    private boolean highQualityWater;
    private boolean terrainWarnings;

    public TerrainRenderer(Context context, SynVisRenderer renderer) {
    }

    /**
     * Called on the GL thread when the surface is created; there is nothing to load.
     */
    public void loadResources() {
    }

    public void render(PointD center, float altitude, float heightAboveTerrain, float[] projectionMatrix,
            float[] viewMatrix, Frustum frustum) {
    }

    public void setMaxDrawDistance(float distance) {
        maxDrawDistance = distance;
    }

    public void setDrawGridLines(boolean draw) {
        drawGridLines = draw;
    }

    public void setHighQualityWater(boolean highQuality) {
        highQualityWater = highQuality;
    }

    public void enableTerrainWarnings(boolean enable) {
        terrainWarnings = enable;
    }

    /**
     * The loader of height data and water masks for terrain tiles, made on first use.
     */
    public synchronized Pager getPager() {
        if (pager == null) {
            pager = new Pager(this);
        }
        return pager;
    }

    /**
     * No texture: 0 unbinds the mask.
     */
    public int getBlankMaskTexture() {
        return 0;
    }
}
