/**
 * Sine and cosine of an angle in degrees, in fixed point (32768 = 1.0).
 */
public final class TrigTable {
	private static final int[] SINES = new int[360];

	static {
		for (int i = 0; i < 360; i++) {
			SINES[i] = (int) Math.floor(Math.sin(Math.toRadians(i)) * 32768 + 0.5);
		}
	}

	public static int sin(int angle) {
		angle %= 360;
		if (angle < 0) {
			angle += 360;
		}
		return SINES[angle];
	}

	public static int cos(int angle) {
		return sin(angle % 360 + 90);
	}
}
