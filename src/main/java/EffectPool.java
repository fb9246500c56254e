/**
 * Keeps a fixed pool of 50 effect slots, each a row of ints: 0 active flag, 1-4 start and end
 * coordinates, 5 elapsed ms, 6 duration, 7 style, 8 value. Spawning claims the first free slot and
 * drops the effect when every slot is busy. advance frees a slot once its elapsed time exceeds its
 * duration.
 */
public final class EffectPool
{
	static int[][] slots;

	public static void spawnEffect(int type, int startX, int startY,
			int endX, int endY, int duration, int style, int value)
	{
		int i = 0;
		while (i < 50)
		{
			if (slots[i][0] == 0)
			{
				slots[i][0] = 1;
				slots[i][1] = startX;
				slots[i][2] = startY;
				slots[i][3] = endX;
				slots[i][4] = endY;
				slots[i][5] = 0;
				slots[i][6] = duration;
				slots[i][7] = style;
				slots[i][8] = value;
				return;
			}
			else
			{
				++i;
			}
		}
	}

	public static void spawnEffectAt(int type, int x, int y,
			int style, int value)
	{
		int i = 0;
		while (i < 50)
		{
			if (slots[i][0] == 0)
			{
				slots[i][0] = 1;
				slots[i][1] = x;
				slots[i][2] = y;
				slots[i][3] = x;
				slots[i][4] = y;
				slots[i][5] = 0;
				// Fixed effects last 500 ms and are freed on the first advance that takes their
				// elapsed time past 500.
				slots[i][6] = 500;
				slots[i][7] = style;
				slots[i][8] = value;
				return;
			}
			else
			{
				++i;
			}
		}
	}

	public static void advance(int deltaMs)
	{
		int i = 0;
		while (i < 50)
		{
			if (slots[i][0] != 0)
			{
				// Free the slot once its elapsed time passes its duration
				slots[i][5] += deltaMs;
				if (slots[i][5] > slots[i][6])
				{
					slots[i][0] = 0;
				}
			}
			i++;
		}
	}
}
