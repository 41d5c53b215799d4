package com.ralvidor.proteus;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public class ParticleField extends PolarSprite
{
	/**
	 * Div by 800 (Size of 40x20 grid)
	 */
	private int particleCount;
	
	/**
	 * Array of scaling factors for scaling point along a vector
	 */
	private int scales[];
	
	/**
	 * Array of angles for settings particle direction
	 */
	private int angles[];
	
	/**
	 * Affects movement from center.
	 */
	private int velocities[];
	
	/**
	 * RGB value for quick color access
	 */
	private int colors[];
	
	private int mode;
	
	private int width;
	
	private int height;
	
	/**
	 * Max scaling multiplier for particles. If screen height > width, screen height used.
	 */
	private int maxScale;
	
	public ParticleField(int width, int height)
	{
		this.width = width;
		this.height = height;
		
		//1 particle per 40x20 grid
		this.particleCount = (width * height) / 800;
		
		// init scale value
		if (width >= height)
		{
			// Fixed point with 8 fractional bits: a 240x320 screen gives maxScale 320 << 8 =
			// 81920.
			this.maxScale = width << 8;
		}
		else
		{
			this.maxScale = height << 8;
		}
		
		//init arrays
		this.scales = new int[particleCount];
		// All four arrays are parallel and indexed by particle; a screen under 800 pixels gives
		// zero particles, so every loop is skipped.
		this.angles = new int[particleCount];
		this.colors = new int[particleCount];
		this.velocities = new int[particleCount];
		
		//initialize values
		this.resetParticles();
	}
	
	public final void dispose()
	{
		
	}
	public final void setMode(int mode)
	{
		this.mode = mode;
		// Mode 0 restarts from fresh random particles; modes 1 and 2 keep the current state so the
		// particles move on from where they were.
		if (this.mode == 0)
		{
			this.resetParticles();
		}
	}
	
	public final void render(Graphics g, int x, int y)
	{
		int cart[] = this.cartPos;
		int[] scales = this.scales;
		short sine[] = FixedMath.rotationTable;
		int scale = FixedMath.scale;
		
		switch (mode)
		{
		case 0: //expand
			for (int i = particleCount - 1; i >= 0; i--)
			{
				int r = (scales[i] * scale) >> 8;
				
				// The rotation table interleaves two shorts per degree, so angle a reads entries
				// 2a and 2a+1; the >> 16 drops the table's and the scale's fixed-point bits.
				cart[0] = ((r * sine[(angles[i] << 1)]) >> 16) + x;
				cart[1] = ((r * sine[((angles[i] << 1)) + 1]) >> 16) + y;
				
				//if inside of range that can be shown
				if (cart[0] >= 0 && cart[0] <= this.width
					&& cart[1] >= 0 && cart[1] <= this.height)	
				{
					int clr = colors[i];
					// Each channel is darkened by 60 and clamped at 0, so a channel of 0x30
					// becomes 0 and not a negative value that would spill into the next byte.
					int r1 = (clr >>> 16) - 60;
					int g1 = ((clr >>> 8) & 0xff) - 60; 
					int b1 = (clr & 0xff) - 60;
					if (r1 < 0)
					{
						r1 = 0;
					}
					if (g1 < 0)
					{
						g1 = 0;
					}
					if (b1 < 0)
					{
						b1 = 0;
					}
					g.setColor((r1 << 16) | (g1 << 8) | b1);
					g.fillRect(cart[0], cart[1], 1, 1);
				}
			}
			break;
		case 1:
		case 2:
			int r;
			for (int i = 0; i < particleCount; i++)
			{
				g.setColor(colors[i]);
				
				r = scales[i];
				// A negative radius is clamped to 0 so the line starts at the origin and is not
				// mirrored through it.
				if (r < 0 )
				{
					r = 0;
				}
				
				// convert to cartesian then draw.
				FixedMath.rotate(r, angles[i], cart);
				int x1 = cart[0];
				int y1 = cart[1];
				
				// The line runs from the current radius to one velocity step further, drawing a
				// streak in the direction of motion.
				r = scales[i] + velocities[i];
				
				if (r < 0)
				{
					r = 0;
				}
				
				FixedMath.rotate(r, angles[i], cart);
				int x2 = cart[0];
				int y2 = cart[1];
				
				g.drawLine(x1 + x, y1 + y, x2 + x, y2 + y);
			}
			break;
		}
	}
	
	public final void update()
	{
		int scales[] = this.scales;
		int clrs[] = this.colors;
		int velocities[] = this.velocities;
		for (int i = 0; i < particleCount; i++)
		{
			// The green byte of each colour serves as the alpha level.
			int alpha = (clrs[i] & 0xff00) >> 8;
			
			// determine values
			switch (mode)
			{
			case 0: // expand
				clrs[i] &= 0xffff00ff; //remove alpha value
				alpha += 16;
				if (alpha > 0xff)
					alpha = 0xff;
				clrs[i] |= (alpha << 8);
				// Modes 1 and 2 can leave velocities negative; expand forces them positive so
				// particles always move outward.
				if (velocities[i] < 0)
				{
					velocities[i] = -velocities[i];
				}
				scales[i] += velocities[i]; //new scale value
				velocities[i] += 32; //increase velocity
				
				//if reached edge of screen
				if (this.scales[i] > maxScale)
				{
					// Restart at 6.0 in fixed point with velocity 0.75, which is 192.
					scales[i] = (1 << 8) * 6; //start over
					// Sets the alpha byte to 0x0f, so the particle fades in again from near dark.
					clrs[i] = 0x00000fff; //reset alpha value
					velocities[i] = (1 << 8) * 3/4; // velocity reset
				}
				else if (scales[i] < 0)
				{
					scales[i] = -scales[i];
				}
				break;
				
			case 1:
				int scale = (scales[i] >> 8);
				scale *= (maxScale >> 8);
				int alph = 128 + scale;
				int al = ((alph) >> 7) & 0xff;
				clrs[i] |= (al << 8); //alpha level given distance
				
				velocities[i] -= (1 << 8) * 3;
				
				scales[i] += velocities[i];
				break;
			case 2:
				scale = (scales[i] >> 8);
				scale *= (maxScale >> 8);
				alph = 128 + scale;
				al = ((alph) >> 7) & 0xff;
				clrs[i] |= (al << 8); //alpha level given distance
				
				velocities[i] += (1 << 8) * 3;
				
				scales[i] -= velocities[i];
				
				if (scales[i] < 0 )
				{
					scales[i] = 0;
				}
				break;
			}
		}
	}

	private void resetParticles()
	{
		Random rand = new Random();
		for (int i = 0; i < particleCount; i++)
		{
			// a number between 0 and maxScale
			scales[i] = (rand.nextInt() & 0x00ffffff) % maxScale;
			
			int scale = maxScale / 256;
			
			//ensure at least 1536
			if (scales[i] < (1024 * 3/2))
			{
				scales[i] = 1024 * 6/4;
			}

			angles[i] = (rand.nextInt() & 0x000fffff) % 360;
			// Base velocity is 0.75 (192) plus a share of the scale, so outer particles start
			// faster.
			velocities[i] = (1 << 8) * 3/4 + ((scales[i] / 256) * scale / 384); //proportional velocity
			
			// alpha value in the middle byte, full blue
			int al = 128 + (scales[i] / 256) * scale / 128;
			if (al > 0xff)
				al = 0xff;
			colors[i] = (al << 8) | 0xff;
		}
	}
}
