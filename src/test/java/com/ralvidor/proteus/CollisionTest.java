/*
 * Checks playfield geometry with hand-built sprites. collidesWith must accept sprites that are
 * close or whose straight paths cross, and reject the rest. rotate must treat a full negative turn
 * as no turn. Every starfield colour must have nothing in its top two bytes.
 */
package com.ralvidor.proteus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Playfield geometry: sprites hit when close or when their paths cross, turns wrap, stars keep their colour. */
public class CollisionTest {
    /**
     * Builds an anonymous PolarSprite with only its previous and current cartesian positions set,
     * so collidesWith sees a straight path from (fromX, fromY) to (toX, toY).
     */
    static PolarSprite moving(int fromX, int fromY, int toX, int toY) {
        PolarSprite sprite = new PolarSprite() {
        };
        sprite.prevCartPos[0] = fromX;
        sprite.prevCartPos[1] = fromY;
        sprite.cartPos[0] = toX;
        sprite.cartPos[1] = toY;
        return sprite;
    }

    @Test
    public void closeOrCrossingPathsHit() {
        // The shot runs along x = 0 from y = -10 to y = 10.
        PolarSprite shot = moving(0, -10, 0, 10);
        assertTrue("within 9 pixels", shot.collidesWith(moving(5, 5, 5, 5)));
        assertTrue("paths cross", shot.collidesWith(moving(-10, 0, 10, 0)));
        assertFalse("parallel paths", shot.collidesWith(moving(15, -10, 15, 10)));
        // This path ends at x = -12, 12 pixels short of the shot's line, so nothing touches.
        assertFalse("paths that stop short", shot.collidesWith(moving(-20, 0, -12, 0)));
        // This path meets the shot's line at (0, 10). The miss therefore comes from the distance
        // between the sprites, not from the crossing test.
        assertFalse("over 30 pixels apart", shot.collidesWith(moving(-40, 0, 40, 20)));
    }

    @Test
    public void aWholeTurnBackIsNoTurn() {
        // scale is a static field that rotate reads, so it is set before either call.
        FixedMath.scale = 256;
        int[] back = new int[2];
        int[] none = new int[2];
        FixedMath.rotate(2560, -360, back);
        FixedMath.rotate(2560, 0, none);
        assertArrayEquals(none, back);
    }

    @Test
    public void starsFarOutAreBlueWithNoRed() {
        ParticleField stars = new ParticleField(240, 320);
        int[] colors = (int[]) Emulator.get(stars, "colors");
        for (int i = 0; i < colors.length; i++) {
            // The mask covers the top two bytes of each colour, so both the red byte and the
            // highest byte must be zero.
            assertEquals(0, colors[i] & 0xffff0000);
        }
    }
}
