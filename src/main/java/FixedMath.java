/**
 * Multiplies and divides 12-fractional-bit fixed-point ints through long intermediates.
 */
public final class FixedMath
{
	public static final int mul(int a, int b)
	{
		return (int) ((long) a * b >> 12);
	}

	public static final int div(int a, int b)
	{
		return (int) (((long) a << 24) / ((long) b << 12));
	}
}
