package com.ralvidor.proteus;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Spawns enemy sprites in a path
 */
public class SpriteSpawner extends PolarSprite
{
	private boolean notify; // notify when death occurs
	private EnemySprite[] slots; // array of enemy sprites (keeps sprites not
									// used for other stuff separate)
	private EnemySprite[] pool; // spawn pool (loop over to spawn enemies
	private int capacity; // Amount of sprites to spawn
	private int killCount; // Number of enemies killed
	private int spawnTimer; // Timer until next spawn
	private int spawnDelay; // Delay between spawns
	private int poolIndex; // next slot of pool array to use
	private int doneFlag; // set once a spawned sprite reports being assigned
	private static final Random random = new Random();

	public SpriteSpawner()
	{
		this.slots = new EnemySprite[16];
		this.pool = new EnemySprite[16];
	}

	public final void armRandom(int count)
	{
		if (count > capacity)
		{
			count = capacity;
		}

		int r;
		while (count > 0)
		{
			// Loops until count inactive sprites are found; it never ends if fewer than count are
			// inactive, and capacity 0 divides by zero.
			r = (random.nextInt() & 0xff) % capacity;
			if (!pool[r].isActive())
			{
				pool[r].activate(2, 0x20);
				count--;
			}
		}
	}
	
	public final void setAngleOffset(int angle)
	{
		for (int i = 0; i < capacity;i++)
		{
			this.pool[i].setAngleOffset(angle);
		}
	}

	public final void setNotify(boolean n)
	{
		this.notify = n;
	}

	public final boolean isNotify()
	{
		return notify;
	}

	/**
	 * Start Spawning sprites
	 * 
	 * @param count
	 *            total enemy count to spawn
	 * @param mode
	 *            what it starts doing
	 */
	public final void start(int type, int pattern, int count, int mode,
			int delay)
	{
		// Capped at 16 because slots and pool are fixed at 16 entries.
		if (count >= 16)
		{
			count = 16;
		}
		this.notify = true;
		this.inUse = 1;
		this.killCount = 0;
		this.spawnTimer = 0;
		this.spawnDelay = delay;
		this.doneFlag = 0;
		this.capacity = count;

		EnemySprite e;
		for (int i = 0; i < this.capacity; i++)
		{
			this.slots[i] = null;
			this.pool[i] = EnemySprite.obtain();
			e = pool[i];
			e.init(type);
			e.setPattern(pattern);
			e.setMode(mode);
		}
		// start index at end as spawn. first slot uses last
		this.poolIndex = capacity - 1;
	}

	public final int getDoneFlag()
	{
		return doneFlag;
	}

	public final boolean collidesWith(PolarSprite other)
	{
		for (int i = 0; i < this.capacity; i++)
		{
			if (this.slots[i] != null)
			{
				EnemySprite spr = this.slots[i];
				switch (spr.type)
				{
				case 5:

					// Type 5 takes one hit per speed point; every hit but the last leaves a small
					// explosion instead of a kill.
					if (other.collidesWith(spr))
					{
						// takes several hits to kill
						spr.speed--;
						if (spr.speed <= 0)
						{
							GameScreen.getInstance()
									.spawnExplosion(spr.getDistance(), spr
											.getAngle());

							GameScreen.getInstance()
									.addScore(spr.getPoints());

							// done with sprite.
							spr.dispose();
							this.slots[i] = null;
							killCount++;
						}
						else
						{
							GameScreen.getInstance()
									.spawnSmallExplosion(spr.getDistance(), spr
											.getAngle());
						}

						// if collides, don't bother checking the rest
						return true;
					}
					break;
					
				case 10:
				
					// hit box size depends on the other sprite's quadrant
					int inc = 0;
					// Quadrant 0 gives a 30 box, 1 gives 20, 2 gives 10, and any other quadrant
					// gives an empty 0 box.
					int quad = other.quadrant;
					switch (quad)
					{
					case 0:
						inc = 30;
						break;
					case 1:
						inc = 20;
						break;
					case 2:
						inc = 10;
						break;
					}
					
					if (PolarSprite.rectsOverlap(this.slots[i].cartPos[0], this.slots[i].cartPos[1], inc, inc, 
							other.cartPos[0], other.cartPos[1], 10, 10))
					{
						spr.speed--;

						// Any hit from a MechPlayer kills the sprite whatever speed is left.
						if (spr.speed > 0 && !(other instanceof MechPlayer))
						{
							GameScreen.getInstance()
									.spawnSmallExplosion(spr.getDistance(), spr
											.getAngle());
						}
						else
						{
							// done with sprite.
							GameScreen.getInstance()
									.spawnExplosion(spr.getDistance(), spr
											.getAngle());
							GameScreen.getInstance()
									.addScore(spr.getPoints());
							spr.dispose();
							this.slots[i] = null;
							killCount++;
						}

						// if collides, don't bother checking the rest
						return true;
					}
					break;
                    
				default:
					if (other.collidesWith(spr))
					{
						// The spawner moves to the killed sprite's position before the score and
						// explosion are issued from there.
						this.setPosition(spr.getDistance(), spr.getAngle());
						GameScreen.getInstance().addScore(spr
								.getPoints());
						GameScreen.getInstance().spawnExplosion(spr
								.getDistance(), spr.getAngle());
						spr.dispose();
						this.slots[i] = null;
						killCount++;
						return true;
					}
					break;
				}
			}
		}
		return false;
	}

	/**
	 * Number of points this sprite spawn brings.
	 */
	public final int getPoints()
	{
		return 1000;
	}

	public final String getPointsLabel()
	{
		return "1000";
	}

	public final void update()
	{
		// request spawn
		if (poolIndex >= 0)
		{
			spawnTimer--;
			if (this.spawnTimer <= 0)
			{
				// find available index
				int index = -1;
				// Assumes a free slot always exists; index -1 would throw. It holds because slots
				// and pool both have capacity entries and each spawn moves one sprite over.
				for (int i = 0; i < capacity; i++)
				{
					if (this.slots[i] == null)
					{
						index = i;
						break;
					}
				}
				this.slots[index] = pool[poolIndex];
				this.pool[poolIndex--] = null;
				spawnTimer = this.spawnDelay;
			}
		}

		int c = 0;
		for (int i = 0; i < this.capacity; i++)
		{
			if (this.slots[i] != null)
			{
				c++;
				this.slots[i].update();

				// remove type 10 sprites beyond a certain distance
				if (this.slots[i].type == 10
						&& this.slots[i].getDistance() > 140 * 256)
				{
					this.slots[i].dispose();
					this.slots[i] = null;
					c--;
				}
				else if (doneFlag == 0)
				{
					if (this.slots[i].isAssigned())
					{
						doneFlag = 1;
						if (notify)
						{
							GameScreen.getInstance()
									.onEnemyExit(this);
						}
					}
				}
			}
		}

		// Done once every pool entry has spawned and none of them is left.
		if (poolIndex < 0 && c == 0)
		{
			GameScreen.getInstance().onEnemyKilled(this);
		}
	}

	public final void draw(Graphics g, int x, int y)
	{
		for (int i = 0; i < capacity; i++)
		{
			if (slots[i] != null)
			{
				slots[i].render(g, x, y);
			}
		}
	}

	public final void dispose()
	{
		// remove slots first
		for (int i = 0; i < this.slots.length; i++)
		{
			// remove slot sprites in use only here
			if (this.slots[i] != null && this.slots[i].inUse == 1)
			{
				this.slots[i].dispose();
				this.slots[i] = null;
			}
		}
		for (int i = 0; i < this.pool.length; i++)
		{
			if (this.pool[i] != null)
			{
				this.pool[i].dispose();
				this.pool[i] = null;
			}
		}
		this.inUse = 0;
	}
}
