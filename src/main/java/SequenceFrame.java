/**
 * A box of a sequence frame, relative to the sequence's anchor.
 */
public final class SequenceFrame {
	public int x;
	public int y;
	public int width;
	public int height;

	public SequenceFrame(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}
