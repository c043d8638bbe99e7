/*
 * Keeps the attitude as a unit quaternion q0..q3 that starts at the identity, which is level with
 * heading 0. Each update call turns the measured gravity direction, and the magnetic direction
 * when one is given, into a correction of the gyro rates. It then integrates the corrected rates
 * over dt and renormalises. The getters convert the current quaternion into Euler angles in
 * degrees. Call update for every sample with the real elapsed dt, because the rotation added per
 * step is rate times dt.
 */
package com.velterio.skynav.ahrs;

/**
 * Mahony complementary attitude filter: integrates the gyro rates in a quaternion and steers it
 * toward the measured gravity and, when a sample is given, the measured magnetic field, with a
 * proportional gain.
 * Body axes as AHRSManager holds them: x forward, y right, z down; the accelerometer reads about
 * -9.81 on z when level. The quaternion turns body axes into north-east-down.
 */
public class MahonyAhrs {

	/**
	 * Twice the gain, because the error terms below are half values: twoKp * halfex equals gain
	 * times the full error.
	 */
	private final float twoKp;
	private final float fallbackValue;

	private float q0 = 1.0f;
	private float q1 = 0.0f;
	private float q2 = 0.0f;
	private float q3 = 0.0f;

	/**
	 * @param gain			proportional gain of the correction
	 * @param fallbackValue	angle the getters return while the estimate is not a number
	 */
	public MahonyAhrs(float gain, float fallbackValue) {
		this.twoKp = 2.0f * gain;
		this.fallbackValue = fallbackValue;
	}

	/**
	 * One step: rates in rad/s, accelerations in any unit, magnetic field in any unit (all zero
	 * to leave it out), dt in seconds.
	 */
	public void update(float gx, float gy, float gz, float ax, float ay, float az, float mx, float my, float mz, float dt) {
		// The filter wants the direction of "up" in body axes, the opposite of what is measured.
		ax = -ax;
		ay = -ay;
		az = -az;

		// A zero accelerometer sample skips all correction, the magnetic part included, so the
		// step becomes pure gyro integration; the check also keeps invSqrt away from zero.
		if (!(ax == 0.0f && ay == 0.0f && az == 0.0f)) {
			float norm = invSqrt(ax * ax + ay * ay + az * az);
			ax *= norm;
			ay *= norm;
			az *= norm;

			// Estimated direction of gravity (half of it)
			float halfvx = q1 * q3 - q0 * q2;
			float halfvy = q0 * q1 + q2 * q3;
			float halfvz = q0 * q0 - 0.5f + q3 * q3;

			// Error: cross product of measured and estimated directions
			float halfex = ay * halfvz - az * halfvy;
			float halfey = az * halfvx - ax * halfvz;
			float halfez = ax * halfvy - ay * halfvx;

			if (!(mx == 0.0f && my == 0.0f && mz == 0.0f)) {
				norm = invSqrt(mx * mx + my * my + mz * mz);
				mx *= norm;
				my *= norm;
				mz *= norm;

				// Field in earth axes, then its reference: horizontal part on the north axis
				float hx = 2.0f * (mx * (0.5f - q2 * q2 - q3 * q3) + my * (q1 * q2 - q0 * q3) + mz * (q1 * q3 + q0 * q2));
				float hy = 2.0f * (mx * (q1 * q2 + q0 * q3) + my * (0.5f - q1 * q1 - q3 * q3) + mz * (q2 * q3 - q0 * q1));
				// bx holds the horizontal strength and bz the vertical one, so the reference drops
				// the field's east part and heading is pulled toward where the horizontal field
				// points.
				float bx = (float) Math.sqrt(hx * hx + hy * hy);
				float bz = 2.0f * (mx * (q1 * q3 - q0 * q2) + my * (q2 * q3 + q0 * q1) + mz * (0.5f - q1 * q1 - q2 * q2));

				// Estimated direction of the field (half of it)
				float halfwx = bx * (0.5f - q2 * q2 - q3 * q3) + bz * (q1 * q3 - q0 * q2);
				float halfwy = bx * (q1 * q2 - q0 * q3) + bz * (q0 * q1 + q2 * q3);
				float halfwz = bx * (q0 * q2 + q1 * q3) + bz * (0.5f - q1 * q1 - q2 * q2);

				halfex += my * halfwz - mz * halfwy;
				halfey += mz * halfwx - mx * halfwz;
				halfez += mx * halfwy - my * halfwx;
			}

			gx += twoKp * halfex;
			gy += twoKp * halfey;
			gz += twoKp * halfez;
		}

		// Integrate the rate of change of the quaternion
		gx *= 0.5f * dt;
		gy *= 0.5f * dt;
		gz *= 0.5f * dt;
		// Copies of q0, q1 and q2 are needed because those fields are overwritten before the later
		// lines read them; q3 is changed last, so it needs no copy.
		float qa = q0;
		float qb = q1;
		float qc = q2;
		q0 += -qb * gx - qc * gy - q3 * gz;
		q1 += qa * gx + qc * gz - q3 * gy;
		q2 += qa * gy - qb * gz + q3 * gx;
		q3 += qa * gz + qb * gy - qc * gx;

		// Euler integration lets the length drift away from 1; renormalising every step keeps the
		// getters' formulas valid.
		float norm = invSqrt(q0 * q0 + q1 * q1 + q2 * q2 + q3 * q3);
		q0 *= norm;
		q1 *= norm;
		q2 *= norm;
		q3 *= norm;
	}

	private static float invSqrt(float x) {
		return (float) (1.0 / Math.sqrt(x));
	}

	/**
	 * Any NaN angle is replaced by fallbackValue, so callers never receive NaN from the getters.
	 */
	private float checked(double degrees) {
		return Double.isNaN(degrees) ? fallbackValue : (float) degrees;
	}

	/**
	 * Degrees, right wing down positive.
	 */
	public float getRoll() {
		return checked(Math.toDegrees(Math.atan2(2.0f * (q0 * q1 + q2 * q3), 1.0f - 2.0f * (q1 * q1 + q2 * q2))));
	}

	/**
	 * Degrees, nose up positive.
	 */
	public float getPitch() {
		float sin = 2.0f * (q0 * q2 - q3 * q1);
		// Rounding can push sin a little past ±1, where asin would give NaN; the clamp gives ±90
		// instead.
		return checked(Math.toDegrees(Math.asin(Math.max(-1.0f, Math.min(1.0f, sin)))));
	}

	/**
	 * Degrees 0..360 from magnetic north (from the start direction without magnetic samples).
	 */
	public float getYaw() {
		double yaw = Math.toDegrees(Math.atan2(2.0f * (q0 * q3 + q1 * q2), 1.0f - 2.0f * (q2 * q2 + q3 * q3)));
		// atan2 returns -180..180, so negative angles get 360 added; for example, -90 becomes 270.
		return checked(yaw < 0 ? yaw + 360.0 : yaw);
	}
}
