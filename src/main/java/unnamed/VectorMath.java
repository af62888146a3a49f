package unnamed;

/** vectors of 16.16 components (int[2] or int[3]); out may be an operand */
public final class VectorMath {

	/**
	 * These loops run to b's length, so a 2D b applied to 3D vectors changes only x and y. a and
	 * out need at least as many entries as b.
	 */
	public static void add(int[] out, int[] a, int[] b) {
		for (int i = 0; i < b.length; i++)
			out[i] = a[i] + b[i];
	}

	public static void subtract(int[] out, int[] a, int[] b) {
		for (int i = 0; i < b.length; i++)
			out[i] = a[i] - b[i];
	}

	public static void subtract2D(int[] out, int[] a, int[] b) {
		out[0] = a[0] - b[0];
		out[1] = a[1] - b[1];
	}

	public static void scale(int[] out, int[] v, int s) {
		for (int i = 0; i < v.length; i++)
			out[i] = FixedPoint.mul(v[i], s);
	}

	/** out = a + b * t */
	public static void addScaled(int[] out, int[] a, int[] b, int t) {
		for (int i = 0; i < b.length; i++)
			out[i] = a[i] + FixedPoint.mul(b[i], t);
	}

	/** out = pos + vel * dt */
	public static void integrate(int[] out, int[] pos, int[] vel, int dt) {
		addScaled(out, pos, vel, dt);
	}

	public static int dot(int[] a, int[] b) {
		int sum = 0;
		for (int i = 0; i < b.length; i++)
			sum += FixedPoint.mul(a[i], b[i]);
		return sum;
	}

	public static int magnitude(int[] v) {
		// Squares are summed in long because a 16.16 square overflows int. The root of the summed
		// squares is itself 16.16: (3.0, 4.0) = (196608, 262144) gives 327680 = 5.0.
		long sum = 0;
		for (int i = 0; i < v.length; i++)
			sum += (long) v[i] * v[i];
		return (int) Math.sqrt((double) sum);
	}

	public static int distance(int[] a, int[] b) {
		long sum = 0;
		for (int i = 0; i < b.length; i++)
			sum += (long) (a[i] - b[i]) * (a[i] - b[i]);
		return (int) Math.sqrt((double) sum);
	}

	/** writes v's unit vector to out and returns v's length */
	public static int projectionRatio(int[] out, int[] v) {
		// v must not be zero, since its length is the divisor.
		int length = magnitude(v);
		for (int i = 0; i < v.length; i++)
			out[i] = FixedPoint.div(v[i], length);
		return length;
	}

	/** out = (cos, sin) of the angle */
	public static void setRotation(int[] out, int angle) {
		out[0] = FixedPoint.cos(angle);
		out[1] = FixedPoint.sin(angle);
	}
}
