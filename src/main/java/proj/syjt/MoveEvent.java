/*
 * Holds up to 16 touch pointers as parallel id, x and y arrays. count gives the number of used
 * slots and -1 marks an event with none; equals and set look only at the first count slots.
 */
package proj.syjt;

public class MoveEvent {
	private static final int MAX_EVENT = 16;
	public int count = -1;
	public int [] ids = new int [MAX_EVENT];
	public float [] xs = new float [MAX_EVENT];
	public float [] ys = new float [MAX_EVENT];
	
	private boolean equals(float[] a1, float[] a2) {
		for (int i = 0; i < count; ++i) {
			if (a1[i] != a2[i])
				return false;
		}
		return true;
	}
	
	private boolean equals(int[] a1, int[] a2) {
		for (int i = 0; i < count; ++i) {
			if (a1[i] != a2[i])
				return false;
		}
		return true;
	}
	
	@Override
    public boolean equals(Object object) {
		if (object instanceof MoveEvent) {
			MoveEvent event = (MoveEvent) object;
			// Counts are checked first; with count -1 or 0 the loops do not run, so any two such
			// events with equal counts are equal.
			if (event.count == count &&
				equals(ids, event.ids) &&
				equals(xs, event.xs) &&
				equals(ys, event.ys)) {
				return true;
			}
		}
		return false;
    }
	
	public void set(MoveEvent event) {
		count = event.count;
		// A count above 16 throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < count; ++i) {
			this.ids[i] = event.ids[i];
			this.xs[i] = event.xs[i];
			this.ys[i] = event.ys[i];
		}
	}
}
