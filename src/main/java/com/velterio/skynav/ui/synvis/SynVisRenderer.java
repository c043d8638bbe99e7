package com.velterio.skynav.ui.synvis;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import com.velterio.skynav.Application;
import com.velterio.skynav.MercatorProjection;
import com.velterio.skynav.ahrs.AHRSManager;
import com.velterio.skynav.entities.Coordinate;
import com.velterio.skynav.entities.LocationData;
import com.velterio.skynav.entities.PointD;
import com.velterio.skynav.ui.synvis.obstacles.ObstacleRenderer;
import com.velterio.skynav.ui.synvis.runways.RunwayRenderer;
import com.velterio.skynav.ui.synvis.terrain.TerrainRenderer;

import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer for the synthetic vision display.
 */
public class SynVisRenderer implements GLSurfaceView.Renderer {

	private boolean drawGridLines;

	private boolean highQualityWater;

	private float maxDrawDistance;

	private float fov;

	private float lookRotation;

	/**
	 * Smoothed frames-per-second, stored as float bits.
	 */
	private AtomicInteger framesPerSecondBits;

	/**
	 * Maximum texture units available for this device.
	 */
	private int maxTextureUnits;

	/**
	 * Maximum anisotropy for textures.
	 */
	private float maxAnisotropy;

	/**
	 * When set, the bearing is taken from the AHRS yaw plus the magnetic
	 * declination instead of the interpolated bearing.
	 */
	private boolean useMagneticHeading = false;

	/**
	 * While set, onDrawFrame eases lookRotation back to 0 at 180 degrees per second.
	 * setLookRotation clears it.
	 */
	private boolean lookRotationCleared;

	/**
	 * Time that the current frame began rendering.
	 */
	private long currentTime;

	/**
	 * Time that the last frame started rendering.
	 */
	private long lastFrameTime;

	private int surfaceWidth, surfaceHeight;
	private float magneticDeclination;

	private final int targetFrameMillis = 33; // Approximately 30 frames per
											// second

	private float heightAboveTerrain;

	// Scene object renderers
	private final TerrainRenderer terrainRenderer;
	private final SkySphere skySphere;
	private final ObstacleRenderer obstacleRenderer;
	private final WaypointLineRenderer waypointRenderer;
	private final RunwayRenderer runwayRenderer;

	// Scene toggles defaults
	private boolean showObstacles = true;
	private boolean showAirportLabels = true;

	// Matrices
	private final float[] projectionMatrix = new float[16];
	private final float[] lookAtMatrix = new float[16];
	private final float[] viewMatrix = new float[16];

	/**
	 * Current view position.
	 */
	private final double[] viewPosition;

	/**
	 * Most recently set position, not yet interpolated towards.
	 */
	private final double[] targetPosition;

	/**
	 * End point of the current position interpolation.
	 */
	private final double[] previousPosition;

	/**
	 * Start point of the current position interpolation.
	 */
	private final double[] olderPosition;

	/**
	 * Most recently set bearing, not yet interpolated towards.
	 */
	private float targetBearing;

	/**
	 * End point of the current bearing interpolation.
	 */
	private float previousBearing;

	/**
	 * Start point of the current bearing interpolation.
	 */
	private float olderBearing;

	/**
	 * Most recently set tilt, not yet interpolated towards.
	 */
	private float targetTilt;

	/**
	 * End point of the current tilt interpolation.
	 */
	private float previousTilt;

	/**
	 * Start point of the current tilt interpolation.
	 */
	private float olderTilt;
	private float tilt;
	private float bearing;
	private Coordinate lastCoordinate;

	/**
	 * Both times are System.nanoTime values. updateInterval is in seconds.
	 */
	private long previousUpdateTime;
	private long targetUpdateTime;
	private double updateInterval;

	private final Context context;
	private final SynVisView view;

	double startX = MercatorProjection.lonToX(-122.215825);
	double startY = MercatorProjection.latToY(47.493496);

	/**
	 * Creates a new renderer.
	 * 
	 * @param context
	 *            application context.
	 * @param view
	 *            the parent view.
	 */
	public SynVisRenderer(final Context context, final SynVisView view) {
		useMagneticHeading = false;
		drawGridLines = true;
		highQualityWater = true;
		maxDrawDistance = 200000;
		showObstacles = true;
		showAirportLabels = true;
		fov = 45;
		lookRotation = 0;
		lookRotationCleared = false;

		targetPosition = new double[3];
		previousPosition = new double[3];
		olderPosition = new double[3];
		viewPosition = new double[3];

		targetBearing = 0;
		previousBearing = 0;
		olderBearing = 0;
		bearing = 0;

		targetTilt = 0;
		previousTilt = 0;
		olderTilt = 0;
		tilt = 0;

		lastCoordinate = new Coordinate();

		framesPerSecondBits = new AtomicInteger();

		previousUpdateTime = 0;
		targetUpdateTime = 0;
		updateInterval = 1.0;

		this.context = context;
		this.view = view;

		terrainRenderer = new TerrainRenderer(context, this);
		skySphere = new SkySphere(context);
		obstacleRenderer = new ObstacleRenderer(context);
		waypointRenderer = new WaypointLineRenderer(context);
		runwayRenderer = new RunwayRenderer(context, this);

		LocationData lastLocationData = Application.getInstance()
				.getLastLocation();

		// Seeds the target with the last fix, placed 10 above it. Terrain altitude is altitude
		// minus height above ground.
		setPosition(lastLocationData.latitude, lastLocationData.longitude,
				(float) lastLocationData.altitude + 10.0f,
				(float) lastLocationData.altitude
						- lastLocationData.altitudeAGL,
				lastLocationData.location.getBearing(), 0.0f);

		lastFrameTime = System.currentTimeMillis();
	}

	private double lerp(final double start, final double end,
			final double alpha) {
		return start + alpha * (end - start);
	}

	/**
	 * Takes the shorter way round. From 350 to 10 the difference is +20, so an amount of 0.5 gives
	 * 0, not 180.
	 */
	private float lerpAngle(final float a1, final float a2, float amount) {
		final float difference = normalizeSignedAngle(a2 - a1);
		amount = Math.min(1.0f, Math.max(0.0f, amount));
		return normalizeAngle(a1 + difference * amount);
	}

	private void updateProjection() {
		GLES20.glViewport(0, 0, surfaceWidth, surfaceHeight);
		final float ratio = (float) surfaceWidth / surfaceHeight;
		setPerspective(projectionMatrix, 0, fov, ratio, 2, maxDrawDistance);
	}

	private void updateFramesPerSecond(final long deltaT) {
		if (deltaT <= 0) {
			return;
		}

		// An exponential moving average weighting the new sample 4%. With a 40 ms frame (25 fps)
		// and a previous value of 30, the result is 25×0.04 + 30×0.96 = 29.8.
		final float framesPerSecond = (1.0f / (deltaT / 1000.0f)) * 0.04f
				+ (getFramesPerSecond() * 0.96f);
		// The value is stored as int bits so getFramesPerSecond can read it from another thread
		// without a lock.
		framesPerSecondBits.set(Float.floatToIntBits(framesPerSecond));
	}

	/**
	 * <p>
	 * Sets up a perspective (symmetric) projection matrix.
	 * </p>
	 * 
	 * @param m
	 *            the float array that holds the perspective projection matrix
	 * @param offset
	 *            the offset into float array m where the perspective projection
	 *            matrix data is written
	 * @param fovy
	 *            the field of view in degrees
	 * @param aspect
	 *            the aspect ratio of the view (width / height)
	 * @param n
	 *            the near clipping plane distance
	 * @param f
	 *            the far clipping plane distance
	 */
	private void setPerspective(final float[] m, final int offset,
			final float fovy, final float aspect, final float n, final float f) {
		// This is half of fovy in radians. For 45°: 22.5°, tan ≈ 0.414, scale_y ≈ 2.414.
		final double angle = fovy * (Math.PI / 360.0);

		final float scale_y = 1.0f / (float) Math.tan(angle);
		final float scale_x = scale_y / aspect;
		final float invNmf = 1.0f / (n - f);

		m[offset + 0] = scale_x;
		m[offset + 1] = 0.0f;
		m[offset + 2] = 0.0f;
		m[offset + 3] = 0.0f;

		m[offset + 4] = 0.0f;
		m[offset + 5] = scale_y;
		m[offset + 6] = 0.0f;
		m[offset + 7] = 0.0f;

		m[offset + 8] = 0.0f;
		m[offset + 9] = 0.0f;
		// These two entries map eye-space depth -n to NDC -1 and -f to +1. Entry 11 sets w to -z.
		m[offset + 10] = (f + n) * invNmf;
		m[offset + 11] = -1.0f;

		m[offset + 12] = 0.0f;
		m[offset + 13] = 0.0f;
		m[offset + 14] = f * 2.0f * n * invNmf;
		m[offset + 15] = 0.0f;
	}

	/**
	 * Result lies in [-180, 180).
	 */
	private float normalizeSignedAngle(float angle) {
		while (angle < -180) {
			angle += 360;
		}
		while (angle >= 180) {
			angle -= 360;
		}
		return angle;
	}

	/**
	 * Result lies in [0, 360).
	 */
	float normalizeAngle(float angle) {
		while (angle < 0) {
			angle += 360;
		}
		while (angle >= 360) {
			angle -= 360;
		}
		return angle;
	}

	public void clearLookRotation() {
		lookRotationCleared = true;
	}

	public void enableObstacles(final boolean enable) {
		showObstacles = enable;
	}

	public void enableTerrainWarnings(final boolean enable) {
		terrainRenderer.enableTerrainWarnings(enable);
	}

	/**
	 * Returns the current field of view in degrees.
	 * 
	 * @return field of view (fov).
	 */
	public float getFov() {
		return fov;
	}

	/**
	 * Returns the current framerate in frames per second.
	 * 
	 * @return the frames per second.
	 */
	public float getFramesPerSecond() {
		return Float.intBitsToFloat(framesPerSecondBits.get());
	}

	/**
	 * Returns the current "Look Rotation" in degrees.
	 * 
	 * @return The look rotation angle in degrees.
	 */
	public float getLookRotation() {
		return lookRotation;
	}

	/**
	 * Returns the lookat vector of the camera.
	 * 
	 * @return the lookat vector.
	 */
	public float[] getLookatVector() {
		final float[] invertedViewMatrix = new float[16];
		// Column 2 of the inverse view matrix is the camera's Z axis in world coordinates.
		Matrix.invertM(invertedViewMatrix, 0, viewMatrix, 0);
		return new float[] { invertedViewMatrix[8], invertedViewMatrix[9],
				invertedViewMatrix[10] };
	}

	/**
	 * Returns the maximum level of anisotropy the GPU is capable of.
	 * 
	 * @return the max level of anisotropy.
	 */
	public float getMaxAnisotropy() {
		return maxAnisotropy;
	}

	/**
	 * Returns the maximum allowed texture units the GPU can use.
	 * 
	 * @return the maximum allowed texture units.
	 */
	public int getMaxTextureUnits() {
		return maxTextureUnits;
	}

	/**
	 * Returns a copy of the projection matrix.
	 * 
	 * @return the projection matrix.
	 */
	public float[] getProjectionMatrix() {
		return Arrays.copyOf(projectionMatrix, projectionMatrix.length);
	}

	/**
	 * Returns a copy of the view matrix.
	 * 
	 * @return the view matrix.
	 */
	public float[] getViewMatrix() {
		return Arrays.copyOf(viewMatrix, viewMatrix.length);
	}

	/**
	 * Returns the current view position.
	 * 
	 * @return the view position.
	 */
	public double[] getViewPosition() {
		return Arrays.copyOf(viewPosition, viewPosition.length);
	}

	@Override
	public void onDrawFrame(final GL10 unused) {
		currentTime = System.currentTimeMillis();
		final long deltaTime = currentTime - lastFrameTime;
		
		// Caps the frame rate. A 20 ms gap sleeps 13 ms, while slower frames do not sleep at all.
		if (deltaTime < targetFrameMillis) {
			try {
				Thread.sleep(targetFrameMillis - deltaTime);
			} catch (final InterruptedException e) {
				e.printStackTrace();
			}
		}

		lastFrameTime = currentTime;
		updateFramesPerSecond(deltaTime);

		waypointRenderer.setWaypoints(view.getAirportsForDrawing());
		view.onRender();

		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendEquation(GLES20.GL_FUNC_ADD);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

		double interpolationAlpha;

		// Shares a lock with setPosition, which writes the target values.
		synchronized (this) {
			// Determine interpolation amount
			interpolationAlpha = Math.min((System.nanoTime() - previousUpdateTime)
					/ 1000000000.0 / (updateInterval * 1.0), 1.0);

			// At the end of a segment the interpolation shifts one step: older←previous,
			// previous←target. The view therefore trails the newest fix by about one interval in
			// exchange for smooth motion.
			if (interpolationAlpha >= 1.0) { // Update values
				olderPosition[0] = previousPosition[0];
				olderPosition[1] = previousPosition[1];
				olderPosition[2] = previousPosition[2];
				olderBearing = previousBearing;
				olderTilt = previousTilt;

				previousPosition[0] = targetPosition[0];
				previousPosition[1] = targetPosition[1];
				previousPosition[2] = targetPosition[2];
				previousBearing = targetBearing;
				previousTilt = targetTilt;

				previousUpdateTime = targetUpdateTime;

				// Recomputed against the new start time. If no fix arrived since the last shift,
				// target equals previous and the view holds still.
				interpolationAlpha = Math.min((System.nanoTime() - previousUpdateTime)
						/ 1000000000.0 / (updateInterval * 1.0), 1.0);
			}
		}

		if (lookRotationCleared && lookRotation != 0) {
			if (lookRotation < 0) {
				lookRotation += (deltaTime / 1000.0f) * 180.0f;
				// Clamped so the return to 0 never overshoots.
				if (lookRotation > 0) {
					lookRotation = 0;
				}
			} else {
				lookRotation -= (deltaTime / 1000.0f) * 180.0f;
				if (lookRotation < 0) {
					lookRotation = 0;
				}
			}
		}

		viewPosition[0] = lerp(olderPosition[0], previousPosition[0],
				interpolationAlpha);
		viewPosition[1] = lerp(olderPosition[1], previousPosition[1],
				interpolationAlpha);
		viewPosition[2] = lerp(olderPosition[2], previousPosition[2],
				interpolationAlpha);

		// Magnetic mode skips interpolation and reads the AHRS directly each frame.
		bearing = useMagneticHeading ? AHRSManager.getInstance().getYaw()
				+ magneticDeclination : lerpAngle(olderBearing, previousBearing,
				(float) interpolationAlpha);
		tilt = (float) lerp(olderTilt, previousTilt, interpolationAlpha);

		final PointD center = new PointD(viewPosition[0], viewPosition[1]);

		// Perform the matrix transformations
		Matrix.setLookAtM(lookAtMatrix, 0, 0, 0, 0, 0, 1, 0, 0, 0, 1);
		// The view has no translation: the eye sits at the origin looking along +Y with Z up, and
		// renderers receive position separately as center and altitude. Each rotateM
		// post-multiplies, so vertices are turned by bearing first, then pitch, roll, and look
		// rotation last. Reordering changes which frame each angle acts in.
		Matrix.rotateM(lookAtMatrix, 0, lookRotation, 0, 0, 1);
		if (AHRSManager.getInstance().isAvailable()) {
			Matrix.rotateM(lookAtMatrix, 0, AHRSManager.getInstance().getRoll(),
					0, -1, 0);
			Matrix.rotateM(lookAtMatrix, 0,
					AHRSManager.getInstance().getPitch(), -1, 0, 0);
		}
		Matrix.rotateM(lookAtMatrix, 0, bearing, 0, 0, 1);

		// Kept separately for getViewMatrix and getLookatVector, which hand out copies.
		System.arraycopy(lookAtMatrix, 0, viewMatrix, 0, lookAtMatrix.length);

		// Used only to build the frustum the terrain renderer culls against.
		final float[] viewProjectionMatrix = new float[16];
		Matrix.multiplyMM(viewProjectionMatrix, 0, projectionMatrix, 0,
				lookAtMatrix, 0);

		skySphere.render(projectionMatrix, lookAtMatrix);

		// Culled by the terrain renderer
		terrainRenderer.render(center, (float) viewPosition[2],
				heightAboveTerrain, projectionMatrix, lookAtMatrix, new Frustum(
						viewProjectionMatrix, true));

		runwayRenderer.render(center, (float) viewPosition[2],
				projectionMatrix, lookAtMatrix);
		if (showObstacles) {
			obstacleRenderer.render(center, (float) viewPosition[2],
					projectionMatrix, lookAtMatrix);
		}
		if (showAirportLabels) {
			waypointRenderer.render(center, (float) viewPosition[2],
					projectionMatrix, lookAtMatrix,
					(float) surfaceWidth / (float) surfaceHeight);
		}
	}

	@Override
	public void onSurfaceChanged(final GL10 unused, final int width,
			final int height) {
		surfaceWidth = width;
		surfaceHeight = height;
		updateProjection();
	}

	@Override
	public void onSurfaceCreated(final GL10 unused, final EGLConfig config) {
		// Check how many texture units are supported
		final IntBuffer intBuf = IntBuffer.allocate(1);
		GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_IMAGE_UNITS, intBuf);
		maxTextureUnits = intBuf.get(0);

		// Check the device's maximum allowed anisotropy for textures
		// (GL_MAX_TEXTURE_MAX_ANISOTROPY_EXT)
		final float[] floatArray = new float[1];
		GLES20.glGetFloatv(34047, floatArray, 0);
		maxAnisotropy = floatArray[0];

		GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1);
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		GLES20.glDepthFunc(GLES20.GL_LEQUAL);
		GLES20.glDepthMask(true);
		GLES20.glEnable(GLES20.GL_CULL_FACE);
		GLES20.glCullFace(GLES20.GL_BACK);

		// These settings are read only here, so setter changes take effect at the next surface
		// creation.
		terrainRenderer.setDrawGridLines(drawGridLines);
		// High-quality water needs more than 8 texture units. Otherwise it is forced off.
		terrainRenderer
				.setHighQualityWater(maxTextureUnits > 8 ? highQualityWater : false);
		terrainRenderer.loadResources();
		obstacleRenderer.loadResources();
		waypointRenderer.loadResources();
		runwayRenderer.loadResources();
		skySphere.loadResources();
	}

	/**
	 * Draw the grid lines overlay on the terrain mesh.
	 * 
	 * @param draw
	 *            true/false.
	 */
	public void setDrawGridLines(final boolean draw) {
		drawGridLines = draw;
	}

	/**
	 * Sets the camera's field of view, clamped to 10 to 45 degrees.
	 * 
	 * @param fov
	 *            field of view in degrees.
	 */
	public void setFov(final float fov) {
		// For example, 60 becomes 45 and 5 becomes 10.
		this.fov = Math.min(Math.max(fov, 10.0f), 45.0f);
		updateProjection();
	}

	/**
	 * Enable high quality water texture or disable it. Ignored on devices
	 * with 8 or fewer texture units.
	 * 
	 * @param highQualityWater
	 *            true/false.
	 */
	public void setHighQualityWater(final boolean highQualityWater) {
		this.highQualityWater = highQualityWater;
	}

	/**
	 * Sets the view's "Look Rotation" in degrees.
	 * 
	 * @param lookRotation
	 *            angle in degrees.
	 */
	public void setLookRotation(final float lookRotation) {
		this.lookRotation = lookRotation;
		lookRotationCleared = false;
	}

	/**
	 * Sets the maximum camera draw distance.
	 * 
	 * @param distance
	 *            largest distance of objects that will be drawn.
	 */
	public void setMaxDrawDistance(final float distance) {
		maxDrawDistance = distance;
		terrainRenderer.setMaxDrawDistance(distance);
		updateProjection();
	}

	/**
	 * Sets the camera's position, bearing and tilt.
	 * 
	 * @param latitude
	 *            latitude in degrees.
	 * @param longitude
	 *            longitude in degrees.
	 * @param altitude
	 *            altitude in meters.
	 * @param terrainAltitude
	 *            altitude of the terrain under the plane.
	 * @param bearing
	 *            bearing in degrees.
	 * @param tilt
	 *            tilt in degrees.
	 */
	public void setPosition(final double latitude, final double longitude,
			final float altitude, final float terrainAltitude,
			final float bearing, final float tilt) {
		synchronized (this) {
			// The first call, with no previous fix, assumes a 1 s interval.
			final double targetTimeDelta = targetUpdateTime <= 0 ? 1.0
					: (System.nanoTime() - targetUpdateTime) / 1000000000.0;

			// A moving average weighting the newest gap 80%. From 1.0 s, fixes 2 s apart give 0.2
			// + 1.6 = 1.8 s.
			updateInterval = updateInterval * 0.2f + targetTimeDelta * 0.8f;

			targetPosition[0] = MercatorProjection.lonToX(longitude);
			targetPosition[1] = MercatorProjection.latToY(latitude);
			// Keeps the camera at least 2.5 above the terrain. heightAboveTerrain still uses the
			// raw altitude and can be negative.
			targetPosition[2] = altitude > terrainAltitude + 2.5f ? altitude
					: terrainAltitude + 2.5f;

			targetBearing = bearing;
			targetTilt = tilt;

			heightAboveTerrain = altitude - terrainAltitude;

			targetUpdateTime = System.nanoTime();
		}

		// Refresh the magnetic declination after moving far enough
		if (lastCoordinate.distance(targetPosition[0], targetPosition[1]) > 50000) {
			magneticDeclination = new GeomagneticField((float) latitude,
					(float) longitude, altitude, System.currentTimeMillis())
					.getDeclination();

			lastCoordinate.x = targetPosition[0];
			lastCoordinate.y = targetPosition[1];
		}
	}

	/**
	 * Enable or disable showing airport labels.
	 * 
	 * @param show
	 *            true/false.
	 */
	public void setShowAirportLabels(final boolean show) {
		showAirportLabels = show;
	}

	/**
	 * Sets whether the bearing comes from the AHRS yaw plus the magnetic
	 * declination.
	 * 
	 * @param magnetic
	 *            true/false.
	 */
	public void setUseMagneticHeading(final boolean magnetic) {
		useMagneticHeading = magnetic;
	}
}
