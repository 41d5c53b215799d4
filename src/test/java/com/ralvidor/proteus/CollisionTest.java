package com.ralvidor.proteus;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Sprites hit when close, or when their paths since the last frame cross. */
public class CollisionTest {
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
        PolarSprite shot = moving(0, -10, 0, 10);
        assertTrue("within 9 pixels", shot.collidesWith(moving(5, 5, 5, 5)));
        assertTrue("paths cross", shot.collidesWith(moving(-10, 0, 10, 0)));
        assertFalse("parallel paths", shot.collidesWith(moving(15, -10, 15, 10)));
        assertFalse("paths that stop short", shot.collidesWith(moving(-20, 0, -12, 0)));
        assertFalse("over 30 pixels apart", shot.collidesWith(moving(-40, 0, 40, 20)));
    }
}
