import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * One frame of a sprite sequence: its boxes and its draw commands.
 * Command arrays, by opcode in [0]:
 * 1 image {1, x, y, image slot, flip flags}, 2 line {2, x0, y0, color, x1, y1},
 * 3 filled rectangle, 5 filled oval, 7 rectangle outline {op, x, y, color, w, h},
 * 9 nested sequence {9, x, y, 0, animator slot}.
 * Positions are relative to the sequence's anchor; colors are ARGB.
 */
public final class Frame2 {
	private static final int[][] NO_COMMANDS = new int[0][];
	private static final SequenceFrame NO_BOX = new SequenceFrame(0, 0, 0, 0);

	private SoundData parent;
	private SequenceFrame[] boxes;
	private int[][] commands;
	private ImageBuffer buffer;
	private int duration;
	private boolean nested;

	public Frame2(boolean empty, SoundData parent) {
		this.parent = parent;
		if (empty) {
			boxes = new SequenceFrame[0];
			commands = NO_COMMANDS;
			duration = Integer.MAX_VALUE;
		}
	}

	public final void load(DataInputStream is, boolean sync) throws IOException {
		for (int i = parent.getFrameCount(); --i >= 0; ) {
			if (parent.getFrame(i) == this) {
				duration = parent.getLength(i);
			}
		}
		boxes = new SequenceFrame[is.read()];
		for (int i = 0; i < boxes.length; i++) {
			boxes[i] = new SequenceFrame(is.readShort(), is.readShort(), is.readShort(), is.readShort());
		}
		commands = new int[is.read()][];
		int[] result = new int[2];
		for (int i = 0; i < commands.length; i++) {
			int op = is.read();
			int x = is.readShort();
			int y = is.readShort();
			if (op == 1) {
				int id = is.readInt();
				int type = is.read();
				int flags = is.read();
				SpriteCache.requestImage(id, type, flags, 1, sync, result);
				commands[i] = new int[] {1, x, y, result[0], result[1]};
			} else if (op == 9) {
				nested = true;
				commands[i] = new int[] {9, x, y, 0, SpriteCache.loadAnimator(is.readInt(), sync)};
			} else {
				// 2 line (to w, h), 3 filled rectangle, 5 oval, 7 rectangle outline
				int w = is.readShort();
				int h = is.readShort();
				commands[i] = new int[] {op, x, y, is.readInt(), w, h};
			}
		}
	}

	public final void play(int x, int y, int time) {
		RenderContext ctx = Screen.getRenderContext();
		int tx = ctx.getTranslationX();
		int ty = ctx.getTranslationY();
		ctx.setTranslation(x, y);
		for (int i = 0; i < commands.length; i++) {
			int[] cmd = commands[i];
			switch (cmd[0]) {
				case 1:
					ctx.drawFrame(SpriteCache.getImageAt(cmd[3]), cmd[1], cmd[2], cmd[4], Graphics.TOP | Graphics.LEFT);
					break;
				case 2:
					ctx.setColor(cmd[3]);
					ctx.drawLine(cmd[1], cmd[2], cmd[4], cmd[5]);
					break;
				case 3:
					ctx.setColor(cmd[3]);
					ctx.fillRect(cmd[1], cmd[2], cmd[4], cmd[5]);
					break;
				case 5:
					ctx.setColor(cmd[3]);
					ctx.fillOval(cmd[1], cmd[2], cmd[4], cmd[5]);
					break;
				case 7:
					ctx.setColor(cmd[3]);
					ctx.drawRect(cmd[1], cmd[2], cmd[4], cmd[5]);
					break;
				case 9:
					SequencePlayer nested = SpriteCache.getAnimatorAt(cmd[4]);
					nested.seek(time);
					nested.renderAt(x + cmd[1], y + cmd[2]);
					break;
				default:
					break;
			}
		}
		ctx.setTranslation(tx, ty);
	}

	public final void releaseBuffer() {
		buffer = null;
	}

	public final int[][] getCommands() {
		return commands;
	}

	/**
	 * The frame's working image, of the sequence's tile size.
	 */
	public final ImageBuffer getBuffer() {
		if (buffer == null) {
			buffer = new ImageBuffer(parent.getTileWidth(), parent.getTileHeight());
		}
		return buffer;
	}

	/**
	 * True when the frame holds a nested sequence, so its working image must
	 * be drawn anew every time.
	 */
	public final boolean isAnimated() {
		return nested;
	}

	public final int getDuration() {
		return duration;
	}

	public final SequenceFrame at(int boxId) {
		if (boxId < boxes.length) {
			return boxes[boxId];
		}
		return NO_BOX;
	}
}
