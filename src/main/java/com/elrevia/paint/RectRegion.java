/*
 * Represents an area as a list of rectangles that add and subtract keep in horizontal bands: the
 * rectangles of a band share top and bottom, bands run downward, and spans within a band run left
 * to right. addRect and subtractRect split bands with setBandTop and edit spans, clipRect and
 * intersect rebuild the list, and mergeAdjacent then joins touching bands with identical spans.
 * Only the first count entries of rects are live; removeAt, insertAt and setCount recycle the
 * objects beyond it. The static scratch objects are shared by all instances and are used only
 * inside synchronized blocks.
 */
package com.elrevia.paint;

import com.elrevia.util.Obj;

public class RectRegion extends Obj {
	
	/**
	 * Slots past count hold spare Bounds objects that are reused, so the array only grows.
	 */
	private Bounds[] rects = new Bounds[1];
	private int count;
	/**
	 * scratchRect and scratchRegionA are used only under intersect's lock on scratchRegionA; union
	 * holds scratchRegionB's lock and then takes scratchRegionA's lock through intersect.
	 */
	private static final Bounds scratchRect = new Bounds();
	private static final RectRegion scratchRegionA = new RectRegion();	
	private static final RectRegion scratchRegionB = new RectRegion();
	
	public RectRegion() {
		this.rects[0] = new Bounds();
	}

	public void add(int x1, int y1, int x2, int y2) {	
		addRect(x1, y1, x2, y2, true);
	}

	/**
	 * Adds the rectangle, keeping the rectangles ordered in horizontal bands.
	 */
	private void addRect(int x1, int y1, int x2, int y2, boolean merge) {
		if ((x1 >= x2) || (y1 >= y2)) {
			return;
		}
		int i = 0;
		int nextTop = y2;
		int savedBottom = y2;
		// Each pass handles the part of the new rectangle, from y1 down, that falls in one band;
		// when it reaches past the band, y2 is cut to the band bottom and savedBottom restores it
		// for the next pass. Example: region {0,0,10,10} plus (5,5,15,20) splits the band at 5,
		// widens the lower half to (0,5,15,10), then appends (5,10,15,20) as a new band.
		outer:
		while (true) {
			if (i == this.count) {
				setCount(i + 1);
				this.rects[i].set(x1, y1, x2, y2);
				break;
			}
			if (this.rects[i].bottom <= y1) {
				i++;
			} else {
				// The gap above this band is free, so the rest becomes a band of its own.
				if (this.rects[i].top >= y2) {
					insertAt(x1, y1, x2, y2, i);
					break;
				}
				int m = countBand(i);
				// The band starts above y1: if one span already covers x1..x2, this band needs no
				// change and y1 jumps to its bottom; otherwise the band is split at y1 and i moves
				// to the lower half.
				if (this.rects[i].top < y1) {
					int n = 0;
					for (n = 0; n < m; n++) {
						Bounds covering = this.rects[(i + n)];
						if ((covering.left <= x1) && (covering.right >= x2)) {
							y1 = covering.bottom;
							if (y1 >= y2) {
								break outer;
							}
							i += m;
							continue outer;
						}
					}
					setBandTop(i, m, y1);
					i += m;
				} else {
					// The part above the band lies in a gap, so it is inserted as its own band.
					if (y1 < this.rects[i].top) {
						insertAt(x1, y1, x2, this.rects[i].top, i);
						i++;
						y1 = this.rects[i].top;
					}
				}
				boolean more = false;
				if (this.rects[i].bottom > y2) {
					setBandTop(i, m, y2);
				} else if (y2 > this.rects[i].bottom) {
					savedBottom = y2;
					nextTop = y2 = this.rects[i].bottom;
					more = true;
				}
				// Spans that only touch the new one are merged as well, because the tests use >=
				// and >; widening to the right absorbs following spans that start at or before the
				// new right edge.
				int n = 0;
				while (true) {
					Bounds rect = this.rects[(i + n)];
					if (rect.right >= x1) {
						if (rect.left > x2) {
							insertAt(x1, y1, x2, y2, i + n);
							i++;
						} else {
							if (x1 < rect.left) {
								rect.left = x1;
							}
							if (x2 > rect.right) {
								rect.right = x2;
								while (true) {
									n++;
									if ((n >= m) || (this.rects[(i + n)].left > rect.right)) {
										break;
									}
									if (this.rects[(i + n)].right > rect.right) {
										rect.right = this.rects[(i + n)].right;
									}
									removeAt(i + n);
									n--;
									m--;
								}
							}
						}
						break;
					}
					n++;
					if (n >= m) {
						insertAt(x1, y1, x2, y2, i + m);
						i++;
						break;
					}
				}
				// Each insertion above bumped i once, so i now lands on the next band.
				i += m;
				if (more) {
					y1 = nextTop;
					y2 = savedBottom;
				} else {
					break;
				}
			}
		}
		if (merge) {
			mergeAdjacent();
		}
	}

	public void add(Bounds rect) {	
		addRect(rect.left, rect.top, rect.right, rect.bottom, true);
	}

	public void addAll(RectRegion other) {
		Bounds rect;
		for (int i = 0; i < other.count; i++) {
			rect = other.rects[i];
			addRect(rect.left, rect.top, rect.right, rect.bottom, false);
		}
		mergeAdjacent();
	}

	/**
	 * Appends directly when the rectangle starts at or below the last band's bottom or belongs to
	 * exactly that band; otherwise addRect places it without merging.
	 */
	private final void appendRect(Bounds rect) {
		Bounds last;
		if (this.count > 0) {
			last = this.rects[(this.count - 1)];
			if ((last.bottom > rect.top) && ((last.top != rect.top) || (last.bottom != rect.bottom))) {
				addRect(rect.left, rect.top, rect.right, rect.bottom, false);
				return;
			}
		}
		setCount(this.count + 1);
		last = this.rects[(this.count - 1)];
		last.set(rect.left, rect.top, rect.right, rect.bottom);
	}

	public void clear() {
		this.count = 0;
	}

	/**
	 * Joins vertically touching bands that consist of identical horizontal spans.
	 */
	private void mergeAdjacent() {
		// i marks a band start and j its size; a following band of equal size that starts where
		// this one ends, with the same left and right for each span, is folded in by copying its
		// bottoms, and i stays put so the band after it is tried too. Example: (0,0,5,2) and
		// (0,2,5,4) become (0,0,5,4).
		if (this.count <= 1) {
			return;
		}
		int i = 0;
		int j = countBand(i);
		int k;
		while (i + j < this.count) {
			k = countBand(i + j);
			if ((j == k) && (this.rects[i].bottom == this.rects[(i + j)].top)) {
				int m = 0;
				while (m != j) {
					if ((this.rects[(i + m)].left != this.rects[(i + j + m)].left) || (this.rects[(i + m)].right != this.rects[(i + j + m)].right)) {
						i += j;
						j = k;
						break;
					}
					m++;
				}
				if (m == j) {
					m--;
					while (m >= 0) {
						this.rects[(i + m)].bottom = this.rects[(i + j + m)].bottom;
						m--;
					}
					removeRange(i + j, j);
				}
			} else {
				i += j;
				j = k;
			}
		}
	}

	public void copyFrom(RectRegion other) {
		setCount(other.count);
		int i = other.count;
		while (i-- > 0) {
			this.rects[i].copyFrom(other.rects[i]);
		}
	}

	/**
	 * start must be below count; the result is at least 1.
	 */
	private int countBand(int start) {
		int i = this.rects[start].top;
		int end = start;
		do {
			end++;
		} while ((end < this.count) && (i == this.rects[end].top));
		return end - start;
	}

	/**
	 * The removed object is parked in the last live slot before count drops, so it stays in the
	 * array as a spare.
	 */
	private void removeAt(int index) {
		Bounds removed;
		if (index + 1 < this.count) {
			removed = this.rects[index];
			System.arraycopy(this.rects, index + 1, this.rects, index, this.count - index - 1);
			this.rects[(this.count - 1)] = removed;
		}
		this.count -= 1;
	}

	/**
	 * Values are copied down rather than references, so each object keeps exactly one slot.
	 */
	private void removeRange(int start, int length) {
		if (length == 1) {
			removeAt(start);
			return;
		}
		int i = start + length;
		while (i < this.count) {
			this.rects[start].copyFrom(this.rects[i]);
			start++;
			i++;
		}
		this.count -= length;
	}

	/**
	 * Grows count by bandSize, rotates the new spare objects into the gap after the band when
	 * entries follow it, then copies each span below with the upper part ending and the lower part
	 * starting at y. Example: {0,0,10,10} split at 4 gives {0,0,10,4} and {0,4,10,10}.
	 */
	private void setBandTop(int start, int bandSize, int y) {
		int i;
		setCount(this.count + bandSize);
		if (this.count > start + bandSize * 2) {
			Bounds[] moved = new Bounds[bandSize];
			System.arraycopy(this.rects, this.count - bandSize, moved, 0, bandSize);
			System.arraycopy(this.rects, start + bandSize, this.rects, start + bandSize * 2, this.count - (start + bandSize * 2));
			System.arraycopy(moved, 0, this.rects, start + bandSize, bandSize);
		}
		for (i = 0; i < bandSize; i++) {
			Bounds upper = this.rects[(start + i)];
			Bounds lower = this.rects[(start + bandSize + i)];
			lower.copyFrom(upper);
			lower.top = y;
			upper.bottom = y;
		}
	}

	public int size() {
		return this.count;
	}
	
	/**
	 * Returns the live internal object, so a caller's changes alter the region directly.
	 */
	public Bounds getRect(int i) {
		return rects[i];
	}

	/**
	 * Top comes from the first entry and bottom from the last, which relies on band order; left
	 * and right come from a scan of all entries.
	 */
	public int getBounds(Bounds result) {
		if (this.count != 0) {
			result.copyFrom(this.rects[0]);
			result.bottom = this.rects[(this.count - 1)].bottom;
			for (int i = 1; i < this.count; i++) {
				Bounds rect = this.rects[i];
				if (rect.left < result.left) {
					result.left = rect.left;
				}
				if (rect.right > result.right) {
					result.right = rect.right;
				}
			}
		} else {
			result.set(0, 0, 0, 0);
		}
		return getShape();
	}

	public int getShape() {
		if (this.count == 1) {
			return 3;
		}
		if (this.count > 1) {
			return 0;
		}
		return 2;
	}

	/**
	 * The spare object in the new last slot moves to index while the entries in between shift
	 * right.
	 */
	private void insertAt(int x1, int y1, int x2, int y2, int index) {
		setCount(this.count + 1);
		if (index < this.count - 1) {
			Bounds spare = this.rects[(this.count - 1)];
			System.arraycopy(this.rects, index, this.rects, index + 1, this.count - index - 1);
			this.rects[index] = spare;
		}
		this.rects[index].set(x1, y1, x2, y2);
	}

	/**
	 * Clips this region to the specified rectangle.
	 */
	public void clipRect(int x1, int y1, int x2, int y2) {
		// Intersects each rectangle in place and compacts the survivors to the front in order; an
		// empty or inverted clip leaves i at 0 and so empties the region. Merging follows because
		// clipping can leave neighbouring bands identical.
		int i = 0;
		if ((x1 < x2) && (y1 < y2)) {
			for (int j = 0; j < this.count; j++) {
				if (this.rects[j].intersect(x1, y1, x2, y2)) {
					if (i < j) {
						this.rects[i].copyFrom(this.rects[j]);
					}
					i++;
				}
			}
		}
		this.count = i;
		mergeAdjacent();
	}

	/**
	 * Clips this region to the specified rectangle.
	 */
	public void clipRect(Bounds rect) {
		clipRect(rect.left, rect.top, rect.right, rect.bottom);
	}

	/**
	 * Other's rectangles are scanned until one starts below the current rectangle. If one of them
	 * contains the rectangle, the whole rectangle is kept; if one overlaps, their intersection is
	 * kept; if several overlap, the non-empty intersection with every one of other's rectangles is
	 * kept. Results gather in scratchRegionA and are copied back.
	 */
	public void intersect(RectRegion other) {
		if (other.count == 0) {
			setCount(0);
			return;
		}
		synchronized (scratchRegionA) {
			scratchRegionA.setCount(0);
			int regionTop = other.rects[0].top;
			int regionBottom = other.rects[(other.count - 1)].bottom;
			int n;
			// Skip the rectangles lying wholly above the other region.
			for (n = 0; (n < this.count) && (this.rects[n].bottom <= regionTop); n++) {
			}
			rows:
			for (; (n < this.count) && (this.rects[n].top < regionBottom); n++) {
				Bounds rect = this.rects[n];
				int hits = 0;
				Bounds firstHit = null;
				scratchRect.copyFrom(rect);
				for (int k = 0; k < other.count; k++) {
					Bounds candidate = other.rects[k];
					if (candidate.top >= scratchRect.bottom) {
						break;
					}
					if ((candidate.bottom > scratchRect.top) && (candidate.left < scratchRect.right) && (candidate.right > scratchRect.left)) {
						if (candidate.containsRect(scratchRect)) {
							scratchRegionA.appendRect(scratchRect);
							continue rows;
						}
						if (hits == 0) {
							firstHit = candidate;
						}
						hits++;
					}
				}
				if (hits > 1) {
					for (int k = 0; k < other.count; k++) {
						if (scratchRect.setIntersection(rect, other.rects[k])) {
							scratchRegionA.appendRect(scratchRect);
						}
					}
				} else if ((hits == 1) && (scratchRect.intersectWith(firstHit))) {
					scratchRegionA.appendRect(scratchRect);
				}
			}
			copyFrom(scratchRegionA);
		}
		mergeAdjacent();
	}

	public boolean isEmpty() {
		if (this.count != 0) {
			return false;
		}
		return true;
	}

	public void translate(int dx, int dy) {
		for (int i = 0; i < this.count; i++) {
			this.rects[i].translate(dx, dy);
		}
	}

	public boolean overlaps(int x1, int y1, int x2, int y2) {
		for (int i = 0; i < this.count; i++) {
			if (this.rects[i].overlaps2(x1, y1, x2, y2)) {
				return true;
			}
		}
		return false;
	}

	public void set(int x1, int y1, int x2, int y2) {
		if ((x1 < x2) && (y1 < y2)) {
			setCount(1);
			this.rects[0].set(x1, y1, x2, y2);
		} else {
			setCount(0);
		}
	}

	public void set(Bounds rect) {
		if ((rect.left < rect.right) && (rect.top < rect.bottom)) {
			setCount(1);
			this.rects[0].copyFrom(rect);
		} else {
			setCount(0);
		}
	}

	/**
	 * Grows the array to exactly newCount with fresh objects; a smaller count keeps the array and
	 * its spares.
	 */
	private void setCount(int newCount) {
		int i = this.rects.length;
		if (newCount > i) {
			Bounds[] grown = new Bounds[newCount];
			System.arraycopy(this.rects, 0, grown, 0, i);
			while (i < newCount) {
				grown[(i++)] = new Bounds();
			}
			this.rects = grown;
		}
		this.count = newCount;
	}

	/**
	 * Removes the specified rectangle from this region.
	 */
	public void removeRect(int x1, int y1, int x2, int y2) {
		subtractRect(x1, y1, x2, y2, true);
	}

	private void subtractRect(int x1, int y1, int x2, int y2, boolean merge) {
		if ((x1 >= x2) || (y1 >= y2)) {
			return;
		}
		// At the first span hit in a band, the band is split at y1 and y2 so it lies within the
		// cut, and y1 moves to its bottom. Spans are then trimmed: a cut strictly inside a span
		// splits it in two, a cut reaching an edge moves that edge, and emptied spans are removed.
		// Example: {0,0,10,10} minus (3,2,6,5) leaves {0,0,10,2}, {0,2,3,5}, {6,2,10,5} and
		// {0,5,10,10}.
		int i = 0;
		while (i < this.count) {
			Bounds first = this.rects[i];
			int bandBottom = first.bottom;
			int bandTop = first.top;
			if (bandTop >= y2) {
				break;
			}
			int m = countBand(i);
			if (bandBottom <= y1) {
				i += m;
				continue;
			}
			boolean split = false;
			Bounds rect;
			for (int n = 0; (n < m) && ((rect = this.rects[(i + n)]).left < x2); n++) {
				if (rect.right > x1) {
					if (!split) {
						if (bandTop < y1) {
							setBandTop(i, m, y1);
							i += m;
							rect = this.rects[(i + n)];
						}
						if (bandBottom > y2) {
							setBandTop(i, m, y2);
						}
						y1 = rect.bottom;
						split = true;
					}
					if (x1 <= rect.left) {
						rect.left = x2;
					} else {
						if (x2 < rect.right) {
							insertAt(rect.left, rect.top, rect.right, rect.bottom, i + n);
							this.rects[(i + n)].right = x1;
							this.rects[(i + n + 1)].left = x2;
							m++;
							break;
						}
						rect.right = x1;
					}
					if (rect.left >= rect.right) {
						removeAt(i + n);
						m--;
						if (m == 0) {
							break;
						}
						n--;
					}
				}
			}
			i += m;
		}
		if (merge) {
			mergeAdjacent();
		}
	}

	/**
	 * Removes the specified rectangle from this region.
	 */
	public void removeRect(Bounds rect) {
		subtractRect(rect.left, rect.top, rect.right, rect.bottom, true);
	}

	public void subtractAll(RectRegion other) {
		Bounds rect;
		for (int i = 0; i < other.count; i++) {
			rect = other.rects[i];
			subtractRect(rect.left, rect.top, rect.right, rect.bottom, false);
		}
		mergeAdjacent();
	}

	/* The names that callers give the members above. */

	public int getCount() {
		return size();
	}

	public Bounds get(int i) {
		return getRect(i);
	}

	public Bounds endUpdate(int i) {
		return getRect(i);
	}

	public void offset(int dx, int dy) {
		translate(dx, dy);
	}

	public void add(RectRegion other) {
		addAll(other);
	}

	/**
	 * Clips this region to the specified rectangle.
	 */
	public void clip(int x1, int y1, int x2, int y2) {
		clipRect(x1, y1, x2, y2);
	}

	/**
	 * Clips this region to the specified rectangle.
	 */
	public void intersect(Bounds rect) {
		clipRect(rect);
	}

	/**
	 * Removes the specified rectangle from this region.
	 */
	public void remove(Bounds rect) {
		removeRect(rect);
	}

	/**
	 * Replaces this region with the parts covered by exactly one of the two regions.
	 */
	public void xor(RectRegion other) {
		union(other);
	}

	/**
	 * Replaces this region with the parts covered by exactly one of it and the rectangle.
	 */
	public void xor(Bounds rect) {
		RectRegion other = new RectRegion();
		other.set(rect);
		union(other);
	}

	public String toString() {
		return super.toString();
	}

	/**
	 * Replaces this region with the parts covered by exactly one of the two regions.
	 */
	public void union(RectRegion other) {
		synchronized (scratchRegionB) {
			// The overlap must be taken before addAll changes this; removing it from the sum
			// leaves only the parts covered by one of the two regions.
			scratchRegionB.copyFrom(this);
			scratchRegionB.intersect(other);
			addAll(other);
			subtractAll(scratchRegionB);
		}
	}

}
