/*
 * Draws a sphere mesh as the sky backdrop with OpenGL ES 2.0. loadResources compiles the sky
 * shaders from assets, reads models/sphere.obj and uploads its vertices and 16-bit indices into
 * two GPU buffers. render then draws the mesh with depth testing and depth writes turned off, so
 * the depth buffer is left untouched and geometry drawn afterwards covers the sky.
 * cleanupResources deletes the program and buffers, and every call needs the GL context current on
 * the calling thread.
 */
package com.velterio.skynav.ui.synvis;

import android.annotation.TargetApi;
import android.content.Context;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Build;
import android.util.Log;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Sphere that draws the sky.
 */
@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class SkySphere {

	private final Context context;

	/**
	 * GL buffer name for the index data; 0 until loadResources generates it.
	 */
	private int indexBuffer;

	/**
	 * Number of indices passed to glDrawElements, taken from the loaded mesh.
	 */
	private int indexCount;
	/**
	 * Scratch matrices refilled on every render call rather than allocated per frame.
	 */
	private final float[] modelMatrix;
	private final float[] modelViewMatrix;
	private final float[] modelViewProjectionMatrix;

	/**
	 * Linked program handle; set even when linking fails, in which case it is 0 and an exception
	 * follows.
	 */
	private int program;
	/**
	 * Uniform scale applied to the mesh on all three axes.
	 */
	final float radius = 100f;

	private int vertexBuffer;

	/**
	 * Create a new SkySphere.
	 * 
	 * @param context
	 *            the application context.
	 */
	public SkySphere(final Context context) {
		this.context = context;
		modelMatrix = new float[16];
		modelViewMatrix = new float[16];
		modelViewProjectionMatrix = new float[16];
	}

	/**
	 * Loads and compiles the sky shader.
	 */
	private void loadShaders() {
		int vertexShaderHandle = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);

		if (vertexShaderHandle != 0) {
			GLES20.glShaderSource(vertexShaderHandle,
					Utils.readAsset(context, "shaders/sky.vert"));
			GLES20.glCompileShader(vertexShaderHandle);

			final int[] compileStatus = new int[1];
			GLES20.glGetShaderiv(vertexShaderHandle,
					GLES20.GL_COMPILE_STATUS, compileStatus, 0);

			// A status of 0 means compilation failed; the info log is written to the log before
			// the shader is deleted.
			if (compileStatus[0] == 0) {
				Log.e("SkyNav",
						GLES20.glGetShaderInfoLog(vertexShaderHandle));
				GLES20.glDeleteShader(vertexShaderHandle);
				vertexShaderHandle = 0;
			}
		}

		// Covers both glCreateShader returning 0 and a failed compile.
		if (vertexShaderHandle == 0) {
			throw new RuntimeException("Error creating vertex shader.");
		}

		int fragmentShaderHandle = GLES20
				.glCreateShader(GLES20.GL_FRAGMENT_SHADER);

		if (fragmentShaderHandle != 0) {
			GLES20.glShaderSource(fragmentShaderHandle,
					Utils.readAsset(context, "shaders/sky.frag"));
			GLES20.glCompileShader(fragmentShaderHandle);

			final int[] compileStatus = new int[1];
			GLES20.glGetShaderiv(fragmentShaderHandle,
					GLES20.GL_COMPILE_STATUS, compileStatus, 0);

			if (compileStatus[0] == 0) {
				Log.e("SkyNav",
						GLES20.glGetShaderInfoLog(fragmentShaderHandle));
				GLES20.glDeleteShader(fragmentShaderHandle);
				fragmentShaderHandle = 0;
			}
		}

		if (fragmentShaderHandle == 0) {
			throw new RuntimeException("Error creating fragment shader.");
		}

		int programHandle = GLES20.glCreateProgram();

		if (programHandle != 0) {
			GLES20.glAttachShader(programHandle, vertexShaderHandle);
			GLES20.glAttachShader(programHandle, fragmentShaderHandle);
			// Attribute bindings only take effect at link time, so a_Position must be bound to
			// location 0 before glLinkProgram.
			GLES20.glBindAttribLocation(programHandle, 0, "a_Position");
			GLES20.glLinkProgram(programHandle);

			final int[] linkStatus = new int[1];
			GLES20.glGetProgramiv(programHandle, GLES20.GL_LINK_STATUS,
					linkStatus, 0);

			if (linkStatus[0] == 0) {
				GLES20.glDeleteProgram(programHandle);
				programHandle = 0;
			}

			program = programHandle;
		}

		if (programHandle == 0) {
			throw new RuntimeException("Error creating program.");
		}
	}

	/**
	 * Tears down resources and cleans up.
	 */
	public void cleanupResources() {
		// GL ignores zero names, so this also runs after a partial load.
		GLES20.glDeleteProgram(program);

		int[] buffers = new int[] { vertexBuffer, indexBuffer };
		GLES20.glDeleteBuffers(buffers.length, buffers, 0);
	}

	/**
	 * Loads the mesh and compiles the shader.
	 */
	public void loadResources() {
		// Shaders come first; if they fail, the exception propagates and no mesh is read or
		// uploaded.
		loadShaders();

		ModelData3D modelData = null;
		try {
			InputStream stream = context.getAssets().open("models/sphere.obj");
			modelData = ObjLoader.importObj(stream);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Direct buffer in native byte order, as glBufferData requires; 4 bytes per float, so 300
		// vertex floats take 1200 bytes.
		FloatBuffer vertexBufferTemp = ByteBuffer
				.allocateDirect(modelData.vertices.length * 4)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();

		// Rewinds to 0 so GL reads from the start of the data.
		vertexBufferTemp.put(modelData.vertices).position(0);

		// 2 bytes per index; indices are drawn as GL_UNSIGNED_SHORT, so they must stay below
		// 65536.
		ShortBuffer indexBufferTemp = ByteBuffer
				.allocateDirect(modelData.indices.length * 2)
				.order(ByteOrder.nativeOrder()).asShortBuffer();

		indexBufferTemp.put(modelData.indices).position(0);

		indexCount = modelData.indices.length;

		int[] buffers = new int[2];
		GLES20.glGenBuffers(2, buffers, 0);

		vertexBuffer = buffers[0];
		indexBuffer = buffers[1];

		// A zero name means generation failed; nothing is uploaded and the failure is only logged.
		if (vertexBuffer > 0 && indexBuffer > 0) {
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer);
			GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER,
					vertexBufferTemp.capacity() * 4, vertexBufferTemp,
					GLES20.GL_STATIC_DRAW);

			GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);
			GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER,
					indexBufferTemp.capacity() * 2, indexBufferTemp,
					GLES20.GL_STATIC_DRAW);

			// Unbinds both targets so later buffer calls cannot change these buffers.
			GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
			GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
		} else {
			Log.e("SkyNav", "Error creating vbo/ibo buffer objects");
		}
	}

	/**
	 * Renders the sky sphere.
	 * 
	 * @param projectionMatrix
	 *            the projection matrix.
	 * @param viewMatrix
	 *            the current view matrix.
	 */
	public void render(final float[] projectionMatrix, final float[] viewMatrix) {
		GLES20.glUseProgram(program);

		GLES20.glDisable(GLES20.GL_DEPTH_TEST); // Disable depth test for
												// background
		GLES20.glDepthMask(false); // Disable depth mask for background
		// Culling off draws every triangle whatever its winding, so faces seen from inside the
		// sphere are not discarded.
		GLES20.glDisable(GLES20.GL_CULL_FACE);

		int mvpMatrixLocation = GLES20
				.glGetUniformLocation(program, "u_MVPMatrix");
		int mvMatrixLocation = GLES20.glGetUniformLocation(program, "u_MVMatrix");

		// Setup Model-View-Projection matrix for the sky sphere
		Matrix.setIdentityM(modelMatrix, 0);
		// Rotating 90 degrees about X turns the mesh's Y axis onto Z; the scale is uniform, so the
		// order of rotation and scale does not change the result.
		Matrix.rotateM(modelMatrix, 0, 90, 1, 0, 0);
		Matrix.scaleM(modelMatrix, 0, radius, radius, radius);

		// modelView = view × model, so the model transform is applied to vertices first.
		Matrix.multiplyMM(modelViewMatrix, 0, viewMatrix, 0, modelMatrix, 0);
		GLES20.glUniformMatrix4fv(mvMatrixLocation, 1, false, modelViewMatrix,
				0);

		Matrix.multiplyMM(modelViewProjectionMatrix, 0, projectionMatrix, 0,
				modelViewMatrix, 0);
		GLES20.glUniformMatrix4fv(mvpMatrixLocation, 1, false,
				modelViewProjectionMatrix, 0);

		int positionHandle = GLES20.glGetAttribLocation(program, "a_Position");
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer);
		// Three floats per vertex, a 12-byte stride and offset 0 into the bound vertex buffer.
		GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT,
				false, 12, 0);
		GLES20.glEnableVertexAttribArray(positionHandle);

		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer);
		// Offset 0 into the element buffer bound on the line above.
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, indexCount,
				GLES20.GL_UNSIGNED_SHORT, 0);

		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
	}
}
