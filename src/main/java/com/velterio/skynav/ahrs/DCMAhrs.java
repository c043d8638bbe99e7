/*
 * Estimates roll, pitch and yaw in radians with a direction cosine matrix. Gyro rates rotate the
 * matrix, accelerometer gravity steers it back, and at a GPS speed of 0.5 or more GPS course
 * steers yaw as well. Each updateDCM call runs integrateGyro, orthonormalize and correctDcmMatrix
 * in that order, so corrections computed in one call take effect only in the next call's
 * integration. GPS speed and heading arrive through setGpsValues and, like the output angles, are
 * guarded by lock.
 */
package com.velterio.skynav.ahrs;

public class DCMAhrs {

	private class DcmMatrix {
		Vector3 rowX = new Vector3();
		Vector3 rowY = new Vector3();
		Vector3 rowZ = new Vector3();

		DcmMatrix() {

		}

		DcmMatrix(Vector3 r1, Vector3 r2, Vector3 r3) {
			this.rowX = r1;
			this.rowY = r2;
			this.rowZ = r3;
		}

		DcmMatrix add2(DcmMatrix b) {
			return new DcmMatrix(new Vector3(this.rowX).add(b.rowX), new Vector3(this.rowY).add(b.rowY), new Vector3(this.rowZ).add(b.rowZ));
		}

		/**
		 * Ordinary 3×3 product this × b: each result entry is a row of this dotted with a column
		 * of b.
		 */
		DcmMatrix multiply(DcmMatrix b) {
			Vector3 row1 = new Vector3(this.rowX.x * b.rowX.x + this.rowX.y * b.rowY.x + this.rowX.z * b.rowZ.x, this.rowX.x * b.rowX.y + this.rowX.y * b.rowY.y + this.rowX.z * b.rowZ.y, this.rowX.x * b.rowX.z + this.rowX.y * b.rowY.z + this.rowX.z * b.rowZ.z);
			Vector3 row2 = new Vector3(this.rowY.x * b.rowX.x + this.rowY.y * b.rowY.x + this.rowY.z * b.rowZ.x, this.rowY.x * b.rowX.y + this.rowY.y * b.rowY.y + this.rowY.z * b.rowZ.y, this.rowY.x * b.rowX.z + this.rowY.y * b.rowY.z + this.rowY.z * b.rowZ.z);
			Vector3 row3 = new Vector3(this.rowZ.x * b.rowX.x + this.rowZ.y * b.rowY.x + this.rowZ.z * b.rowZ.x, this.rowZ.x * b.rowX.y + this.rowZ.y * b.rowY.y + this.rowZ.z * b.rowZ.y, this.rowZ.x * b.rowX.z + this.rowZ.y * b.rowY.z + this.rowZ.z * b.rowZ.z);
			return new DcmMatrix(row1, row2, row3);
		}
	}

	float reserved;
	private float roll, pitch, yaw;
	private int highRateCount = 0;

	DcmMatrix dcmMatrix = new DcmMatrix(Vector3.X.cpy(), Vector3.Y.cpy(), Vector3.Z.cpy());
	Vector3 accel = new Vector3();
	Vector3 gyro = new Vector3();
	Vector3 proportionalCorrection = new Vector3();
	Vector3 integralCorrection = new Vector3();
	Vector3 correctedRate = new Vector3();
	Vector3 estimatedRate = new Vector3();
	Vector3 errorVector = new Vector3();
	Vector3 yawCorrection = new Vector3();
	float cosHeading = 0.0f, sinHeading = 1.0f, health = 1.0f;
	final float proportionalGain = 0.05967f, integralGain = 1.278e-05f, yawGain = 0.8f, yawIntegralGain = 4e-05f;
	boolean useAccelAttitude = false;
	boolean headingInitialized = false;
	public int normalizeCount = 0, fallbackCount = 0;
	public boolean active = true;

	private float gpsSpeed = 0, gpsHeading = 0;
	public boolean useGpsCorrection = true;
	private Object lock = new Object();
	public int degenerate = 0;

	private float clamp(float n, float min, float max) {
		if (n < min) {
			n = min;
		} else if (n > max) {
			n = max;
		}
		return n;
	}

	/**
	 * Example: a speed of 50 with a corrected yaw rate of 0.1 rad/s removes 5 from accel.y. The
	 * speed is read under lock because setGpsValues may write it from another thread.
	 */
	private void applyGpsCorrection() {
		// centrifugal acceleration from GPS speed and corrected gyro rate
		Vector3 v1 = new Vector3();
		Vector3 centrifugalAccel = new Vector3();
		synchronized (lock) {
			v1.x = gpsSpeed;
		}
		centrifugalAccel.x = 0;
		centrifugalAccel.y = this.correctedRate.z * v1.x;
		centrifugalAccel.z = this.correctedRate.y * -1 * v1.x;

		// remove centrifugal acceleration
		this.accel = this.accel.sub(centrifugalAccel);
	}

	/**
	 * Returns v scaled toward unit length. Squared lengths from 0.64 to 1.5625 use the first-order
	 * factor 0.5 × (3 − s); for example, s = 1.1 gives 0.95 against the exact 0.953. Squared
	 * lengths from 0.01 to 100 use the exact 1/√s and count in normalizeCount.
	 */
	Vector3 normalizeVector(Vector3 v) {

		// holds the squared magnitude first, then the scale factor
		float renorm = v.dot(v);

		if (renorm < 1.25f * 1.25f && renorm > 0.8f * 0.8f) {
			renorm = 0.5f * (3.0f - renorm);
		} else if (renorm < 10.0f * 10.0f && renorm > 0.1f * 0.1f) {
			renorm = 1.0f / (float) Math.sqrt(renorm);
			normalizeCount++;
		} else {
			// Outside both ranges the returned vector is not unit length; raising degenerate makes
			// orthonormalize replace the whole matrix with identity.
			degenerate = 1;
			fallbackCount++;
		}

		return v.cpy().mul(renorm);
	}

	void correctDcmMatrix() {

		// Rotation about Z, used only when the GPS heading is first adopted.
		final DcmMatrix trad = new DcmMatrix();
		// Trusts the accelerometer less as its magnitude departs from 1 g. For example, 1.1 g
		// gives 1 − 0.3 = 0.7, and anything at or beyond 1.33 g or 0.67 g clamps to 0.
		float gainMod = 1.0f - (Math.abs(1 - this.accel.len() / 9.80665f) * 3.0f);
		float yawError = 0.0f;

		final float errorLimit = 1.17f;

		gainMod = clamp(gainMod, 0.0f, 1.0f);

		// Health moves by (gainMod − 0.5) × 0.02 per call, rising when gainMod is above 0.5 and
		// falling when it is below, while staying within 0..1.
		this.health = clamp((this.health + (gainMod - 0.5f) * 0.02f), 0.0f, 1.0f);

		// The error is the matrix's Z row crossed with the raw, unnormalized acceleration, so it
		// grows with acceleration magnitude until each component is capped at ±1.17.
		this.errorVector = this.dcmMatrix.rowZ.cpy().crs(this.accel);

		this.errorVector.x = clamp(this.errorVector.x, -1 * errorLimit, errorLimit);
		this.errorVector.y = clamp(this.errorVector.y, -1 * errorLimit, errorLimit);
		this.errorVector.z = clamp(this.errorVector.z, -1 * errorLimit, errorLimit);

		this.proportionalCorrection = this.errorVector.cpy().mul(proportionalGain * gainMod);

		this.integralCorrection = this.integralCorrection.add(this.errorVector.cpy().mul(gainMod * integralGain));

		synchronized (lock) {
			if (this.gpsSpeed >= 0.5f) {
				// calculate heading from GPS
				this.cosHeading = (float) Math.cos(Math.toRadians(gpsHeading));
				this.sinHeading = (float) Math.sin(Math.toRadians(gpsHeading));

				if (this.headingInitialized) {
					// Small-angle yaw error between the GPS course and the heading implied by the
					// matrix's first column.
					yawError = this.dcmMatrix.rowX.x * this.sinHeading - this.dcmMatrix.rowY.x * this.cosHeading;
				} else {
					// drift yaw to match GPS. won't affect roll/pitch
					this.yaw = (float) Math.atan2(this.dcmMatrix.rowY.x, this.dcmMatrix.rowX.x);
					// The angle is the GPS heading in radians minus the current yaw, so
					// left-multiplying by this Z rotation turns the matrix straight onto the GPS
					// course.
					final float tempCosX = (float) Math.cos(Math.toRadians(gpsHeading) - this.yaw);
					final float tempSinX = (float) Math.sin(Math.toRadians(gpsHeading) - this.yaw);
					trad.rowX.x = tempCosX;
					trad.rowX.y = -tempSinX;
					trad.rowY.x = tempSinX;
					trad.rowY.y = tempCosX;
					trad.rowX.z = 0.0f;
					trad.rowY.z = 0.0f;
					trad.rowZ.x = 0.0f;
					trad.rowZ.y = 0.0f;
					trad.rowZ.z = 1.0f;
					this.dcmMatrix = trad.multiply(this.dcmMatrix);
					this.headingInitialized = true;
				}
			} else {
				// Falling below 0.5 clears the flag, so the heading snaps to GPS again on the next
				// sample at or above that speed.
				this.headingInitialized = false;
			}
		}

		this.yawCorrection = this.dcmMatrix.rowZ.cpy().mul(yawError);

		this.proportionalCorrection = this.proportionalCorrection.add(this.yawCorrection.cpy().mul(yawGain));
		this.integralCorrection = this.integralCorrection.add(this.yawCorrection.cpy().mul(yawIntegralGain));

		// limit the integral correction
		float d1 = this.integralCorrection.len();
		// An integral longer than 300 degrees (about 5.24 rad) is scaled to half that length,
		// about 2.62, rather than to the limit itself.
		if (d1 > Math.toRadians(300)) {
			this.integralCorrection = this.integralCorrection.mul((float) Math.toRadians(300) * 0.5f / d1);
		}
	}

	void integrateGyro(float dT) {
		DcmMatrix tmpm = new DcmMatrix();

		// Counts samples where any axis meets or exceeds 300 degrees per second, expressed in
		// radians.
		if ((Math.abs(this.gyro.x) >= Math.toRadians(300)) || (Math.abs(this.gyro.y) >= Math.toRadians(300)) || (Math.abs(this.gyro.z) >= Math.toRadians(300))) {
			highRateCount++;
		}

		// correctedRate carries only the integral term and also drives the centrifugal correction;
		// the proportional term is added only for the attitude step.
		this.correctedRate = this.gyro.cpy().add(this.integralCorrection);
		this.estimatedRate = this.correctedRate.cpy().add(proportionalCorrection);

		if (this.useGpsCorrection) {
			applyGpsCorrection();
		}

		// Skew-symmetric matrix of estimatedRate × dT. Adding dcm × skew to dcm is a first-order
		// rotation; for example, dT 0.01 at 1 rad/s about Z puts −0.01 and +0.01 in the X/Y
		// off-diagonals.
		tmpm.rowX.x = 0.0f;
		tmpm.rowX.y = -dT * this.estimatedRate.z;
		tmpm.rowX.z = dT * this.estimatedRate.y;
		tmpm.rowY.x = dT * this.estimatedRate.z;
		tmpm.rowY.y = 0.0f;
		tmpm.rowY.z = -dT * this.estimatedRate.x;
		tmpm.rowZ.x = -dT * this.estimatedRate.y;
		tmpm.rowZ.y = dT * this.estimatedRate.x;
		tmpm.rowZ.z = 0.0f;

		DcmMatrix temp = this.dcmMatrix.multiply(tmpm);

		this.dcmMatrix = this.dcmMatrix.add2(temp);
	}

	void updateAngles() {

		if (useAccelAttitude) {
			// Accelerometer-only mode forces yaw to 0, and Math.asin returns NaN when |accel.x|
			// exceeds 9.81.
			roll = (float) Math.atan2(this.accel.y, -this.accel.z);
			pitch = (float) Math.asin(this.accel.x / 9.81);
			yaw = 0.0f; // No compass update
		} else {
			// Pitch and roll come from the matrix's Z row, and yaw comes from its first column.
			pitch = -(float) Math.asin(this.dcmMatrix.rowZ.x);
			roll = (float) Math.atan2(dcmMatrix.rowZ.y, dcmMatrix.rowZ.z);
			yaw = (float) Math.atan2(this.dcmMatrix.rowY.x, this.dcmMatrix.rowX.x);
		}
	}

	void orthonormalize() {
		float vectorError;
		Vector3[] t = { new Vector3(), new Vector3(), new Vector3() };

		// Cleared first so the flag reflects only this pass through normalizeVector.
		degenerate = 0;

		vectorError = this.dcmMatrix.rowX.dot(this.dcmMatrix.rowY);
		t[0] = this.dcmMatrix.rowY;
		t[1] = this.dcmMatrix.rowX;
		// The X and Y rows each give up half the dot-product error against the other. t[1] still
		// holds the old X row when used on the next line, and Z is then rebuilt as their cross
		// product.
		t[0] = t[1].cpy().sub(t[0].cpy().mul(0.5f * vectorError));
		t[1] = this.dcmMatrix.rowY.cpy().sub(t[1].cpy().mul(0.5f * vectorError));
		t[2] = t[0].cpy().crs(t[1]);

		this.dcmMatrix.rowX = this.normalizeVector(t[0]);
		this.dcmMatrix.rowY = this.normalizeVector(t[1]);
		this.dcmMatrix.rowZ = this.normalizeVector(t[2]);

		// reset the matrix if a row could not be normalized
		if (degenerate == 1) {
			this.dcmMatrix.rowX.x = 1.0f;
			this.dcmMatrix.rowX.y = 0.0f;
			this.dcmMatrix.rowX.z = 0.0f;
			this.dcmMatrix.rowY.x = 0.0f;
			this.dcmMatrix.rowY.y = 1.0f;
			this.dcmMatrix.rowY.z = 0.0f;
			this.dcmMatrix.rowZ.x = 0.0f;
			this.dcmMatrix.rowZ.y = 0.0f;
			this.dcmMatrix.rowZ.z = 1.0f;
		}
	}

	public float getHealth() {
		return health;
	}

	public float getPitch() {
		synchronized (lock) {
			return pitch;
		}
	}

	public float getRoll() {
		synchronized (lock) {
			return roll;
		}
	}

	public float getYaw() {
		synchronized (lock) {
			return yaw;
		}
	}

	public void reset() {
		// Resets to identity with zero corrections; health, headingInitialized, the counters and
		// the last angles keep their values.
		this.dcmMatrix = new DcmMatrix(Vector3.X.cpy(), Vector3.Y.cpy(), Vector3.Z.cpy());
		this.proportionalCorrection = new Vector3();
		this.integralCorrection = new Vector3();
		this.correctedRate = new Vector3();
		this.estimatedRate = new Vector3();
		this.errorVector = new Vector3();
		this.yawCorrection = new Vector3();
		this.reserved = 0;
	}

	public void setGpsValues(float speed, float heading) {
		synchronized (lock) {
			gpsHeading = heading;
			gpsSpeed = speed;
		}
	}

	public void updateDCM(boolean swappedAccels, float dT, float wX, float wY, float wZ, float aX, float aY, float aZ) {

		// swappedAccels selects accelerometer-only angles in updateAngles; the matrix is still
		// integrated and corrected either way.
		this.useAccelAttitude = swappedAccels;

		this.gyro.x = wX;
		this.gyro.y = wY;
		this.gyro.z = wZ;

		this.accel.x = aX;
		this.accel.y = aY;
		this.accel.z = aZ;

		integrateGyro(dT);
		orthonormalize();
		correctDcmMatrix();

		synchronized (lock) {
			// Writing the angles under lock means no getter reads a value while it is being
			// written.
			updateAngles();
		}
	}
}
