import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// Statistics and the 56 achievements, kept in record store "gamedata".
public final class Hud {
	// text ids of the achievement titles and conditions
	private static final int TITLE_TEXT = 1000;
	private static final int CONDITION_TEXT = 1100;

	// percent reached per achievement
	static int[] progress;
	// per statistic: [0] all-time, [1] this game
	static int[][] stats;
	static String achievementLog = "";
	static int achievementCount;

	// Clears the last 'columns' columns of the statistics (1: this game, 2: all).
	static void init(int columns, boolean create) {
		if (create) {
			stats = new int[25][2];
		}
		for (int i = 0; i < 25; i++) {
			for (int j = 2 - columns; j < 2; j++) {
				stats[i][j] = i >= 22 ? Integer.MAX_VALUE : 0;
			}
		}
	}

	static int getStat(int i) {
		return stats[i][0];
	}

	// 17-21 keep the highest value, 22-24 the lowest, the others add up.
	static void addStat(int i, int v) {
		for (int j = 0; j < 2; j++) {
			if (i >= 22) {
				stats[i][j] = Math.min(stats[i][j], v);
			} else if (i >= 17) {
				stats[i][j] = Math.max(stats[i][j], v);
			} else {
				stats[i][j] += v;
			}
		}
		GameBoard.requestAchievementCheck(true);
	}

	static int getPercent(int i) {
		return Math.min(100, progress[i]);
	}

	static String getAchievementTitle(int i) {
		return Screen.getText(TITLE_TEXT + i);
	}

	static String getAchievementCondition(int i) {
		return Screen.getText(CONDITION_TEXT + i);
	}

	static boolean load() {
		byte[] data = Screen.loadRecord("gamedata");
		if (data == null) {
			return false;
		}
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			int flags = in.readInt();
			int[] p = new int[56];
			for (int i = 0; i < 56; i++) {
				p[i] = in.readInt();
			}
			int[][] s = new int[25][2];
			for (int i = 0; i < 25; i++) {
				s[i][0] = in.readInt();
				s[i][1] = in.readInt();
			}
			InfoDialog.flags = flags;
			progress = p;
			stats = s;
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	static void save() {
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(buffer);
			out.writeInt(InfoDialog.flags);
			for (int i = 0; i < 56; i++) {
				out.writeInt(progress[i]);
			}
			for (int i = 0; i < 25; i++) {
				out.writeInt(stats[i][0]);
				out.writeInt(stats[i][1]);
			}
			out.close();
			Screen.saveRecord("gamedata", buffer.toByteArray(), 1);
		} catch (IOException e) {
		}
	}

	// Game over: false when cheats were on, then nothing is saved.
	static void gameOver(boolean save) {
		if (save) {
			save();
		}
	}

	// Cheat key on the achievement screen: clears achievements and statistics.
	static void clearAchievements() {
		if (GameBoard.cheatKeysOn) {
			progress = new int[56];
			init(2, false);
		}
	}

	// Cheat key on the high-score screens: completes every achievement.
	static void completeAchievements() {
		if (GameBoard.cheatKeysOn) {
			for (int i = 0; i < 56; i++) {
				progress[i] = 100;
			}
		}
	}
}
