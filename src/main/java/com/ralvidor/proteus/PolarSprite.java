/*
 * Holds a sprite's polar position and derives its cartesian point from FixedMath.rotationTable
 * whenever distance or angle is set, saving the previous point first. collidesNear checks how
 * close the current points are and, at mid range, intersects the segments each sprite moved along.
 * levelFor sorts a distance into 1 or 2.
 */
package com.ralvidor.proteus;

/**
 * Represents a sprite that has a polar (distance-angular) cartesian
 * position on a 2 dimensional plane
 *
 */
public abstract class PolarSprite {

	private static final int doubleUnit = FixedMath.divide(30720, 768) * 2;
	// distance threshold used by levelFor
	private static final int unit = FixedMath.divide(30720, 768);
	public int inUse = 0;

	protected int distance, angle;
	protected int quadrant;
	protected int[] cartPos = new int[2];
	protected int[] prevCartPos = new int[2];

	protected static final int levelIds[] = { 1, 2, 3 };

	/**
	 * Sets the position using the polar values
	 * @param distance distance from origin .
	 * @param angle angle in degrees
	 */
	public void setPosition(int distance, int angle) {
		this.distance = distance;
		this.angle = angle;
		updateCartPos();
	}

	/**
	 * Updates the x y cartesian coordinates values
	 */
	public int[] updateCartPos() {
		// The old point is kept so that collidesNear can test the segment moved since the last
		// update.
		prevCartPos[0] = cartPos[0];
		prevCartPos[1] = cartPos[1];
		int d = (distance * FixedMath.scale) >> 8;
		int degrees = angle;
		// Normalizes into 0..359: -370 gives -10 and then 350, and -360 gives 0, then 360, hence
		// the second subtraction.
		if (degrees < 0) {
			degrees %= 360;
			degrees += 360;
			if (degrees >= 360) {
				degrees -= 360;
			}
		} else if (degrees >= 360) {
			degrees %= 360;
		}
		// rotationTable holds an x,y factor pair per degree, and each product drops 16 fraction
		// bits.
		int p = degrees << 1;
		cartPos[0] = (d * FixedMath.rotationTable[p]) >> 16;
		cartPos[1] = (d * FixedMath.rotationTable[p+1]) >> 16;
		// quadrant receives levelFor's result, 1 or 2.
		quadrant = PolarSprite.levelFor(distance);
		return cartPos;
	}

	public final void setDistance(int distance) {
		this.distance = distance;
		updateCartPos();
	}

	public final void setAngle(int angle) {
		this.angle = angle;
		updateCartPos();
	}

	public final int getDistance() {
		return distance;
	}

	public final int getAngle() {
		return angle;
	}

	private static boolean segmentsCross(int Ax, int Ay, int Bx, int By, int Cx, int Cy, int Dx, int Dy) {
		// d is the cross product of the two direction vectors; 0 means parallel or zero-length
		// segments, which count as no crossing even when they overlap.
		int d = 	(((Dy - Cy)*(Bx - Ax)) >> 8) -
				(((Dx - Cx)*(By - Ay)) >> 8);
		if (d == 0)
			return false;
		// r and s are the crossing's fractions along AB and CD, accepted from 0 to 256 inclusive
		// so that touching ends count.
		int r = FixedMath.divide(	(((Dx - Cx)*(Ay - Cy)) >> 8) -
						(((Dy - Cy)*(Ax - Cx)) >> 8)
					, d);
		int s = FixedMath.divide(	(((Bx - Ax)*(Ay - Cy)) >> 8) -
						(((By - Ay)*(Ax - Cx)) >> 8)
					, d);
		return (r >= 0 && r <= 256) &&
			(s >= 0 && s <= 256);
	}

	protected static final boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		// Edges are inclusive, so boxes that only touch count as overlapping.
		return (y1+h1 >= y2) && (y1 <= y2+h2) &&
			(x1+w1 >= x2) && (x1 <= x2+w2);
	}

	public boolean collidesWith(PolarSprite collider) {
		return collidesNear(this, collider);
	}

	protected static final boolean collidesNear(PolarSprite a, PolarSprite b) {
		int dx = b.cartPos[0]-a.cartPos[0];
		int dy = b.cartPos[1]-a.cartPos[1];
		// 81 is 9 squared, so within 9 px is a hit and beyond 30 px (900) a miss. Between them the
		// movement segments decide: dx 6, dy 8 gives 100 and goes to segmentsCross.
		int distsq = dx*dx + dy*dy;
		boolean ret = (distsq <= 81);
		if (!ret && distsq <= 900) {
			return PolarSprite.segmentsCross(
				a.prevCartPos[0]<<8,a.prevCartPos[1]<<8,
				a.cartPos[0]<<8,a.cartPos[1]<<8,
				b.prevCartPos[0]<<8,b.prevCartPos[1]<<8,
				b.cartPos[0]<<8,b.cartPos[1]<<8
			);
		}
		return ret;
	}

	public final String toString() {
		return "Polar["+distance+","+angle+"] Cart["+cartPos[0]+","+cartPos[1]+"]";
	}

	public static final int levelFor(int distance) {
		if (distance < 0) {
			distance = -distance;
		}
		if (distance < unit) return 2;
		return 1;
	}
}
