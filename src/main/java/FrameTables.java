/**
 * Lazily loaded sprite sequence tables, each built once from a list of frame IDs
 * through {@link FrameLoader#load(int[], boolean)}.
 */
public final class FrameTables
{
	static SequencePlayer[] hudSet;
	static SequencePlayer[] comboSet;
	/**
	 * Built from ids that are all -1.
	 */
	private static SequencePlayer[] blankSet;
	static SequencePlayer[] cursorSet;
	static SequencePlayer[] diceSet;
	static SequencePlayer[] panelSet;
	static SequencePlayer[] textSet;
	static SequencePlayer[] boardSet;

	/**
	 * Each init method builds its table once; later calls return at the null check, so a caller
	 * can run it before every use.
	 */
	public static void initBlank()
	{
		if (blankSet != null)
			return;
		int[] ids =
		{
				-1,
				-1,
				-1,
				-1,
				-1,
				-1,
				-1,
				-1,
				-1,
				-1,
				-1,
				-1,
				-1,
				-1,
				-1,
				-1,
				-1,
				-1,
				-1,
				-1,
				-1,
				-1,
				-1,
				-1,
				-1,
				-1,
				-1,
				-1,
				-1,
				-1,
				-1,
				-1,
				-1,
				-1,
				-1,
				-1,
				-1,
				-1,
				-1,
				-1,
				-1,
				-1,
				-1,
				-1,
				-1,
				-1,
				-1,
				-1,
				-1,
				-1,
				-1,
				-1,
				-1,
				-1,
		};
		blankSet = FrameLoader.load(ids, false);
	}

	public static void initCursor()
	{
		if (cursorSet != null)
			return;
		// Index 10 is -1 and indices 0-9 and 11-21 hold ids.
		int[] ids =
		{
				65693,
				65694,
				65695,
				65696,
				65697,
				65698,
				65699,
				65700,
				65701,
				65702,
				-1,
				65634,
				65640,
				65638,
				65641,
				65639,
				65644,
				65645,
				65643,
				65642,
				65647,
				65646,
		};
		cursorSet = FrameLoader.load(ids, false);
	}

	public static void initDice()
	{
		if (diceSet != null)
			return;
		int[] ids =
		{ 65606, };
		diceSet = FrameLoader.load(ids, false);
	}

	public static void initPanel()
	{
		if (panelSet != null)
			return;
		// The first three ids are the ones DCDice passes to MenuList as highlight sprites, in a
		// different order.
		int[] ids =
		{
				65667,
				65668,
				65666,
				65815,
				65813,
				65816,
				65818,
				65817,
				65814,
				65819,
				65820,
				65823,
				65822,
				65821,
		};
		panelSet = FrameLoader.load(ids, false);
	}

	public static void initTiles()
	{
		// initTiles fills textSet.
		if (textSet != null)
			return;
		int[] ids =
		{ 65648, 65649, 65651, 65650, };
		textSet = FrameLoader.load(ids, false);
	}

	public static void initBoard()
	{
		if (boardSet != null)
			return;
		// The table ends with three ids, each followed by two -1 entries.
		int[] ids =
		{
				65629,
				65876,
				65868,
				65847,
				65846,
				65912,
				65839,
				65871,
				65880,
				65917,
				65861,
				65845,
				65867,
				65828,
				65904,
				65831,
				65877,
				65826,
				65916,
				65630,
				65881,
				65869,
				65858,
				65929,
				65856,
				65879,
				65907,
				65838,
				65857,
				65934,
				65932,
				65835,
				65928,
				65885,
				65920,
				65895,
				65832,
				65897,
				65923,
				65851,
				65884,
				65866,
				65844,
				65836,
				65633,
				65889,
				65924,
				65910,
				65825,
				65922,
				65837,
				65890,
				65925,
				65931,
				65842,
				65829,
				65900,
				65937,
				65841,
				65870,
				65909,
				65827,
				65888,
				65913,
				65886,
				65872,
				65843,
				65911,
				65894,
				65632,
				65906,
				65918,
				65840,
				65852,
				65927,
				65862,
				65834,
				65875,
				65892,
				65824,
				65833,
				65898,
				65905,
				65891,
				65864,
				65849,
				65883,
				65854,
				65848,
				65915,
				65865,
				65896,
				65926,
				65893,
				65631,
				65903,
				65830,
				65863,
				65936,
				65908,
				65901,
				65935,
				65859,
				65873,
				65874,
				65878,
				65850,
				65902,
				65899,
				65853,
				65919,
				65933,
				65930,
				65855,
				65921,
				65882,
				65914,
				65860,
				65887,
				65635,
				-1,
				-1,
				65636,
				-1,
				-1,
				65637,
				-1,
				-1,
		};
		boardSet = FrameLoader.load(ids, false);
	}

	/**
	 * Returns a board tile sequence; rows are 6 entries apart and row 1 starts
	 * right after the sheet index.
	 */
	public static final SequencePlayer boardFrame(int sheetIndex, int row, int col)
	{
		// For sheet 0, row 2, column 3: idx = 6 + 3 = 9, so entry 10 is returned; row 0 reaches
		// back to entries before sheetIndex + 1.
		int idx = (row - 1) * 6 + col;
		// initBoard must have run first, or boardSet is still null.
		return boardSet[sheetIndex + 1 + idx];
	}
}
