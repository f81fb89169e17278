import javax.microedition.lcdui.Graphics;

/**
 * Loads a stage across several calls, one per game.phase value. Phase 1 sizes the arrays, phase 2
 * builds units and collects type IDs, phases 3 to 16 load animations, and phase 17 wires sprites
 * to the renderer.
 */
public final class StageController
{
	public TileMap spriteSet;
	private AnimationLoader renderer;
	GameScreen game;
	private int count;
	public short[] ids;
	public int spawnX;
	public int spawnY;
	public int unitCount;
	public int gap;
	public int speed;
	public int nodeCount;
	public int mark;
	public boolean active;
	public int unitIndex;
	public Sprite[] units;
	public int selected = -1;
	public SpriteEffect[] effects;
	short kind;

	public StageController(GameScreen game)
	{
		this.game = game;
		spriteSet = new TileMap(this);
		renderer = new AnimationLoader(this);
	}

	/**
	 * Adds a type ID to ids if it is not already there. When the array is full it grows by one
	 * slot at a time. The first add assumes ids has at least one slot.
	 */
	public void addId(short addID)
	{
		int i = 0;

		if(count != 0)
		{
			while(addID != ids[i])
			{
				i++;
				if(i == count)
					break;
			}

			if(i == count)
			{
				if(count == ids.length)
				{
					short[] tmp = ids;
					ids = new short[count + 1];
					for(int j = 0; j < count; j++)
					{
						ids[j] = tmp[j];
					}
					tmp = null;
				}
				ids[count] = addID;
				count++;
			}
		}
		else
		{
			ids[count] = addID;
			count++;
		}
	}

	public void release()
	{
		units = null;
		if(spriteSet != null)
		{
			spriteSet.release();
			spriteSet = null;
		}
		if(renderer != null)
		{
			renderer.releaseArrays();
			renderer = null;
		}
	}

	public void setStage(int stage)
	{
		if(game.phase == 1)
		{
			spriteSet.load(stage);

			count = 0;
			ids = new short[spriteSet.animCount];
		}
		else
		{
			initUnits();
		}
	}

	public void placeSprite(int x, int y, int index)
	{
		spriteSet.buildCache(x, y, index);
	}

	public void paint(Graphics g, int originX, int originY, int layer)
	{
		spriteSet.paintLayers(g, originX, originY, layer);
	}

	private void initUnits()
	{
		if(game.phase == 2)
		{
			unitIndex = 0;
			// Five extra sprite slots after the map entries are filled with type-0 sprites below.
			units = new Sprite[spriteSet.animCount + 5];
			for(int i = 0; i < spriteSet.animCount; i++)
			{
				kind = spriteSet.animTypes[i];
				if(kind == 99)
				{
					// Types 99, 102 and 100 become entries in game tables and get no unit.
					game.pickupY[game.pickupCount] = (short) spriteSet.animDelays[i];
					for(int j = 0; j < spriteSet.animSteps[i]; j++)
					{
						// Attribute -12065 is the same ID that sets damage in applyAttribute.
						if(spriteSet.animParams[i][j] == -12065)
						{
							game.pickupKind[game.pickupCount] = (byte) spriteSet.animShorts[i][j];
						}
					}
					game.pickupCount++;
				}
				else if(kind == 102)
				{
					game.platformEnds[game.platformCount] = (short) spriteSet.animDelays[i];
					for(int j = 0; j < spriteSet.animSteps[i]; j++)
					{
						if(spriteSet.animParams[i][j] == -12065)
						{
							game.platformHeights[game.platformCount] = spriteSet.animShorts[i][j];
						}
						else if(spriteSet.animParams[i][j] == -22676)
						{
							game.lastKey = spriteSet.animBytes[i][j];
						}
					}
					game.platformCount++;
				}
				else if(kind == 100)
				{
					game.barrierY[game.activeBarriers] = (short) spriteSet.animDelays[i];
					for(int j = 0; j < spriteSet.animSteps[i]; j++)
					{
						if(spriteSet.animParams[i][j] == -12065)
						{
							game.barrierHeight[game.activeBarriers] = spriteSet.animShorts[i][j];
						}
						else if(spriteSet.animParams[i][j] == 25459)
						{
							game.barrierDirection[game.activeBarriers] = spriteSet.animBytes[i][j];
						}
					}
					game.activeBarriers++;
				}
				else if(spriteSet.checkKeyResource(kind))
				{
					if(kind == 0)
					{
						// Records the index of the type-0 unit before unitIndex advances.
						selected = unitIndex;
					}
					if(kind == 10)
					{
						game.typeTenCount++;
					}
					else if(kind == 11)
					{
						game.typeElevenCount++;
					}
					else if(kind == 16)
					{
						game.typeSixteenCount++;
					}
					units[unitIndex] = new Sprite(kind, game);
					units[unitIndex].x = spriteSet.animFrames[i];
					units[unitIndex].y = spriteSet.animDelays[i];

					addId(kind);
					for(int j = 0; j < spriteSet.animSteps[i]; j++)
					{
						applyAttribute(i, j);
					}
					unitIndex++;
				}
			}
			for(int j = spriteSet.animCount; j < spriteSet.animCount + 5; j++)
			{
				units[j] = new Sprite((short) 0, game);
			}
			// These IDs are always loaded, even when no placed unit uses them.
			addId((short) 8);
			addId((short) 9);
			addId((short) 12);
			addId((short) 13);

			// The map animation data is released here. A later call in phase 2 would read released
			// data.
			spriteSet.releaseAnimations();
		}
		else if(game.phase < 17)
		{
			renderer.loadStaged(count, ids);
		}
		else if(game.phase == 17)
		{
			// Only slots 0 to unitIndex-1 and the five extra slots get a renderer. Map entries
			// that produced no unit leave null slots in between.
			for(int i = 0; i < unitIndex; i++)
			{
				units[i].attachTo(renderer);
				units[i].reset();
			}
			for(int j = spriteSet.animCount; j < spriteSet.animCount + 5; j++)
			{
				units[j].attachTo(renderer);
			}
			effects = new SpriteEffect[6];
			for(int i = 0; i < 6; i++)
			{
				effects[i] = new SpriteEffect(renderer, game);
			}
		}
	}

	/**
	 * Writes one map attribute onto the unit currently being built at unitIndex.
	 */
	private void applyAttribute(int i, int j)
	{
		switch(spriteSet.animParams[i][j]) {
			case -25200:
				units[unitIndex].velocity = spriteSet.animBytes[i][j];
				break;
			case -22676:
				units[unitIndex].life = spriteSet.animBytes[i][j];
				break;
			case -21850:
				units[unitIndex].velocityX = spriteSet.animShorts[i][j];
				break;
			case -16702:
				units[unitIndex].velocityY = spriteSet.animShorts[i][j];
				break;
			case -14664:
				units[unitIndex].team = spriteSet.animBytes[i][j];
				break;
			case -13029:
				units[unitIndex].cooldown = spriteSet.animBytes[i][j];
				break;
			case -12065:
				units[unitIndex].damage = spriteSet.animShorts[i][j];
				break;
			case -5993:
				units[unitIndex].attackType = spriteSet.animBytes[i][j];
				break;
			case 513:
				units[unitIndex].range = spriteSet.animShorts[i][j];
				break;
			case 8584:
				units[unitIndex].offsetY = spriteSet.animShorts[i][j];
				break;
			case 10756:
				units[unitIndex].priority = spriteSet.animBytes[i][j];
				break;
			case 19515:
				units[unitIndex].gravity = spriteSet.animBytes[i][j];
				break;
			case 25459:
				units[unitIndex].shield = spriteSet.animBytes[i][j];
				break;
			default:
				System.out.println("Attribute ID (" + spriteSet.animParams[i][j] + ") not found.");
				break;
		}
	}

	public void initLevelA()
	{
		if(game.phase == 1)
		{
			count = 0;
			// The fixed layout has 30 entries plus the 5 extra slots. Slot 0 is the player.
			unitIndex = 29;
			spriteSet.animCount = 30;
			ids = new short[15];
		}
		else if(game.phase == 2)
		{
			addId((short) 0);
			addId((short) 8);
			addId((short) 9);
			addId((short) 12);
			addId((short) 13);
			if(GraphicsUtil.randomInt(2) == 0)
			{
				addId((short) 1);
				addId((short) 2);
			}
			else
			{
				addId((short) 21);
				addId((short) 22);
			}
			for(int i = 0; i < 3; i++)
			{
				// Picks one type from each of the three groups. randomInt(400) mod the group
				// length is roughly even.
				addId(GameConstants.unitTypeGroups[i][GraphicsUtil.randomInt(400) % GameConstants.unitTypeGroups[i].length]);
			}
			addId((short) 7);
			addId((short) 20);
			addId((short) 31);
		}
		else if(game.phase < 17)
		{
			renderer.loadStaged(count, ids);
		}
		else if(game.phase == 17)
		{
			units = new Sprite[spriteSet.animCount + 5];
			units[0] = new Sprite((short) 0, game);
			units[0].attachTo(renderer);
			selected = 0;
			units[0].originX = 120;
			units[0].originY = 104;
			units[0].setFrame(5);
			units[0].visible = 1;
			units[0].layer = 6;
			units[0].maxHp = 1000;
			units[0].slot = 1000;
			units[0].bounds[2] = 20;
			units[0].bounds[3] = 22;
			for(int i = 1; i < spriteSet.animCount; i++)
			{
				units[i] = new Sprite((short) 0, game);
				units[i].attachTo(renderer);
			}
			for(int j = spriteSet.animCount; j < spriteSet.animCount + 5; j++)
			{
				units[j] = new Sprite((short) 0, game);
				units[j].attachTo(renderer);
			}
			effects = new SpriteEffect[6];
			for(int i = 0; i < 6; i++)
			{
				effects[i] = new SpriteEffect(renderer, game);
			}
		}
	}

	public void initLevelB()
	{
		if(game.phase == 1)
		{
			count = 0;
			unitIndex = 29;
			spriteSet.animCount = 30;
			ids = new short[15];
			spawnX = 240;
			spawnY = 272;
		}
		else if(game.phase == 2)
		{
			addId((short) 0);
			addId((short) 8);
			addId((short) 9);
			addId((short) 12);
			addId((short) 13);
			addId((short) 36);
			for(int i = 0; i < 3; i++)
			{
				addId(GameConstants.unitTypeGroups[i][GraphicsUtil.randomInt(400) % GameConstants.unitTypeGroups[i].length]);
			}
			addId((short) 7);
			addId((short) 20);
			addId((short) 31);
			addId((short) 10);
			addId((short) 11);
		}
		else if(game.phase < 17)
		{
			renderer.loadStaged(count, ids);
		}
		else if(game.phase == 17)
		{
			units = new Sprite[spriteSet.animCount + 5];
			units[0] = new Sprite((short) 0, game);
			units[0].attachTo(renderer);
			selected = 0;
			units[0].originX = 120;
			units[0].originY = 104;
			units[0].setFrame(5);
			units[0].visible = 1;
			units[0].layer = 6;
			units[0].maxHp = 1000;
			units[0].slot = 1000;
			units[0].bounds[2] = 20;
			units[0].bounds[3] = 22;
			for(int i = 1; i < spriteSet.animCount; i++)
			{
				units[i] = new Sprite((short) 0, game);
				units[i].attachTo(renderer);
			}
			for(int j = spriteSet.animCount; j < spriteSet.animCount + 5; j++)
			{
				units[j] = new Sprite((short) 0, game);
				units[j].attachTo(renderer);
			}
			effects = new SpriteEffect[6];
			for(int i = 0; i < 6; i++)
			{
				effects[i] = new SpriteEffect(renderer, game);
			}
		}
	}

	/**
	 * Resets a sprite to defaults, then applies per-type values. Several cases deliberately fall
	 * through.
	 */
	void configureUnit(Sprite s, short type, int x, int y)
	{
		boolean flag = true;

		s.x = x;
		s.y = y;
		s.priority = 1;
		s.life = 1;
		s.cooldown = 0;
		s.attackType = 0;
		s.team = 0;
		s.velocityY = 0;
		s.gravity = 0;
		s.velocityX = 0;
		s.damage = 0;
		s.velocity = 0;
		s.range = 0;
		s.offsetY = 0;
		switch(type)
		{
			case 1:
			case 2:
			case 21:
			case 22:
				s.attackType = 1;
				break;
			case 3:
			case 26:
			case 27:
				s.velocityX -= 200;
				s.attackType = 6;
				break;
			// Type 4 falls into 25, so its cooldown ends at 4 while type 25 gets 3.
			case 4:
				s.cooldown++;
			case 25:
				s.cooldown += 3;
				s.attackType = 4;
				if(game.mode == -2)
				{
					s.shield = 1;
					s.team = 1;
				}
				break;
			case 5:
			case 17:
			case 19:
			case 30:
				s.velocityY = -150;
				s.range = (short) (60 + GraphicsUtil.randomInt(40));
				s.offsetY = (short) GraphicsUtil.randomInt(50);
				s.cooldown = (byte) (3 + GraphicsUtil.randomInt(3));
				s.priority = 6;
				s.team = 3;
				break;
			case 6:
				s.attackType = 3;
			case 18:
				if(type == 18)
				{
					s.attackType = 8;
				}
				s.priority = 6;
				s.range = 75;
				s.offsetY = 40;
				s.cooldown = 3;
				s.team = 2;
				s.damage = 12;
				if(game.mode == -2)
				{
					s.shield = 1;
					s.team = 1;
				}
				break;
			case 7:
				s.attackType = 5;
				break;
			// Type 10 falls into 11, so its damage is 30 while type 11 gets 10.
			case 10:
				s.damage += 20;
			case 11:
				s.damage += 10;
				s.attackType = 2;
				break;
			case 20:
				s.gravity = 1;
				s.velocity = 30;
				s.velocityX = -150;
				s.velocityY = -50;
				break;
			case 31:
				s.attackType = 10;
				s.damage = 150;
				break;
			case 36:
				break;
			default:
				flag = false;
				break;
		}
		// Mode -1 places ranged units at a random x so that x plus range stays at or below 204.
		// This needs range below 172.
		if(game.mode == -1)
		{
			if(s.range > 0)
				s.x = 32 + GraphicsUtil.randomInt(172 - s.range);
		}
		else if(game.mode == -2)
		{
			if(s.team == 2)
			{
				s.x = -30;
				s.range = (short) (spawnX + 50);
				s.offsetY = (short) GraphicsUtil.randomInt(150);
			}
			else if(s.team == 3)
			{
				s.x = -30;
				s.range = (short) (spawnX + 50);
				s.offsetY = 0;
			}
			else if(s.team == 1)
			{
				s.y = spawnY + 40;
			}
		}
		// The sequence is taken from priority before setType and reset run.
		s.sequence = s.priority;
		if(flag)
		{
			s.setType(type);
			s.reset();
		}
		else
		{
			// Unknown types stay in place but are hidden.
			s.visible = 0;
		}
		if(game.mode == -2)
		{
			// In mode -2, about half of team 2 and team 3 units start in a second movement state.
			// The rest move in mode 2.
			if(GraphicsUtil.randomInt(100) < 50)
			{
				if(s.team == 2)
				{
					s.originX = (short) (spawnX + 30);
					s.action = 7;
					s.moveMode = 4;
				}
				else if(s.team == 3)
				{
					s.originX = (short) (spawnX + 30);
					s.action = 3;
					s.setFrame(7);
					s.moveMode = 4;
				}
			}
			else if(s.team == 2 || s.team == 3)
			{
				s.moveMode = 2;
			}
		}
	}
}
