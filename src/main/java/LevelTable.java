/**
 * Static resource ids and score thresholds.
 */
interface LevelTable {

	public static final int[] idsC = new int[] { 194, 191, 208 };

	public static final int[] idsF = new int[] { 234, 231, 232, 236 };

	/**
	 * scoreThresholds rise in order from 0; code that reads them can rely on that order.
	 */
	public static final int[] scoreThresholds = new int[] { 0, 2000, 5000, 10000 };

}
