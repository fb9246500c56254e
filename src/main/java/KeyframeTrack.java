/*
 * Holds one animation channel as keyframe times, values and flags read from a stream, and answers
 * the value at a given time. load must run before valueAt or size, because the arrays are only set
 * there. How values are read, defaulted and interpolated depends on kind.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class KeyframeTrack {

	private int kind;    
	private int[] values;    // value of each keyframe
	private int endPosition; // track length, used when repeating
	private int[] keys;      // keyframe times
	private int[] flags;     // 0 = interpolated to the next key, 1 = held
	
	private static final int[] EMPTY = new int[0];	

	public KeyframeTrack(int kind_, int endPosition_) {
		kind  = kind_;
		endPosition = endPosition_;
	}
	
	public final void load(DataInputStream in) throws IOException {
		final int n;
		// The count is one unsigned byte. Each key is an int time, a flag byte, then an int value
		// for kinds 0, 3, 4 and 5 or a signed byte for kinds 1 and 2; any other kind reads no
		// value and stores -1.
		if ((n = in.read())==0) {
			 values = EMPTY;
		     keys = EMPTY;
		     flags = EMPTY;
		}
		else
		{
			values = new int[n];
		    keys   = new int[n];
		    flags  = new int[n];

		}
		for (int i = 0; i < n; i++) {
			final int  key = in.readInt();
			keys[i] = key;
		    flags[i] = in.read();
			int value = -1;
			if (kind == 0 || kind == 3 || kind == 4) {
				value = in.readInt();
			}
			else if(kind == 1 ||  kind == 2){
				value = in.readByte();
			}
			else if(kind == 5){
				value = in.readInt();
			}
			values[i] = value;
		}
	}
	
	// interpolate current value
	public final int valueAt(int time, boolean repeat) {
		if (keys.length == 0) {
			if (kind == 0) {
				return 0xFF808080;
			}
			else  if (kind == 3 ||  kind == 4) {
				return 1024;
			}
			return 0; 
		}

		int index = -1;
		// Scans from the end for the last key at or before time.
		for(index = keys.length; --index >= 0;)
		{
			if(time >= keys[index])
				break;	
		}
		if (index < 0) { // before the first keyframe
			return values[0];
		}
		
		if (flags[index] == 1) { 
			return values[index];
		}
		// With keys 0 and 100, values 0 and 50, and time 40, position is 40 and duration 100,
		// moving toward 50. When repeating past the last key, it moves toward key 0 over
		// endPosition minus the last key's time.
		final int position  = time - keys[index];
		final int duration;
		int next=index+1;
		if (next == keys.length) { // current is the last frame
			if (!repeat) {
				return values[index];
			}
			duration = endPosition - keys[index];
			next = 0;               // repeat, next is the 0-th frame
		} else {
			duration = keys[next] - keys[index];
		}
		if (flags[index] == 0) {
			if (kind == 0) { // linear interpolation
					return SpriteCache.blendColor(values[index], values[next],
				                                  position, duration);
			} else {
				return SpriteCache.interpolate(values[index], values[next], 
				                               position, duration);
			}
		}
		// A flag other than 0 or 1 gives -1.
		return -1;
	}

	public final int size() { return keys.length; }
}
