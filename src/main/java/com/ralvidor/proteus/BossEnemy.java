/*
 * Runs a three-mode boss fight. update advances the timers and the current mode each tick,
 * collidesWith lets the player or a projectile damage whatever part is active, and paint draws it.
 * start must run first, since it resets every counter and acquires the images the other methods
 * use; releaseImages hands them back. ENTER has four turrets, SWIPE six orbiting pieces and SPIRAL
 * a single body; stage 1 ends the fight after ENTER, stage 2 after SWIPE, and any other stage
 * after SPIRAL. While introTimer or outroTimer runs, the boss cannot be hit and only the warp
 * images are drawn.
 */
package com.ralvidor.proteus;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BossEnemy extends PolarSprite
{
	/**
	 * Only pattern 0 makes paint draw the boss between the intro and the outro.
	 */
	private int pattern;

	/**
	 * Each image acquired here adds a reference in ImageCache, so each start should be matched by
	 * one releaseImages.
	 */
	public final void start(int pattern, int stage)
	{
		this.pattern = pattern;

		inUse = 1;

		for (int i = 0; i < clawHits.length; i++)
		{
			clawHits[i] = 0;
		}

		// 30720 is 120 << 8. spread is the radius of the orbiting pieces, and SWIPE moves it
		// between openWidth and fullWidth.
		spread = 30720;
		openWidth = 30720;

		this.stage = stage;

		// Element 2 of each turret array holds its remaining hits, and zero means the turret is
		// neither drawn nor hit-tested.
		leftShots[2] = 20;
		rightShots[2] = 20;
		topShots[2] = 20;
		bottomShots[2] = 20;

		// Elements 0 and 1 become the turret's x and y offset from the centre, one turret every 90
		// degrees; subtracting 5 from each centres the 10 by 10 square that paint draws there.
		FixedMath.rotate(5120, 270, bottomShots);
		FixedMath.rotate(5120, 90, topShots);
		FixedMath.rotate(5120, 180, leftShots);
		FixedMath.rotate(5120, 0, rightShots);

		bottomShots[0] -= 5;
		bottomShots[1] -= 5;

		topShots[0] -= 5;
		topShots[1] -= 5;
		rightShots[0] -= 5;

		rightShots[1] -= 5;
		leftShots[0] -= 5;

		leftShots[1] -= 5;

		hitsLeft = 1000;

		shotTimer = 0;
		// The first beam volley starts on the 33rd ENTER tick, and later volleys come every 129
		// ticks.
		flashTimer = 32;

		for (int i = 0; i < clawSpeeds.length; i++)
		{
			clawSpeeds[i] = 128;
		}

		// paint picks each corner claw's frame as clawPositions >> 8, so these offsets stagger the
		// four animations.
		clawPositions[1] = 128;
		clawPositions[2] = 256;
		clawPositions[3] = 384;

		bossImage = ImageCache.acquire("/boss.png");
		bossSmallImage = ImageCache.acquire("/boss_s.png");
		bossMediumImage = ImageCache.acquire("/boss_m.png");
		bossLargeImage = ImageCache.acquire("/boss_l.png");

		fullWidth = FixedMath.divide(bossImage.getWidth() << 8, FixedMath.scale);

		clawImages[0] = ImageCache.acquire("/boss_claw_topleft.png");
		clawImages[1] = ImageCache.acquire("/boss_claw_topright.png");
		clawImages[2] = ImageCache.acquire("/boss_claw_bottomright.png");
		clawImages[3] = ImageCache.acquire("/boss_claw_bottomleft.png");

		warpImage1 = ImageCache.acquire("/bwarp1.png");
		warpImage2 = ImageCache.acquire("/bwarp2.png");

		// The intro and the outro each last 64 update ticks, and the warp halves start 80 pixels
		// (20480 >> 8) to either side.
		introTimer = 64;
		outroTimer = 0;

		subState = 0;
		phaseTimer = 32;
		clawAngle = 0;

		warpOffset1 = 20480;
		warpOffset2 = -20480;

		mode = ENTER;
	}

	public final void releaseImages()
	{
		// inUse is set to 1 in start and cleared here, so the two calls mark the boss as live or
		// gone.
		inUse = 0;

		ImageCache.release("/boss.png");
		ImageCache.release("/boss_s.png");
		ImageCache.release("/boss_m.png");
		ImageCache.release("/boss_l.png");

		ImageCache.release("/boss_claw_topleft.png");
		ImageCache.release("/boss_claw_topright.png");
		ImageCache.release("/boss_claw_bottomright.png");
		ImageCache.release("/boss_claw_bottomleft.png");

		ImageCache.release("/bwarp1.png");
		ImageCache.release("/bwarp2.png");
	}

	/**
	 * Both timer branches return early, so neither the mode logic nor the corner claw animation
	 * runs during them.
	 */
	public final void update()
	{
		if (introTimer > 0)
		{
			introTimer--;

			return;
		}
		else if (outroTimer > 0)
		{
			outroTimer--;

			if (outroTimer <= 0)
			{
				GameScreen.getInstance().onBossDefeated(this);
			}

			return;
		}

		switch (mode)
		{
		case ENTER:

			// After the first countdown, two enemies spawn every 129 ticks, one at angle 0 and one
			// at angle 180.
			if (phaseTimer <= 0)
			{
				GameScreen.getInstance().spawnEnemy(3, 6, 4, 0, 4, 4, 0);
				GameScreen.getInstance().spawnEnemy(3, 6, 4, 0, 4, 4, 180);

				phaseTimer = 128;
			}
			else
			{
				phaseTimer--;
			}

			// While shotTimer is above zero, the beams both hurt the player in collidesWith and
			// are drawn in paint.
			if (shotTimer > 0)
			{
				shotTimer--;
			}

			if (flashTimer <= 0)
			{
				shotTimer = 64;
				flashTimer = 128;
			}
			else
			{
				flashTimer--;
			}

			// Once all four turrets are down, stage 1 ends with the outro, and any other stage
			// moves to SWIPE with 20 hits for each of the six pieces.
			if (topShots[2] <= 0 && leftShots[2] <= 0 && bottomShots[2] <= 0 && rightShots[2] <= 0)
			{
				if(stage == 1)
				{
					warpOffset1 = warpOffset2 = 0;

					outroTimer = 64;
				}
				else
				{
					mode = SWIPE;

					for (int i = 0; i < clawHits.length; i++)
					{
						clawHits[i] = 20;
					}
				}
			}

			break;

		case SWIPE:

			// The sub-states run as sway forward, sway back, extend while spinning, fire while
			// spinning, and retract. The first sway lasts for whatever value phaseTimer had when
			// ENTER ended.
			switch (subState)
			{
			case 0:
				clawAngle++;

				phaseTimer--;

				if (phaseTimer < 0)
				{
					subState = 1;
					phaseTimer = 32;
				}

				break;

			case 1:
				clawAngle--;

				phaseTimer--;

				if (phaseTimer < 0)
				{
					subState = 2;
					phaseTimer = 64;
				}

				break;

			case 2:
				phaseTimer--;

				// f is a weight out of 256 that rises as phaseTimer runs down: 63 gives 256 - 252
				// = 4, 32 gives 128, and 0 gives 256.
				int f = 256 - ((phaseTimer << 8) / 64);

				spread = FixedMath.lerp(spread, fullWidth, f);

				clawAngle += 4;

				if (phaseTimer <= 0)
				{
					subState = 3;
					spread = fullWidth;
					phaseTimer = 64;
				}

				break;

			case 3:
				// Setting shotTimer to 8 after each shot leaves eight idle ticks, so a shot aimed
				// at the player's current angle comes every nine ticks.
				if (shotTimer <= 0)
				{
					GameScreen.getInstance().spawnHazard(2, 0, GameScreen.getInstance().getPlayer().getAngle());

					shotTimer = 8;
				}
				else
				{
					shotTimer--;
				}

				clawAngle += 4;

				phaseTimer--;

				if (phaseTimer < 0)
				{
					subState = 4;
					phaseTimer = 32;
				}

				break;

			case 4:
				phaseTimer--;

				// This is the same weight over 32 ticks. On the last tick phaseTimer is -1, so
				// spread is set to openWidth directly.
				f = 256 - ((phaseTimer << 8) / 32);

				spread = FixedMath.lerp(spread, openWidth, f);

				if (phaseTimer < 0)
				{
					spread = openWidth;

					subState = 0;
					phaseTimer = 32;
				}

				break;
			}

			boolean hasClaws = false;

			for (int i = 0; i < clawHits.length; i++)
			{
				if (clawHits[i] > 0)
				{
					hasClaws = true;

					break;
				}
			}

			if (!hasClaws)
			{
				// Here stage 2 ends the fight. Any other stage goes to SPIRAL, where phaseTimer 0
				// brings the first spawn on the next tick.
				if(stage == 2)
				{
					warpOffset1 = warpOffset2 = 0;

					outroTimer = 64;
				}
				else
				{
					mode = SPIRAL;

					phaseTimer = 0;
					flashTimer = 128;
					shotTimer = 64;
				}
			}

			break;

		case SPIRAL:
			if (shotTimer <= 0)
			{
				int hoffset = 30;
				// Masking with 0xffff keeps the value non-negative, so % 360 gives 0 to 359. The
				// eight hazards, 30 degrees apart, then cover 210 degrees from there.
				int angle = ((random.nextInt() & 0xffff) % 360);

				for (int i = 0; i < 8; i++)
				{
					GameScreen.getInstance().spawnHazard(5, 0, angle);

					angle += hoffset;
				}

				shotTimer = 32;
			}

			else
			{
				shotTimer--;
			}

			if (phaseTimer <= 0)
			{
				// The spawn is skipped while 32 or more enemies are active, but the timer still
				// resets; this kind comes every 97 ticks and the other every 197.
				if (EnemySprite.getActiveCount() < 32)
				{
					GameScreen.getInstance().spawnEnemy(5, 1, 2, 0, 8, 2, (random.nextInt() & 0xffff) % 360);

				}

				phaseTimer = 96;
			}
			else
			{
				phaseTimer--;
			}

			if (flashTimer <= 0)
			{
				if (EnemySprite.getActiveCount() < 32)
				{
					GameScreen.getInstance().spawnEnemy(3, 4, 4, 0, 8, 4, (random.nextInt() & 0xffff) % 360);
				}

				flashTimer = 196;
			}
			else
			{
				flashTimer--;
			}

			break;
		}

		// Each position bounces between 0 and 767 at 128 per tick. For example, 640 + 128 = 768 is
		// set to 512 and the speed flips, which keeps the frame index >> 8 between 0 and 2.
		for (int i = 0; i < clawPositions.length; i++)
		{
			clawPositions[i] += clawSpeeds[i];

			if (clawPositions[i] < 0)
			{
				clawPositions[i] = 0;
				clawSpeeds[i] = -clawSpeeds[i];
			}
			else if (clawPositions[i] >= 768)
			{
				clawPositions[i] = 512;
				clawSpeeds[i] = -clawSpeeds[i];
			}
		}
	}

	/**
	 * The difference does not wrap at 360, which is why the right-hand turret is checked against
	 * both 0 and 360.
	 */
	private static final boolean isNear(int i1, int i2, int acc)
	{
		int delta = i1 - i2;

		if (delta < 0)
		{
			delta = -delta;
		}

		return delta <= acc;
	}

	/**
	 * Each call damages at most one turret or piece, because every hit ends with a break out of
	 * the loop or the switch.
	 */
	public final boolean collidesWith(PolarSprite sprite)
	{
		if (introTimer > 0 || outroTimer > 0)
		{
			return false;
		}

		boolean hit = false;

		// The player is hurt only by live beams in ENTER and by the pieces in SWIPE, and SPIRAL
		// never reports a player hit.
		if (sprite instanceof MechPlayer)
		{
			switch (mode)
			{
			case ENTER:
				if(shotTimer > 0)
				{
					// The player box is 15 by 22, shifted 10 in from its cartPos.
					int px = sprite.cartPos[0] + 10;
					int py = sprite.cartPos[1] + 10;

					int pw = 15;
					int ph = 22;

					if(bottomShots[2] > 0 && PolarSprite.rectsOverlap(px, py, pw, ph, 0, -GameScreen.screenUnit * 4, 10, GameScreen.screenUnit * 4))
					{
						hit = true;
					}
					else if(leftShots[2] > 0 && PolarSprite.rectsOverlap(px, py, pw, ph, -GameScreen.screenUnit * 4, 0, GameScreen.screenUnit * 4, 10))
					{
						hit = true;
					}
					else if(topShots[2] > 0 && PolarSprite.rectsOverlap(px, py, pw, ph, 0, 0, 10, GameScreen.screenUnit * 4))
					{
						hit = true;
					}
					else if(rightShots[2] > 0 && PolarSprite.rectsOverlap(px, py, pw, ph, 0, 0, GameScreen.screenUnit * 4, 10))
					{
						hit = true;
					}

					if(hit)
					{
						GameScreen.getInstance().spawnExplosion(sprite.distance, sprite.angle);
					}
				}

				break;

			case SPIRAL:
				break;
			case SWIPE:
				// the width test always passes
				if (0 < 40)
				{
					int px = sprite.cartPos[0] + 10;
					int py = sprite.cartPos[1] + 10;

					int pw = 15;
					int ph = 22;

					int angle = clawAngle;

					for (int i = 0; i < clawHits.length; i++)
					{
						if (clawHits[i] > 0)
						{
							// setPosition on the boss itself turns the piece's radius and angle
							// into cartPos, which is then tested. Pieces sit 60 degrees apart,
							// starting at clawAngle.
							setPosition(spread, angle);

							if (PolarSprite.rectsOverlap(px, py, pw, ph, cartPos[0], cartPos[1], 10, 10))
							{
								clawHits[i]--;

								if (clawHits[i] <= 0)
								{
									GameScreen.getInstance().spawnExplosion(spread, angle);
								}
								else
								{
									GameScreen.getInstance().spawnSmallExplosion(sprite.distance, sprite.angle);
								}

								setPosition(0, 0);

								hit = true;

								break;
							}
						}

						angle += 60;
					}

					break;
				}
			}
		}
		else if (sprite instanceof ProjectileSprite)
		{
			switch (mode)
			{
			case ENTER:
				// A turret is tested only when the projectile's angle is within 10 degrees of the
				// turret's direction, using a 15 by 15 box at the turret's offsets.
				if(bottomShots[2] > 0 && isNear(270, sprite.angle, 10))
				{
					int px = sprite.cartPos[0];
					int py = sprite.cartPos[1];

					int pw = 5;
					int ph = 5;

					if (PolarSprite.rectsOverlap(px, py, pw, ph, bottomShots[0], bottomShots[1], 15, 15))
					{
						bottomShots[2]--;

						if(bottomShots[2] > 0)
						{
							GameScreen.getInstance().spawnSmallExplosion(sprite.distance, sprite.angle);
						}
						else
						{
							GameScreen.getInstance().spawnExplosion(sprite.distance, sprite.angle);
						}

						hit = true;

						// This break leaves the switch, so later turrets are not tested.
						break;
					}
				}

				if(topShots[2] > 0 && isNear(90, sprite.angle, 10))
				{
					int px = sprite.cartPos[0];
					int py = sprite.cartPos[1];

					int pw = 5;
					int ph = 5;

					if (PolarSprite.rectsOverlap(px, py, pw, ph, topShots[0], topShots[1], 15, 15))
					{
						topShots[2]--;

						if(topShots[2] > 0)
						{
							GameScreen.getInstance().spawnSmallExplosion(sprite.distance, sprite.angle);
						}
						else
						{
							GameScreen.getInstance().spawnExplosion(sprite.distance, sprite.angle);
						}

						hit = true;

						break;
					}
				}

				if(leftShots[2] > 0 && isNear(180, sprite.angle, 10))
				{
					int px = sprite.cartPos[0];
					int py = sprite.cartPos[1];

					int pw = 5;
					int ph = 5;

					if (PolarSprite.rectsOverlap(px, py, pw, ph, leftShots[0], leftShots[1], 15, 15))
					{
						leftShots[2]--;

						if(leftShots[2] > 0)
						{
							GameScreen.getInstance().spawnSmallExplosion(sprite.distance, sprite.angle);
						}
						else
						{
							GameScreen.getInstance().spawnExplosion(sprite.distance, sprite.angle);
						}

						hit = true;

						break;
					}
				}

				if(rightShots[2] > 0 && (isNear(0, sprite.angle, 10) || isNear(360, sprite.angle, 10)))
				{
					int px = sprite.cartPos[0];
					int py = sprite.cartPos[1];

					int pw = 5;
					int ph = 5;

					if (PolarSprite.rectsOverlap(px, py, pw, ph, rightShots[0], rightShots[1], 15, 15))
					{
						rightShots[2]--;

						if(rightShots[2] > 0)
						{
							GameScreen.getInstance().spawnSmallExplosion(sprite.distance, sprite.angle);
						}
						else
						{
							GameScreen.getInstance().spawnExplosion(sprite.distance, sprite.angle);
						}

						hit = true;

						break;
					}
				}
				break;

			case SWIPE:
				int px = sprite.cartPos[0];
				int py = sprite.cartPos[1];

				int angle = clawAngle;

				for (int i = 0; i < clawHits.length; i++)
				{
					if (clawHits[i] > 0)
					{
						setPosition(spread, angle);

						if (PolarSprite.rectsOverlap(px, py, 5, 5, cartPos[0], cartPos[1], 10, 10))
						{
							clawHits[i]--;

							if (clawHits[i] > 0)
							{
								GameScreen.getInstance().spawnSmallExplosion(sprite.distance, sprite.angle);
							}
							else
							{
								GameScreen.getInstance().spawnExplosion(sprite.distance, sprite.angle);
							}

							setPosition(0, 0);

							hit = true;

							break;
						}
					}

					angle += 60;
				}

				break;

			case SPIRAL:
				// The body box is the boss image centred on cartPos and made 10 smaller in each
				// dimension.
				if (PolarSprite.rectsOverlap(cartPos[0] - bossImage.getWidth() / 2, cartPos[1] - bossImage.getHeight() / 2,
						bossImage.getWidth() - 10, bossImage.getHeight() - 10, sprite.cartPos[0], sprite.cartPos[1], 5, 5))
				{
					hitsLeft--;

					hit = true;

					if (hitsLeft > 0)
					{
						GameScreen.getInstance().spawnSmallExplosion(sprite.distance, sprite.angle);

						break;
					}

					// The final hit starts the outro and leaves a burst of explosions at fixed
					// radii and angles.
					outroTimer = 64;
					warpOffset2 = 0;
					warpOffset1 = 0;

					GameScreen.getInstance().spawnExplosion(0, 0);
					GameScreen.getInstance().spawnExplosion(2560, 0);
					GameScreen.getInstance().spawnExplosion(2560, 90);
					GameScreen.getInstance().spawnExplosion(2560, 180);
					GameScreen.getInstance().spawnExplosion(2560, 270);
					GameScreen.getInstance().spawnExplosion(3840, 310);
					GameScreen.getInstance().spawnExplosion(3840, 30);
					GameScreen.getInstance().spawnExplosion(3840, 120);
					GameScreen.getInstance().spawnExplosion(3840, 190);
					GameScreen.getInstance().spawnExplosion(3840, 220);
					GameScreen.getInstance().spawnExplosion(1792, 40);
					GameScreen.getInstance().spawnExplosion(1792, 110);
					GameScreen.getInstance().spawnExplosion(1792, 112);
					GameScreen.getInstance().spawnExplosion(1792, 280);
					GameScreen.getInstance().spawnExplosion(1792, 330);
				}

				break;
			}
		}

		// The pieces' tests move the position with setPosition, so it is put back to 0,0 before
		// returning.
		setPosition(0, 0);

		return hit;
	}

	private int mode;
	private static final int ENTER = 0;
	private static final int SWIPE = 1;
	private static final int SPIRAL = 2;

	private int spread = 0;

	private int clawAngle;

	private int phaseTimer = 32;

	private int openWidth;
	private int fullWidth;

	private int stage;

	private int subState = 0;

	private int[] leftShots = new int[3];
	private int[] rightShots = new int[3];
	private int[] bottomShots = new int[3];
	private int[] topShots = new int[3];

	private Image warpImage1;
	private int warpOffset1;
	private int warpOffset2;

	private Image warpImage2;

	private Image bossImage;
	private Image bossSmallImage;
	private Image bossMediumImage;
	private Image bossLargeImage;

	private int introTimer;
	private int outroTimer;

	private Image[] clawImages = new Image[4];
	private int[] clawHits = new int[6];
	private int[] clawPositions = new int[5];
	private int[] clawSpeeds = new int[5];

	private int flashTimer;
	private int shotTimer;

	private int hitsLeft;

	private Random random = new Random();

	// Width then height for the small, medium and large claw images
	private static final int[] frameSizes =
	{
		15,
		15,
		22,
		22,
		30,
		30
	};

	/**
	 * The warp offsets are interpolated here and not in update, so how fast they close depends on
	 * how often paint is called.
	 */
	public final void paint(Graphics g, int centerX, int centerY)
	{
		int x1 = (-bossImage.getWidth() / 2) + centerX;
		int y1 = (-bossImage.getHeight() / 2) + centerY;

		if(introTimer > 0)
		{
			// introTimer 64 gives f = 0 and introTimer 1 gives 252, so each half is pulled toward
			// 0 and shifted right by 8 to whole pixels.
			int f = 256 - ((introTimer << 8) / 64);

			warpOffset1 = FixedMath.lerp(warpOffset1, 0, f);
			warpOffset2 = FixedMath.lerp(warpOffset2, 0, f);

			g.drawImage(warpImage1, x1 + (warpOffset1 >> 8), y1,
					Graphics.LEFT | Graphics.TOP);
			g.drawImage(warpImage2, x1 + (warpOffset2 >> 8), y1,
					Graphics.LEFT | Graphics.TOP);
		}
		else if(outroTimer > 0)
		{
			int f = 256 - ((outroTimer << 8) / 64);

			warpOffset1 = FixedMath.lerp(warpOffset1, -20480, f);
			warpOffset2 = FixedMath.lerp(warpOffset2, 20480, f);

			g.drawImage(warpImage1, x1 + (warpOffset1 >> 8), y1,
					Graphics.LEFT | Graphics.TOP);
			g.drawImage(warpImage2, x1 + (warpOffset2 >> 8), y1,
					Graphics.LEFT | Graphics.TOP);
		}
		else
		{
			switch (pattern)
			{
			case 0:
				// Each corner claw uses a 30 by 30 frame, placed 9 pixels above and left of the
				// boss image or 70 pixels past its top-left corner.
				g.drawRegion(clawImages[0], (clawPositions[0] >> 8) * 30, 0, 30, 30, 0, x1 - 9, y1 - 9, 0);
				g.drawRegion(clawImages[1], (clawPositions[1] >> 8) * 30, 0, 30, 30, 0, x1 + 70, y1 - 9, 0);
				g.drawRegion(clawImages[2], (clawPositions[2] >> 8) * 30, 0, 30, 30, 0, x1 + 70, y1 + 70, 0);
				g.drawRegion(clawImages[3], (clawPositions[3] >> 8) * 30, 0, 30, 30, 0, x1 - 9, y1 + 70, 0);

				g.drawImage(bossImage, x1, y1, Graphics.LEFT | Graphics.TOP);

				// flashTimer 0 gives 0x0000FF and 128 gives 0xFFFFFF; for example, 64 gives 127,
				// which makes 0x7F7FFF.
				int rgb = flashTimer * 255 / 128;

				rgb = (rgb << 16) | (rgb << 8) | 0xFF;

				g.setColor(rgb);

				if (leftShots[2] > 0)
				{
					g.fillRect(centerX + leftShots[0], centerY + leftShots[1], 10, 10);
				}

				if (rightShots[2] > 0)
				{
					g.fillRect(centerX + rightShots[0], centerY + rightShots[1], 10, 10);
				}

				if (topShots[2] > 0)
				{
					g.fillRect(centerX + topShots[0], centerY + topShots[1], 10, 10);
				}

				if (bottomShots[2] > 0)
				{
					g.fillRect(centerX + bottomShots[0], centerY + bottomShots[1], 10, 10);
				}

				switch (mode)
				{
				case ENTER:
					// Each live turret's beam is a 10-wide bar that runs from its square out
					// toward the screen edge on its side.
					if (shotTimer > 0)
					{
						if (bottomShots[2] > 0)
						{
							g.fillRect(centerX + bottomShots[0], 0, 10, centerY + bottomShots[1]);
						}

						if (topShots[2] > 0)
						{
							g.fillRect(centerX + topShots[0], centerY + topShots[1], 10, 512);
						}

						if (leftShots[2] > 0)
						{
							g.fillRect(0, centerY + leftShots[1], centerX + leftShots[0], 10);
						}

						if (rightShots[2] > 0)
						{
							g.fillRect(centerX + rightShots[0], centerY + rightShots[1], 512, 10);
						}
					}

					break;

				case SWIPE:

					break;
				}
				g.setColor(255);

				int angle = clawAngle;

				for (int i = 0; i < clawHits.length; i++)
				{
					if (clawHits[i] > 0)
					{
						setPosition(spread, angle);

						// The piece's angle picks one of 16 frames. Angle 0 gives (11 * 16) / 360
						// + 4 = 4 and angle 90 gives 1616 / 360 + 4 = 8; values of 16 or more wrap
						// with % 16, and negative values have 16 added after the remainder.
						int frame = (((angle + 11) * 16) / 360) + 4;

						if(frame < 0)
						{
							frame = frame % 16;
							frame += 16;
						}
						else if(frame >= 16)
						{
							frame %= 16;
						}

						// The inherited quadrant value picks the large, medium or small strip for
						// 0, 1 and 2, and any other value draws nothing.
						switch(quadrant)
						{
						case 0:
							g.drawRegion(bossLargeImage, frameSizes[4] * frame, 0, frameSizes[4],
									frameSizes[5], 0, centerX + cartPos[0], centerY + cartPos[1], 0);

							break;

						case 1:
							g.drawRegion(bossMediumImage, frameSizes[2] * frame, 0, frameSizes[2],
									frameSizes[3], 0, centerX + cartPos[0], centerY + cartPos[1], 0);

							break;

						case 2:
							g.drawRegion(bossSmallImage, frameSizes[0] * frame, 0, frameSizes[0], frameSizes[1],
									0, centerX + cartPos[0], centerY + cartPos[1], 0);

							break;
						}
					}

					angle += 60;
				}

				setPosition(0, 0);

				break;
			}

		}

	}
}
