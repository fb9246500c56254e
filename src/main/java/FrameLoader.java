import java.util.Random;

/**
 * Loads sprite sequences by resource id and holds the game's random source.
 */
public final class FrameLoader {
	private static Random source = new Random();

	public static SequencePlayer[] load(int[] ids, boolean sync) {
		SequencePlayer[] players = new SequencePlayer[ids.length];
		for (int i = 0; i < ids.length; i++) {
			if (ids[i] != -1) {
				players[i] = new SequencePlayer(SpriteCache.openSprite(ids[i], sync));
			}
		}
		// images queued by the sprites are built here
		while (SpriteCache.getPendingCount() > 0) {
			SpriteCache.loadNextPending();
		}
		return players;
	}

	public static void load() {
		source.setSeed(System.currentTimeMillis());
	}

	public static int random(int n) {
		return source.nextInt(n);
	}

	/**
	 * Width of a number drawn digit by digit with a sprite whose frame d is
	 * the digit d and whose box 0 is the digit's advance.
	 */
	public static int measure(int number, SequencePlayer digits) {
		int width = 0;
		do {
			digits.reset(number % 10);
			width += digits.getFrame(0).width;
			number /= 10;
		} while (number != 0);
		return width;
	}
}
