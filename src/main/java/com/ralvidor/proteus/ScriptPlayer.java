package com.ralvidor.proteus;

class ScriptPlayer
{
	private final GameScreen owner;

	// Entries: time, command, then the command's arguments
	short[] script;
	String stageName;

	private int delay;

	int scriptPos;
	int scriptTime;
	int stage;
	boolean finished;
	int bossIndex;

	ScriptPlayer(GameScreen gameScreen)
	{
		owner = gameScreen;

		stageName = "Stage 1";
		script = GameScreen.getIntroLayout();

		delay = 0;
	}

	final int[] usedIndices()
	{
		int[] temp = new int[13];

		// Steps through entries by the argument count of each command; stops at command 4, the end
		// marker.
		for(int o = 0; o < script.length; o += 1 + GameScreen.getCommandLengths()[script[o + 1]])
		{
			switch(script[o + 1])
			{
			case 0:
				// Argument 1 of a spawn command is the enemy index, assumed below 13.
				temp[script[o + 2]]++;

				break;
			}

			if(script[o + 1] == 4)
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

		if(delay <= 0 && !finished)
		{
			// The script is checked only once every 8 ticks; scriptTime counts those checks.
			delay = 8;

			short l;

			do
			{
				l = script[scriptPos];

				if(l <= scriptTime)
				{
					short command = script[scriptPos + 1];
					int offset = scriptPos + 1;

					switch(command)
					{
					case 0:
						// Returns without advancing scriptPos, so the same spawn is tried again on the
						// next check once fewer than 97 are active.
						if(EnemySprite.getActiveCount() > 96)
						{
							return;
						}

						owner.spawnEnemy(script[offset + 1], script[offset + 2], script[offset + 3], script[offset + 4], script[offset + 5], script[offset + 6], script[offset + 7]);

						break;

					case 2:
						stage++;

						break;

					case 4:
						finished = true;

						return;

					case 6:
						GameScreen.getBoss(owner).start(0, script[offset + 1]);

						break;

					}

					// Commands 1 and 4 stop the scan without advancing, so the same entry is read
					// again on later checks.
					if (command == 1 || command == 4)
					{
						break;
					}

					scriptPos += GameScreen.getCommandLengths()[command] + 1;
				}

			} while (l == scriptTime);

			scriptTime++;
		}

	}
}
