import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class SequencePlayer {

	private SoundData[] sequences;

	private SoundData sequence;
	private int index;
	private int tick;

	private boolean skipCarry;
	private int repeatMode;
	private int repeatsLeft;

	private static boolean cacheEnabled = true;
	private static Vector activeBuffers;
	private static Vector bufferPool;

	private static int fixedShift = 10;
	private static int fixedOne = 1 << fixedShift;
	private int speed;
	private int loopCount;

	public SequencePlayer(int sequenceId) {

		this(SpriteCache.openSprite(sequenceId));
	}

	public SequencePlayer(int[] ids) {

		this(SpriteCache.openSprites(ids));
	}

	private SequencePlayer(SoundData[] seqs) {

		speed = fixedOne;

		// Construct a player from multiple sequences

		if (seqs.length == 1) {

			setSequence(null, seqs[0], -2 /* sequence default */);
		} else {

			setSequence(seqs, null, -2 /* sequence default */);
		}
	}

	public SequencePlayer(SoundData seq) {

		// Construct a player for a single sequence

		speed = fixedOne;
		setSequence(null, seq, -2 /* sequence default */);
	}

	public SequencePlayer(SoundData[] seqs, boolean repeats) {

		// Construct a player from multiple sequences

		speed = fixedOne;
		if (seqs.length == 1) {

			setSequence(null, seqs[0], repeats ? -1 : 1);
		} else {

			setSequence(seqs, null, repeats ? -1 : 1);
		}
	}

	private SequencePlayer(SoundData seq, boolean repeats) {

		// Construct a player for a single sequence

		speed = fixedOne;
		setSequence(null, seq, repeats ? -1 : 1);
	}

	public SequencePlayer() {

		speed = fixedOne;
	}

	public final SequencePlayer copy() {

		// Return a new copy of the player

		if (repeatMode == -2) {

			// Sequence default repeat behaviour

			if (sequences == null) {

				return new SequencePlayer(sequence);
			} else {

				return new SequencePlayer(sequences);
			}
		} else {

			if (sequences == null) {

				return new SequencePlayer(sequence, repeatMode == -1);
			} else {

				return new SequencePlayer(sequences, repeatMode == -1);
			}
		}
	}

	private void setSequence(SoundData[] seqs, SoundData seq, int repeatCount) {

		// Set the new sequences and reset the timing

		if (sequences != null) {

			release();
		} else if (sequence != null) {

			sequence.release();
		}

		sequences = seqs;

		if (seqs != null) {

			int index = seqs.length;
			while (--index >= 0) {

				SpriteCache.addUses(seqs[index], 1);
			}
		} else {

			SpriteCache.addUses(seq, 1);
			sequence = seq;
		}

		select(0, repeatCount, true);
	}

	public final int getFrameCount() {

		// Returns the number of frames in the sequence
		// currently assigned to the player

		return sequence.getFrameCount();
	}

	public final int getLoopLength() {

		// Returns the length of the sequence currently assigned to the player

		return sequence.getLoopLength();
	}

	private int currentTime() {

		// Returns the time used for animation

		return sequence.getStart(index) + (tick >> fixedShift);
	}

	public final SoundData getSequence() {

		// Returns the sequence currently assigned to the player

		return sequence;
	}

	public final SequenceFrame getFrame(int box) {

		// Returns the given box of the current frame

		return sequence.getFrame(index).at(box);
	}

	public final void seek(int time) {

		// Seek to a specific time in the sequence

		int position = time;
		int length = sequence.getLoopLength();
		boolean looping = isRepeating();

		if (looping) {

			position %= length;
		} else if (position > length) {

			position = length;
		}

		reset(0);

		boolean oldCarry = skipCarry;
		skipCarry = false;

		int savedSpeed = speed;
		speed = fixedOne;
		advance(position);
		speed = savedSpeed;
		skipCarry = oldCarry;

		if (looping) {

			loopCount = time / length;
		}
	}

	public final void advance(int time) {

		// Advance the player the specified amount of time.

		if (time > 0) {

			time *= speed;

			if (time == 0 && speed > 0) {

				time = 1;
			}
		}

		int tickLength;
		int frameLength;

		tickLength = (frameLength = sequence.getLength(index)) << fixedShift;

		tick += time;

		// Advance to the next frame as necessary

		while ((tick >> fixedShift) >= frameLength) {

			tick -= tickLength;
			if (skipCarry) {

				tick = 0;
			}

			int frameCount = sequence.getFrameCount();

			if (++index >= frameCount) {

				if (repeatsLeft > 0) {

					--repeatsLeft;
				}

				if (repeatsLeft == 0) {

					// Previous sequence has completed its final play

					index = frameCount - 1;
					tick = tickLength - 1;

					return;
				}

				index = 0;
				++loopCount;

			}

			tickLength = (frameLength = sequence.getLength(index)) << fixedShift;
		}
	}

	public final void renderAt(int x, int y) {

		// Play a sequence region at the given location

		Frame2 frame = sequence.getFrame(index);
		int[][] commands = frame.getCommands();
		int length = commands.length;

		// No commands

		if (length == 0) {

			return;
		}

		RenderContext ctx = Screen.getRenderContext();

		int tint = ctx.getTint();
		int rotation = ctx.getRotation();
		int scaleX = ctx.getScaleX();
		int scaleY = ctx.getScaleY();
		int time = currentTime();
		int j;

		// Determine what kind of mechanism should be used to display the
		// frame. When reasonable, bypass the backbuffer entirely.

		boolean useWork = false;
		boolean applyEnvelope = sequence.hasActiveEnvelope();
		if (applyEnvelope) {

			x += sequence.getEnvelopeValue(1, time, isRepeating());
			y += sequence.getEnvelopeValue(2, time, isRepeating());

			boolean repeats = isRepeating();
			int offsetAngle = sequence.getEnvelopeValue(5, time, repeats);
			if (tint == 0xFF808080) {

				tint = sequence.getEnvelopeValue(0, time, repeats);
			}

			scaleX = sequence.getEnvelopeValue(3, time, repeats) * scaleX >> 10;
			scaleY = sequence.getEnvelopeValue(4, time, repeats) * scaleY >> 10;
			rotation += offsetAngle;
		}

		if ((tint & 0xFF000000) == 0) {

			// Fully transparent, nothing to draw

			return;
		}

		if (applyEnvelope) {

			ctx.save();

			ctx.setTint(tint);
			ctx.setRotation(rotation);
			ctx.setScale(scaleX, scaleY);
		}

		int x0 = sequence.getOriginX();
		int y0 = sequence.getOriginY();
		int flipmask = 0;
		boolean useSprite = false;

		ImageBuffer sprite = null;

		if (!((ctx.getTint() == 0xFF808080) &&
			  (ctx.getScaleX() == 1024) && (ctx.getScaleY() == 1024) &&
			  (ctx.getRotation() == 0) &&
			  (ctx.getBlendMode() == 0) &&
			  (ctx.getBlurX() <= 1) && (ctx.getBlurY() <= 1))) {

			if ((ctx.getBlurX() > 1) || (ctx.getBlurY() > 1)) {

				useWork = true;
			}

			// Find out if we can bypass the backbuffer

			for (j = 0; j < length; ++j) {

				int[] cmd = commands[j];

				switch (cmd[0]) {

					case 1:

						// A lone bitmap command is drawn straight from its image

						if (length == 1) {

							useSprite = true;
							x0 = -cmd[1];
							y0 = -cmd[2];
							sprite = SpriteCache.getImageAt(cmd[3]);

							int cmdFlags = cmd[4];
							if ((cmdFlags & 1) != 0) {

								flipmask = 1;
							}
							if ((cmdFlags & 2) != 0) {

								flipmask |= 2;
							}
						}

						useWork = true;
						j = length;

						break;

					case 5:

						if ((cmd[4] != cmd[5]) && (ctx.getRotation() != 0)) {

							useWork = true;
							j = length;
						}

						break;

					case 7:
					case 9:

						useWork = true;
						j = length;

						break;

					default:
						break;
				}
			}
		}

		if (tint != 0xFF808080) // A tint needs the working buffer.
		{
			useWork = true;
		}

		int offset = time + loopCount * sequence.getLoopLength();
		if (useWork == false) {

			sequence.play(x, y, offset);

			if (applyEnvelope) {

				ctx.restore();
			}

			return;
		}

		boolean cache = cacheEnabled && sequence.isEnabled();

		if (useSprite == false) {

			int w = sequence.getTileWidth();
			int h = sequence.getTileHeight();

			boolean upToDate = false;

			if (cache == false) {

				int needWidth = w;
				int needHeight = h;

				if (activeBuffers == null) {

					activeBuffers = new Vector();
					bufferPool = new Vector();
				}

				boolean found = false;
				ImageBuffer buffer = null;

				// Find a pooled working buffer large enough for the frame.

				j = bufferPool.size();
				while (--j >= 0) {

					(buffer = (ImageBuffer) bufferPool.elementAt(j)).resetClip(0, 0, 0);

					if ((needWidth <= buffer.getWidth()) && (needHeight <= buffer.getHeight())) {

						bufferPool.removeElementAt(j);

						found = true;

						break;
					}
				}

				// Create the buffer if one could not be used

				if (found == false) {

					// Allocate with some headroom so the buffer can be reused.

					int width = needWidth * 12 / 10;
					int height = needHeight * 12 / 10;
					buffer = new ImageBuffer(width, height);
				}

				if ((needWidth != buffer.getWidth()) || (needHeight != buffer.getHeight())) {

					buffer.resetClip(0, needWidth, needHeight);
				}

				activeBuffers.addElement(buffer);

				sprite = buffer;
			} else // if (cache)
			{
				sprite = frame.getBuffer();
				if (!frame.isAnimated()) {

					upToDate = ctx.matchesState(sprite);
				}
			}

			// Repaint the frame if required

			if (!upToDate) {

				ctx.save(); // Save context

				int flags = ctx.getFlags();

				ctx.reset();
				ctx.setFlags(flags);

				ctx.clearRegion(sprite, w, h);
				ctx.setTranslation(0, 0);

				ctx.setTarget(sprite);
				sequence.play(x0, y0, offset);
				ctx.restore();
			}
		}

		int translationX = ctx.getTranslationX();
		int translationY = ctx.getTranslationY();

		ctx.setTranslation(x, y);
		ctx.drawFrame(sprite, -x0, -y0, flipmask, Graphics.TOP | Graphics.LEFT);
		ctx.setTranslation(translationX, translationY);

		if ((cache == false) && (useSprite == false)) {

			activeBuffers.removeElement(sprite);
			bufferPool.addElement(sprite);
		}

		if (applyEnvelope) {

			ctx.restore();
		}
	}

	

	public final void paint(Graphics graphics, int x, int y) {

		Screen.getRenderContext().setGraphics(graphics);
		renderAt(x, y);
	}


	public final void select(int animationIndex, int repeatCount, boolean carryTicks) {
		if (sequences != null) {
			sequence = sequences[animationIndex];
		}

		repeatMode = repeatCount;
		skipCarry = !carryTicks;

		reset(0);
	}

	public final int getSequenceIndex() {
		if (sequences == null) {
			return 0;
		}

		int index;
		for (index = 0; sequence != sequences[index]; ++index) {
			// Incrementing index is the whole point
		}

		return index;
	}

	public final int getSequenceCount() {
		if (sequences == null) {
			if (sequence != null) {
				return 1;
			} else {
				return 0;
			}
		}

		return sequences.length;
	}

	public final void reset(int frame) {
		index = frame;
		loopCount = 0;
		if (repeatMode == -2) {
			if (sequence.isLooping()) {
				repeatsLeft = -1;
			} else {
				repeatsLeft = 1;
			}
		} else {
			repeatsLeft = repeatMode;
		}

		tick = 0;
	}

	public final void setFrame(int frame) {
		reset(Math.min(frame, sequence.getFrameCount() - 1));
	}

	public final boolean isFinished() {
		if (repeatsLeft == 0) {
			return true;
		} else {
			return false;
		}
	}

	public final int getBoundsX() {

		return sequence.getBoundsX();
	}

	public final int getBoundsY() {

		return sequence.getBoundsY();
	}

	public final int getBoundsWidth() {

		return sequence.getBoundsWidth();
	}

	public final int getBoundsHeight() {

		return sequence.getBoundsHeight();
	}

	public final int getFrameDuration() {
		Frame2 frame = sequence.getFrame(index);
		return frame.getDuration();
	}

	public final void release() {

		// Release all sequences used by the player

		if (sequences != null) {

			int index = sequences.length;

			while (--index >= 0) {

				sequences[index].release();
			}

			SpriteCache.releaseUnused();

			sequences = null;
		} else if (sequence != null) {

			sequence.release();
			SpriteCache.releaseUnused();
		}

		sequence = null;
	}

	private boolean isRepeating() {

		return ((repeatsLeft == -1) || (repeatsLeft > 1));
	}
}
