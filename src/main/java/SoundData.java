import java.io.DataInputStream;
import java.io.IOException;

public final class SoundData {	
	private int originX;
	private int originY;
	private int tileWidth;
	private int tileHeight;
	private Frame2[] channels;
	private int[] lengths;
	private int[] starts;
	private int[] channelIndex;
	private int loopLength = Integer.MAX_VALUE;
	private boolean looping;
	private boolean fixedSpeed;
	private KeyframeTrack[] envelopes;
	
	private int volumeX;
	private int volumeY;
	private int volume;
	private int panning;
	private boolean enabled = true;

	private static final int[] singleZero = {0};
	private static final int[] singleMax = {0x7fffffff};
	private static Frame2[] sharedChannels;

	public SoundData(int index, boolean verify) throws IOException {
		boolean byteLengths;
		int channelCount;
		int offset;
		boolean hasEnvelopes;
		boolean hasNullChannel;
		
		if(index == -1) {
			if(sharedChannels == null) {
				sharedChannels = new Frame2[1];
				sharedChannels[0] = new Frame2(true, this);
			}
			this.channels = sharedChannels;
			this.lengths = singleMax;
			this.channelIndex = singleZero;
			this.starts = singleZero;
			return;
		}
		if(!verify) {
			SpriteCache.resetPendingIndex();
		}
		DataInputStream is;
		int meta = (is = Screen.openStream(index)).read();
		byteLengths = (meta & 2) == 0;
		this.channels = new Frame2[channelCount = is.read()];
		this.lengths = new int[channelCount];
		this.starts = new int[channelCount];
		if(this.channels.length > 1) {
			this.channelIndex = new int[channelCount];
		}
		this.looping = is.read() == 1;
		this.fixedSpeed = is.read() == 1;
		this.originX = is.readByte();
		this.originY = is.readByte();
		this.tileWidth = is.read();
		this.tileHeight = is.read();
		is.read();
		for(int i = 0; i < channelCount; ++i) {
			int channelSlot;
			channelSlot = is.read();
			if(this.channels.length > 1) {
				this.channelIndex[i] = channelSlot;
			}
			if(!this.isChannelIndexed(i)) {
				this.channels[i] = new Frame2(false, this);
			}
		}
		hasNullChannel = false;
		offset = 0;
		for(int i = 0; i < channelCount; ++i) {
			int length;
			if(byteLengths) {
				length = is.read();
			} else {
				length = (is.readShort() & 0xffff);
			}
			if(length == 0) {
				length = Integer.MAX_VALUE;
				hasNullChannel = true;
			}
			this.lengths[i] = length;
			this.starts[i] = offset;
			offset += length;
		}
		if(!hasNullChannel) {
			this.loopLength = this.starts[channelCount - 1] + this.lengths[channelCount - 1];
		}
		hasEnvelopes = is.read() == 1;
		this.volumeX = originX;
		this.volumeY = originY;
		this.volume = tileWidth;
		this.panning = tileHeight;
		if(hasEnvelopes) {
			this.volumeX = is.readByte();
			this.volumeY = is.readByte();
			this.volume = is.read();
			this.panning = is.read();
			this.envelopes = new KeyframeTrack[6];
			for(int i = 0; i < 6; ++i) {
				this.envelopes[i] = new KeyframeTrack(i, this.loopLength);
				this.envelopes[i].load(is);
			}
		}
		for(int i = 0; i < channelCount; ++i) {
			if(!this.isChannelIndexed(i)) {
				this.channels[i].load(is, verify);
			}
		}
		is.close();
		if(this.channels.length > 1) {
			for(int i = 0; i < channelCount; ++i) {
				int chIdx = this.channelIndex[i];
				if(this.isChannelIndexed(i)) {
					this.channels[i] = this.channels[chIdx];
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
	
	public final int getVolumeX() {
		return this.volumeX;
	}

	public final int getVolumeY() {
		return this.volumeY;
	}

	public final int getVolume() {
		return this.volume;
	}
	
	public final int getPanning() {
		return this.panning;
	}
	
	public final int getChannelCount() {
		return this.channels.length;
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
	
	public final void playChannel(int program, int frame, int speed) {
		int i;
		i = 0;
		int pos = speed;
		if(pos >= this.loopLength) {
			pos = (pos % this.loopLength);
		}
		for(i = this.lengths.length; --i >= 0; ) {
			if(pos >= this.starts[i]) {
				break;
			}
		}
		if(!this.fixedSpeed) {
			speed = pos - this.starts[i];
		}
		this.channels[i].play(program, frame, speed);
	}
	
	public final Frame2 getChannel(int i) {
		return this.channels[i];
	}

	public final boolean isChannelIndexed(int i) {
		return this.channels.length > 1 && this.channelIndex[i] != 0xff;
	}

	public final int getEnvelopeValue(int envelope, int pos, boolean f) {
		return this.envelopes[envelope].valueAt(pos, f);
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
	
	public final void stopAll() {
		for(int i = this.channels.length; --i >= 0; ) {
			this.channels[i].stopAll();
		}
		SpriteCache.tickSprite(this, -1);
	}

	public final boolean isEnabled() {
		return this.enabled;
	}
}
