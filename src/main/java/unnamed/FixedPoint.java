package unnamed;

/** 16.16 fixed-point arithmetic; products and quotients are truncated toward zero. Angles: 16777216 (256.0) is a full turn */
public final class FixedPoint {
	public static final int ONE = 65536;
	public static final int FULL_TURN = 16777216;

	public static int mul(int a, int b) {
		long p = (long) a * b;
		return (int) (p < 0 ? -(-p >> 16) : p >> 16);
	}

	/** a quotient by zero saturates (the AI divides by the ball's speed while it waits for the serve) */
	public static int div(int a, int b) {
		if (b == 0)
			return a < 0 ? -Integer.MAX_VALUE : Integer.MAX_VALUE;
		return (int) (((long) a << 16) / b);
	}

	/** reads a decimal such as "-7.65" */
	public static int parse(String s) {
		boolean negative = s.startsWith("-");
		if (negative)
			s = s.substring(1);
		int point = s.indexOf('.');
		int value = Integer.parseInt(point < 0 ? s : s.substring(0, point)) << 16;
		if (point >= 0 && point + 1 < s.length()) {
			String digits = s.substring(point + 1);
			long scale = 1;
			for (int i = 0; i < digits.length(); i++)
				scale *= 10;
			value += (int) ((Long.parseLong(digits) << 16) / scale);
		}
		return negative ? -value : value;
	}

	public static int abs(int a) {
		return a < 0 ? -a : a;
	}

	public static int min(int a, int b) {
		return a < b ? a : b;
	}

	public static int max(int a, int b) {
		return a > b ? a : b;
	}

	public static int clamp(int v, int lo, int hi) {
		return v < lo ? lo : (v > hi ? hi : v);
	}

	public static int sin(int angle) {
		return (int) (Math.sin(angle * (2 * Math.PI / FULL_TURN)) * ONE);
	}

	public static int cos(int angle) {
		return (int) (Math.cos(angle * (2 * Math.PI / FULL_TURN)) * ONE);
	}

	/** the angle in -1/4..1/4 turn whose sine is x, found by halving (CLDC 1.1 has no arcsine) */
	public static int asin(int x) {
		x = clamp(x, -ONE, ONE);
		if (x < 0)
			return -asin(-x);
		int lo = 0, hi = FULL_TURN / 4;
		while (hi - lo > 1) {
			int mid = (lo + hi) >> 1;
			if (sin(mid) < x)
				lo = mid;
			else
				hi = mid;
		}
		return lo;
	}

	public static int sqrt(int x) {
		return (int) Math.sqrt((long) x << 16);
	}
}
