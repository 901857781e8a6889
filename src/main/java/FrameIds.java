/**
 * Resource id tables.
 */
interface FrameIds {

	/**
	 * Same four values, in the same order, as LevelTable.idsF.
	 */
	public static final int[] idsA = new int[] { 234, 231, 232, 236 };

	public static final int[] idsB = new int[] { 373, 471, 472, 473, 474, 475, 476, 477, 478 };
}
