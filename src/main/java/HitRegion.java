/*
 * Hit-tests points against screen regions. A simple region checks its box as a rectangle, circle
 * or diamond, chosen by shape. A composite region first rejects points outside its bounds array.
 * It then tests its HitRegion children and stores the matching child's index in the static
 * lastHitIndex, which all instances share. A new composite, with bounds at -1 and no children,
 * never reports a hit.
 */
import java.util.Vector;

public final class HitRegion {
	private int x;
	private int y;
	private int width;
	private int height;
	int tag;
	private int shape;
	int code;
	int group;
	int priority;
	int state;
	int[] bounds;
	Vector children;
	int composite;
	static int lastHitIndex;

	public HitRegion() {
		this.width = this.height = this.x = 0;
		this.y = 0;
		this.composite = 0;
		this.shape = 0;
		this.code = this.group = 0;
		lastHitIndex = -1;
		this.priority = 0;
		this.state = 0;
	}

	public HitRegion(final int n, final int shape, final int tag, final int x, final int y, final int width, final int height, final int code, final int group, final int priority) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.composite = 0;
		this.shape = shape;
		this.code = code;
		this.group = group;
		this.priority = priority;
		this.tag = tag;
		if (this.composite == 1) {
			this.bounds = new int[4];
			for (int i = 0; i < this.bounds.length; ++i) {
				this.bounds[i] = -1;
			}
			this.children = new Vector();
		}
		this.state = 0;
	}

	public HitRegion(final int shape, final int tag, final int code, final int group, final int priority) {
		this.composite = 1;
		this.shape = shape;
		this.code = code;
		this.group = group;
		this.priority = priority;
		this.tag = tag;
		this.bounds = new int[4];
		for (int i = 0; i < this.bounds.length; ++i) {
			this.bounds[i] = -1;
		}
		this.children = new Vector();
		final int n = 0;
		this.width = n;
		this.height = n;
		this.y = n;
		this.x = n;
		this.state = 0;
	}

	public final boolean contains(final int n, final int n2) {
		if (this.composite == 0) {
			if (this.shape == 0) {
				// Edges are inclusive, so width 10 at x 0 accepts x from 0 to 10.
				return n >= this.x && n <= this.x + this.width && n2 >= this.y && n2 <= this.y + this.height;
			}
			if (this.shape == 1) {
				final int n3 = this.x + (this.width >> 1);
				final int n4 = this.y + (this.height >> 1);
				final int n5 = n - n3;
				final int n6 = n2 - n4;
				// Circle centred in the box with radius width/2, and height only moves the centre;
				// width 10 at origin, point (8,9) gives 9+16-25=0, a hit.
				if (n5 * n5 + n6 * n6 - (this.width >> 1) * (this.width >> 1) <= 0) {
					return true;
				}
			} else if (this.shape == 2) {
				final int n7 = this.x + (this.width >> 1);
				final int n8 = this.y + (this.height >> 1);
				// n9 is the distance to the nearer side edge and n10 the distance from the
				// vertical centre, giving a diamond with tips at the edge midpoints, tips
				// excluded; 10x10 at origin, point (5,2): 10*3-5*10=-20, a hit.
				final int n9 = (n > n7) ? (this.width + this.x - n) : (n - this.x);
				final int n10 = (n2 > n8) ? ((this.height >> 1) - this.height - this.y + n2) : ((this.height >> 1) - n2 + this.y);
				if (this.width * n10 - n9 * this.height < 0) {
					return true;
				}
			}
		} else if (this.composite == 1) {
			if (n < this.bounds[0] || n > this.bounds[2] || n2 < this.bounds[1] || n2 > this.bounds[3]) {
				HitRegion.lastHitIndex = -1;
				return false;
			}
			// Scans the last-added children first, so later children win overlaps.
			for (int i = this.children.size() - 1; i >= 0; --i) {
				final HitRegion obj;
				if ((obj = (HitRegion) this.children.elementAt(i)).contains(n, n2)) {
					HitRegion.lastHitIndex = i;
					return true;
				}
			}
			HitRegion.lastHitIndex = -1;
		}
		return false;
	}
}
