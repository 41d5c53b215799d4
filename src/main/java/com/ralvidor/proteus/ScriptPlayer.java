package com.ralvidor.proteus;

class ScriptPlayer
{
	private final GameScreen owner;

	// Entries: time, command, then the command's arguments
	short[] layout;
	String stageName;

	private int delay;

	int aPos;
	int aTime;
	int aMax;
	boolean aEnd;
	int bossIndex;

	private ScriptPlayer(GameScreen gameScreen)
	{
		owner = gameScreen;

		stageName = "Stage 1";
		layout = GameScreen.getIntroLayout();

		delay = 0;
	}

	final int[] usedIndices()
	{
		int[] temp = new int[13];

		// Steps through entries by the argument count of each command; stops at command 4, the end
		// marker.
		for(int o = 0; o < layout.length; o += 1 + GameScreen.getIntroPattern()[layout[o + 1]])
		{
			switch(layout[o + 1])
			{
			case 0:
				// Argument 1 of a spawn command is the enemy index, assumed below 13.
				temp[layout[o + 2]]++;

				break;
			}

			if(layout[o + 1] == 4)
			{
				break;
			}
		}

		int max = 0;

		for(int i = 0; i < temp.length; i++)
		{
			if(temp[i] > 0)
			{
				max++;
			}
		}

		int[] usedIndices = new int[max];

		max = 0;

		for(int i = 0; i < temp.length; i++)
		{
			if(temp[i] > 0)
			{
				usedIndices[max++] = i;
			}
		}

		return usedIndices;
	}

	final void tick()
	{

		delay--;

		if(delay <= 0 && !aEnd)
		{
			// The script is checked only once every 8 ticks; aTime counts those checks.
			delay = 8;

			short l;

			do
			{
				l = layout[aPos];

				if(l <= aTime)
				{
					short command = layout[aPos + 1];
					int offset = aPos + 1;

					switch(command)
					{
					case 0:
						// Returns without advancing aPos, so the same spawn is tried again on the
						// next check once fewer than 97 are active.
						if(EnemySprite.getActiveCount() > 96)
						{
							return;
						}

						owner.spawnEnemy(layout[offset + 1], layout[offset + 2], layout[offset + 3], layout[offset + 4], layout[offset + 5], layout[offset + 6], layout[offset + 7]);

						break;

					case 2:
						aMax++;

						break;

					case 4:
						aEnd = true;

						return;

					case 6:
						GameScreen.getBoss(owner).start(0, layout[offset + 1]);

						break;

					}

					// Commands 1 and 4 stop the scan without advancing, so the same entry is read
					// again on later checks.
					if (command == 1 || command == 4)
					{
						break;
					}

					aPos += GameScreen.getIntroPattern()[command] + 1;
				}

			} while (l == aTime);

			aTime++;
		}

	}
}
