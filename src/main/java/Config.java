// Rules of the current mode, set by GameBoard.enterState(0).
public final class Config {
	// 0 time, 1 orders, 2-6 tutorial lessons
	static int mode;
	static int flags;
	static int colorCount;
	static int comboTime;
	static int speedBonus;
	static int speedBonusTime;
	static int baseMatchSize;
	static int startTime;

	static boolean hasFlag(int bit) {
		return (flags & bit) != 0;
	}
}
