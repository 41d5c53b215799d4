/*
 * Models the player craft as a polar sprite that rotates around the origin, with its drawn box
 * shifted by -17,-21 from the computed point. turn() adds to a fixed-point turn rate and starts a
 * burst of pulses, and startBoost() starts a timed boost. update() advances rotation, the pulse
 * ring and the boost step once per tick. paint() draws the shield and pulses, then either boost
 * trails or the craft with flash, thruster and up to two pods. The constructor takes images from
 * ImageCache, and dispose() releases them.
 */
package com.ralvidor.proteus;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MechPlayer extends PolarSprite {

	private Image heroImage;
	private Image flashImageA;
	private Image flashImageB;
	private Image thrusterImage;
	private Image boostImage;
	private Image podImage;
	private Image shieldImage;
	/**
	 * 0 while boostStep climbs, 1 after it reaches 1280 and starts falling.
	 */
	private int boostState;
	private int boostStep;
	/**
	 * Age of each of five pulse slots, -1 when free; ages step by 128 and a slot frees at 1280.
	 */
	private int[] pulseTimers;
	/**
	 * x,y pairs, with slot i at 2i and 2i+1.
	 */
	private int[] pulsePositions;
	private int pulseIndex;
	private int pulseCountdown;
	private boolean pulseActive;
	private int[] tmpPoint;
	private int drawTimer;
	private boolean active;
	private int speed;
	private int boostTimer;
	private int flashPhase;
	private int thrustPhase;
	/** Rate of rotation. (fixed point) */
	private int turnRate;
	/**
	 * Steps 0 to 640 by 128 and then wraps, so >>8 gives shield frames 0,0,1,1,2,2.
	 */
	private int animFrame;
	/**
	 * Number of pods drawn; increasePodLevel caps it at 2, but setPodLevel takes any value.
	 */
	private int podLevel;
	private boolean shielded;

	/**
	 * Sixteen x,y pairs, one per heading frame, placing the flash image relative to the craft's
	 * drawn corner.
	 */
	private static final byte bodyOffsets[] = {
		27, 6, 25, 9, 23, 14, 19, 19, 15, 21, 10, 19, 6, 15, 1, 10,
		0, 6, 1, 0, 5, -2, 12, -3, 19, -4, 22, -3, 25, 0, 26, 2,
	};

	/**
	 * Sixteen x,y pairs per heading frame for the thruster image.
	 */
	private static final byte thrusterOffsets[] = {
		-2, 7, -1, 5, 2, 6, 7, 5, 12, 5, 15, 6, 17, 5, 18, 6,
		18, 8, 18, 9, 17, 14, 15, 17, 12, 18, 7, 15, 3, 12, 1, 8,
	};

	private static final int headingTable[] = {
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
	};

	public MechPlayer() {
		pulseTimers = new int[] {-1, -1, -1, -1, -1};
		pulsePositions = new int[10];
		tmpPoint = new int[2];
		// The override of setPosition also applies the -17,-21 sprite shift.
		setPosition(30720, 90);
		heroImage = ImageCache.acquire("/hero_mech.png");
		flashImageA = ImageCache.acquire("/flash_1.png");
		flashImageB = ImageCache.acquire("/flash_2.png");
		thrusterImage = ImageCache.acquire("/thruster.png");
		boostImage = ImageCache.acquire("/thruster_boost.png");
		podImage = ImageCache.acquire("/p_pod.png");
		shieldImage = ImageCache.acquire("/player_shield.png");
	}

	/** Releases the images taken from ImageCache by the constructor. */
	public final void dispose() {
		ImageCache.release("/hero_mech.png");
		ImageCache.release("/flash_1.png");
		ImageCache.release("/flash_2.png");
		ImageCache.release("/thruster.png");
		ImageCache.release("/thruster_boost.png");
		ImageCache.release("/p_pod.png");
		ImageCache.release("/player_shield.png");
	}

	public final void setActive(boolean flag) {
		active = flag;
	}

	public final void increasePodLevel() {
		if (podLevel < 2) {
			podLevel++;
		}
	}

	public final void setPodLevel(int level) {
		podLevel = level;
	}

	public final int getPodLevel() {
		return podLevel;
	}

	public final void onIdle() {
	}

	/**
	 * Restarts the boost from step 0 in the rising state; boostTimer counts len updates, and paint
	 * draws trails instead of the craft while it is above 0.
	 */
	public final void startBoost(int len) {
		boostTimer = speed = len;
		boostState = boostStep = 0;
	}

	public final boolean isShielded() {
		return shielded;
	}

	/**
	 * Copying cartPos into prevCartPos leaves no movement segment from the old spot for
	 * collidesNear to sweep.
	 */
	public final void resetState() {
		active = false;
		setPosition(30720, 90);
		thrustPhase = 0;
		drawTimer = 0;
		System.arraycopy(cartPos, 0, prevCartPos, 0, 2);
	}

	/**
	 * Replaces the distance test with a box check: a 15x22 box inset 10 px from the craft's corner
	 * (20 px against EnemySprite type 10) against a 10x10 box at the collider's corner.
	 */
	public final boolean collidesWith(PolarSprite collider) {
		if (collider instanceof EnemySprite) {
			switch (((EnemySprite)collider).type) {
			case 10:
				return rectsOverlap(cartPos[0] + 20, cartPos[1] + 20, 15, 22,
					collider.cartPos[0], collider.cartPos[1], 10, 10);
			}
		}
		return rectsOverlap(cartPos[0] + 10, cartPos[1] + 10, 15, 22,
			collider.cartPos[0], collider.cartPos[1], 10, 10);
	}

	public final void update() {
		// flashPhase and thrustPhase alternate 0,128 on each call, because adding 128 is masked to
		// a byte.
		flashPhase = (flashPhase + 128) & 0xff;
		animFrame += 128;
		if (animFrame >= 768) {
			animFrame = 0;
		}
		int heading = angle;
		thrustPhase = (thrustPhase + 128) & 0xff;
		// turnRate is 8.8 fixed point, and adding 128 rounds to the nearest degree: turn(1,3)
		// gives 768 and a 3 degree step, and 640 also gives 3.
		heading += (turnRate + 128) >> 8;
		// Wraps once into 0..359, which is enough while a step is under 360 degrees.
		if (heading < 0) {
			heading += 360;
		}
		else if (heading >= 360) {
			heading -= 360;
		}
		if (turnRate != 0) {
			turnRate = FixedMath.multiply(128, turnRate);
		}
		// setAngle recomputes cartPos from the polar values without the sprite shift, so the same
		// -17,-21 as in setPosition is applied again below; pulses then read the shifted point.
		setAngle(heading);

		// update pulses
		cartPos[0] -= 17;
		cartPos[1] -= 21;
		if (active) {
			// The countdown only runs while active. From 16 it keeps pulses coming for 15 updates
			// and stops them on the update it reaches 0.
			if (pulseCountdown > 0) {
				if (--pulseCountdown <= 0) {
					pulseActive = false;
				}
			}
			if (pulseActive) {
				// Each update writes one pulse at the craft corner +6 into the next of five ring
				// slots. Because a pulse lives about nine updates, slots are overwritten before
				// they expire.
				pulsePositions[pulseIndex*2]   = cartPos[0] + 6;
				pulsePositions[pulseIndex*2+1] = cartPos[1] + 6;
				pulseTimers[pulseIndex] = 0;
				pulseIndex++;
				if (pulseIndex >= 5) {
					pulseIndex = 0;
				}
			}
			for (int i = 0; i < 5; i++) {
				// A new pulse set to 0 above is aged to 128 in this same call, so it is drawn from
				// 128 to 1152 and freed at 1280.
				if (pulseTimers[i] >= 0) {
					pulseTimers[i] += 128;
					if (pulseTimers[i] >= 1280) {
						pulseTimers[i] = -1;
					}
				}
			}
		}
		if (boostTimer > 0) {
			boostTimer--;
			// State 0 raises boostStep by 128 per update and reaches 1280 in ten updates; state 1
			// then lowers it for as long as boostTimer lasts.
			switch (boostState) {
			case 0:
				boostStep += 128;
				// Explosions go off at steps 256, 512, 768 and 1024; step 0 is never reached after the
				// increment.
				switch (boostStep) {
				case 0:
					GameScreen.getInstance().spawnExplosion(distance - 2048, angle + 5);
					break;
				case 256:
					GameScreen.getInstance().spawnExplosion(distance + 2048, angle - 5);
					break;
				case 512:
					GameScreen.getInstance().spawnExplosion(distance + 512, angle + 2);
					break;
				case 768:
					GameScreen.getInstance().spawnExplosion(distance, angle);
					break;
				case 1024:
					GameScreen.getInstance().spawnExplosion(distance - 1024, angle + 10);
					break;
				}
				// Trail length in paint peaks here at 1280>>8 = 5.
				if (boostStep >= 1280) {
					boostStep = 1280;
					boostState = 1;
				}
				break;
			case 1:
				boostStep -= 128;
				break;
			}
		}
	}

	public final int getHeadingFrame() {
		// Maps the angle to one of 16 frames, shifted by 8; e.g. angle 0 gives 0-8=-8, wrapped to 8.
		int f = (angle + 11) * 16 / 360 - 8;
		if (f < 0) f += 16;
		return headingTable[f];
	}

	public final void toggleShield() {
		shielded = !shielded;
	}

	public final void paint(Graphics gfx, int xOff, int yOff) {
		// Uses the same mapping as getHeadingFrame, giving frames 0..15 for angles 0..359; angle
		// 90 gives 101*16/360-8 = -4, wrapped to 12.
		int heading = (angle + 11) * 16 / 360 - 8;
		if (heading < 0) {
			heading += 16;
		}

		if (isShielded()) {
			// animFrame>>8 selects one of three 35-pixel shield frames.
			gfx.drawRegion(shieldImage, (animFrame>>8) * 35, 0, 35, 42, 0, cartPos[0] + xOff, cartPos[1] + yOff, 0);
		}

		if (active) {
			for (int i = 0; i < 5; i++) {
				if (pulseTimers[i] >= 0) {
					// Pulse age>>8 picks one of five 19-pixel frames, from 0 to 4 over the pulse's
					// life.
					gfx.drawRegion(boostImage, (pulseTimers[i]>>8) * 19, 0, 19, boostImage.getHeight(), 0, pulsePositions[i<<1] + xOff, pulsePositions[(i<<1)+1] + yOff, 0);
				}
			}
		}

		if (boostTimer > 0) {
			// boost trails along the four diagonals
			int trailLength = boostStep >> 8;
			int px = cartPos[0] + xOff + 6;
			int py = cartPos[1] + yOff + 6;
			for (int i = 0; i < trailLength; i++) {
				gfx.drawRegion(boostImage, (4 - i) * 19, 0, 19, boostImage.getHeight(), 0, px, py, 0);
				px += 12;
				py += 12;
			}
			px = cartPos[0] + xOff + 6;
			py = cartPos[1] + yOff + 6;
			for (int i = 0; i < trailLength; i++) {
				gfx.drawRegion(boostImage, (4 - i) * 19, 0, 19, boostImage.getHeight(), 0, px, py, 0);
				px -= 12;
				py += 12;
			}
			px = cartPos[0] + xOff + 6;
			py = cartPos[1] + yOff + 6;
			for (int i = 0; i < trailLength; i++) {
				gfx.drawRegion(boostImage, (4 - i) * 19, 0, 19, boostImage.getHeight(), 0, px, py, 0);
				px += 12;
				py -= 12;
			}
			px = cartPos[0] + xOff + 6;
			py = cartPos[1] + yOff + 6;
			for (int i = 0; i < trailLength; i++) {
				gfx.drawRegion(boostImage, (4 - i) * 19, 0, 19, boostImage.getHeight(), 0, px, py, 0);
				px -= 12;
				py -= 12;
			}
		} else {
			// draw muzzle flash while firing
			if (GameScreen.getInstance().isFirePressed() && boostTimer <= 0) {
				if (flashPhase >= 128) {
					gfx.drawImage(flashImageA, cartPos[0] + xOff + bodyOffsets[heading<<1], cartPos[1] + yOff + bodyOffsets[(heading<<1)+1], Graphics.TOP | Graphics.LEFT);
				} else {
					gfx.drawImage(flashImageB, cartPos[0] + xOff + bodyOffsets[heading<<1], cartPos[1] + yOff + bodyOffsets[(heading<<1)+1], Graphics.TOP | Graphics.LEFT);
				}
			}

			// draw the craft
			gfx.drawRegion(heroImage, heading*35, 0, 35, 42, 0, cartPos[0] + xOff, cartPos[1] + yOff, 0);
			// Shows the thruster on every other update.
			if (thrustPhase >= 128) {
				gfx.drawImage(thrusterImage, cartPos[0] + xOff + thrusterOffsets[heading<<1], cartPos[1] + yOff + thrusterOffsets[(heading<<1)+1], Graphics.TOP | Graphics.LEFT);
			}
			if (podLevel > 0) {
				// FixedMath.rotate fills tmpPoint, which places the first pod 10 degrees ahead of
				// the craft; its frame uses a -4 shift and wraps both ways into 0..15.
				FixedMath.rotate(distance, angle + 10, tmpPoint);
				heading = (angle + 11 + 10) * 16 / 360 - 4;
				if (heading < 0) {
					heading += 16;
				} else if (heading >= 16) {
					heading -= 16;
				}
				gfx.drawRegion(podImage, heading*17, 0, 17, podImage.getHeight(), 0, tmpPoint[0] + xOff, tmpPoint[1] + yOff, 0);
				if (podLevel > 1) {
					// The second pod mirrors the first, 10 degrees behind.
					FixedMath.rotate(distance, angle - 10, tmpPoint);
					heading = (angle + 11 - 10) * 16 / 360 - 4;
					if (heading < 0) {
						heading += 16;
					} else if (heading >= 16) {
						heading -= 16;
					}
					gfx.drawRegion(podImage, heading*17, 0, 17, podImage.getHeight(), 0, tmpPoint[0] + xOff, tmpPoint[1] + yOff, 0);
				}
			}
		}
	}

	public final void setPosition(int distance, int angle) {
		// updateCartPos recomputes cartPos, so the -17,-21 shift has to follow the super call.
		super.setPosition(distance, angle);
		cartPos[0] -= 17;
		cartPos[1] -= 21;
	}

	public final void turn(int direction, int magnitude) {
		// Direction 1 adds and any other value subtracts, shifted into 8.8 fixed point.
		turnRate += (direction == 1 ? magnitude : -magnitude) << 8;
		// A nonzero turn while active starts a 16-update pulse burst; a turn during a running
		// burst does not extend it.
		if (active && !pulseActive && magnitude != 0) {
			pulseActive = true;
			pulseCountdown = 16;
		}
	}
}
