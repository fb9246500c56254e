/*
 * Loads a timed sequence of frames from a stream chosen by id. The header comes first, then a
 * reuse byte per frame, then frame durations, an optional bounds block with six keyframe tracks,
 * and finally the data of each frame that is not reused. Reused frames become aliases of other
 * frames only after all data is read. play turns a time into a frame and its local time, and id -1
 * skips the stream and shares a single blank, endless frame.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class SoundData {	
	private int originX;
	private int originY;
	private int tileWidth;
	private int tileHeight;
	private Frame2[] frames;
	private int[] lengths;
	private int[] starts;
	private int[] reusedFrame;
	private int loopLength = Integer.MAX_VALUE;
	private boolean looping;
	private boolean fixedSpeed;
	private KeyframeTrack[] envelopes;
	
	private int boundsX;
	private int boundsY;
	private int boundsWidth;
	private int boundsHeight;
	private boolean enabled = true;

	private static final int[] singleZero = {0};
	private static final int[] singleMax = {0x7fffffff};
	private static Frame2[] blankFrames;

	public SoundData(int id, boolean sync) throws IOException {
		boolean byteLengths;
		int frameCount;
		int offset;
		boolean hasEnvelopes;
		boolean hasEndlessFrame;
		
		// Every instance with id -1 shares one static blank frame, created with the first such
		// instance as its owner.
		if(id == -1) {
			if(blankFrames == null) {
				blankFrames = new Frame2[1];
				blankFrames[0] = new Frame2(true, this);
			}
			this.frames = blankFrames;
			this.lengths = singleMax;
			this.reusedFrame = singleZero;
			this.starts = singleZero;
			return;
		}
		if(!sync) {
			SpriteCache.resetPendingIndex();
		}
		DataInputStream is = Screen.openStream(id);
		int meta = is.read();
		// Bit 2 clear means durations are single bytes; set means unsigned 16-bit values.
		byteLengths = (meta & 2) == 0;
		this.frames = new Frame2[frameCount = is.read()];
		this.lengths = new int[frameCount];
		this.starts = new int[frameCount];
		// reusedFrame exists only for more than one frame, which is why isFrameReused checks the
		// frame count first.
		if(this.frames.length > 1) {
			this.reusedFrame = new int[frameCount];
		}
		this.looping = is.read() == 1;
		this.fixedSpeed = is.read() == 1;
		this.originX = is.readByte();
		this.originY = is.readByte();
		this.tileWidth = is.read();
		this.tileHeight = is.read();
		is.read();
		for(int i = 0; i < frameCount; ++i) {
			// 0xff means the frame has its own data; any other value is the index of the frame it
			// shares. The byte is read even for a single frame to keep the stream aligned.
			int reused = is.read();
			if(this.frames.length > 1) {
				this.reusedFrame[i] = reused;
			}
			if(!this.isFrameReused(i)) {
				this.frames[i] = new Frame2(false, this);
			}
		}
		hasEndlessFrame = false;
		offset = 0;
		for(int i = 0; i < frameCount; ++i) {
			int length;
			if(byteLengths) {
				length = is.read();
			} else {
				length = (is.readShort() & 0xffff);
			}
			// A zero duration makes the frame endless, and loopLength then stays
			// Integer.MAX_VALUE.
			if(length == 0) {
				length = Integer.MAX_VALUE;
				hasEndlessFrame = true;
			}
			this.lengths[i] = length;
			this.starts[i] = offset;
			offset += length;
		}
		if(!hasEndlessFrame) {
			// Durations 4, 6 and 10 give starts 0, 4 and 10 and a loop of 20.
			this.loopLength = this.starts[frameCount - 1] + this.lengths[frameCount - 1];
		}
		hasEnvelopes = is.read() == 1;
		this.boundsX = originX;
		this.boundsY = originY;
		this.boundsWidth = tileWidth;
		this.boundsHeight = tileHeight;
		if(hasEnvelopes) {
			this.boundsX = is.readByte();
			this.boundsY = is.readByte();
			this.boundsWidth = is.read();
			this.boundsHeight = is.read();
			this.envelopes = new KeyframeTrack[6];
			// Each track gets the loop length and reads its own data from the stream.
			for(int i = 0; i < 6; ++i) {
				this.envelopes[i] = new KeyframeTrack(i, this.loopLength);
				this.envelopes[i].load(is);
			}
		}
		for(int i = 0; i < frameCount; ++i) {
			if(!this.isFrameReused(i)) {
				this.frames[i].load(is, sync);
			}
		}
		is.close();
		if(this.frames.length > 1) {
			for(int i = 0; i < frameCount; ++i) {
				int source = this.reusedFrame[i];
				if(this.isFrameReused(i)) {
					this.frames[i] = this.frames[source];
				}
			}
		}
	}
	
	public final int getOriginX() {
		return this.originX;
	}
	
	public final int getOriginY() {
		return this.originY;
	}
	
	public final int getTileWidth() {
		return this.tileWidth;
	}
	
	public final int getTileHeight() {
		return this.tileHeight;
	}
	
	public final int getBoundsX() {
		return this.boundsX;
	}

	public final int getBoundsY() {
		return this.boundsY;
	}

	public final int getBoundsWidth() {
		return this.boundsWidth;
	}
	
	public final int getBoundsHeight() {
		return this.boundsHeight;
	}
	
	public final int getFrameCount() {
		return this.frames.length;
	}
	
	public final boolean isLooping() {
		return this.looping;
	}
	
	public final int getLoopLength() {
		return this.loopLength;
	}
	
	public final int getStart(int i) {
		return this.starts[i];
	}
	
	public final int getLength(int i) {
		return this.lengths[i];
	}
	
	/**
	 * With starts 0, 4 and 10 and loop 20, time 27 wraps to 7, which selects frame 1 with local
	 * time 3. A fixed-speed sequence passes the original time instead of the local one.
	 */
	public final void play(int x, int y, int time) {
		int i;
		int pos = time;
		if(pos >= this.loopLength) {
			pos = (pos % this.loopLength);
		}
		for(i = this.lengths.length; --i >= 0; ) {
			if(pos >= this.starts[i]) {
				break;
			}
		}
		if(!this.fixedSpeed) {
			time = pos - this.starts[i];
		}
		this.frames[i].play(x, y, time);
	}
	
	public final Frame2 getFrame(int i) {
		return this.frames[i];
	}

	public final boolean isFrameReused(int i) {
		return this.frames.length > 1 && this.reusedFrame[i] != 0xff;
	}

	/**
	 * Valid only when the stream carried the bounds block, since envelopes is null otherwise.
	 */
	public final int getEnvelopeValue(int envelope, int pos, boolean repeat) {
		return this.envelopes[envelope].valueAt(pos, repeat);
	}
	
	public final boolean hasActiveEnvelope() {
		if(this.envelopes != null) {
			for(int i = 6; --i >= 0; ) {
				if(this.envelopes[i].size() > 0) {
					return true;
				}
			}
		}
		return false;
	}
	
	public final void release() {
		for(int i = this.frames.length; --i >= 0; ) {
			this.frames[i].releaseBuffer();
		}
		SpriteCache.addUses(this, -1);
	}

	public final boolean isEnabled() {
		return this.enabled;
	}
}
