/*
 * Builds one stage's sprites and effects from placement records and hands the needed animation
 * type IDs to an AnimationLoader. setStage reads a stage from the TileMap, while initLevelA and
 * initLevelB build a fixed 30-slot layout with random type choices. All three branch on
 * game.loadTick, so the caller must call the chosen one once per tick value, in order. Record data
 * flows into Sprite initial fields and into GameScreen's hint, water and flow arrays, and the IDs
 * gathered in ids are then loaded over several ticks.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Loads a stage across several calls, one per game.loadTick value. Phase 1 sizes the arrays, phase 2
 * builds units and collects type IDs, phases 3 to 16 load animations, and phase 17 wires sprites
 * to the renderer.
 */
public final class StageController
{
	public TileMap spriteSet;
	private AnimationLoader renderer;
	GameScreen game;
	/**
	 * Number of valid entries at the start of ids; the array itself can be longer.
	 */
	private int count;
	public short[] ids;
	public int mapWidth;
	public int mapHeight;
	public int tileWidth;
	public int tileHeight;
	public int tileWidthShift;
	public int tileHeightShift;
	public int layerCount;
	public boolean active;
	/**
	 * Next free slot in units while records are read. Afterwards it holds the number of units
	 * built from records.
	 */
	public int unitIndex;
	public Sprite[] units;
	/**
	 * Index of the last unit of kind 0 built from records, or 0 in the fixed levels. It starts at
	 * -1.
	 */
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
	 * Adds addID unless it is already among the first count entries, so each ID appears once. When
	 * ids is full it grows by one slot, so 15 full slots become 16. The first add writes ids[0]
	 * without a check, so ids needs at least one slot.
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

	/**
	 * Afterwards spriteSet and renderer are null, so setStage and the level builders can no longer
	 * be used.
	 */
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

	/**
	 * Tick 1 parses the stage into spriteSet and sizes ids to its record count, ATotal. Every
	 * later tick goes to initUnits.
	 */
	public void setStage(int stage)
	{
		if(game.loadTick == 1)
		{
			spriteSet.load(stage);

			count = 0;
			ids = new short[spriteSet.ATotal];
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
		if(game.loadTick == 2)
		{
			unitIndex = 0;
			// The five slots past ATotal hold spare sprites. Marker records, and records that
			// checkKeyResource rejects, build no unit, so the slots from unitIndex to ATotal - 1
			// stay null. For example, 40 records with 3 markers give units 0 to 36, nulls at 37 to
			// 39 and spares at 40 to 44.
			units = new Sprite[spriteSet.ATotal + 5];
			for(int i = 0; i < spriteSet.ATotal; i++)
			{
				kind = spriteSet.animationId[i];
				// Kinds 99, 102 and 100 are markers, not units. Their y position and attribute
				// values go into GameScreen's hint, water point and flow arrays at the current
				// count, which then rises by one.
				if(kind == 99)
				{
					game.hintY[game.hintCount] = (short) spriteSet.aniY[i];
					for(int j = 0; j < spriteSet.aniSteps[i]; j++)
					{
						// Attribute -12065 is the same ID that sets initialLink in applyAttribute.
						if(spriteSet.aniStepId[i][j] == -12065)
						{
							game.hintLine[game.hintCount] = (byte) spriteSet.aniStepData_S[i][j];
						}
					}
					game.hintCount++;
				}
				else if(kind == 102)
				{
					game.waterPointY[game.waterPointCount] = (short) spriteSet.aniY[i];
					for(int j = 0; j < spriteSet.aniSteps[i]; j++)
					{
						if(spriteSet.aniStepId[i][j] == -12065)
						{
							game.waterPointHeights[game.waterPointCount] = spriteSet.aniStepData_S[i][j];
						}
						else if(spriteSet.aniStepId[i][j] == -22676)
						{
							game.waterKind = spriteSet.aniStepData_B[i][j];
						}
					}
					game.waterPointCount++;
				}
				else if(kind == 100)
				{
					game.flowY[game.flowCount] = (short) spriteSet.aniY[i];
					for(int j = 0; j < spriteSet.aniSteps[i]; j++)
					{
						if(spriteSet.aniStepId[i][j] == -12065)
						{
							game.flowHeight[game.flowCount] = spriteSet.aniStepData_S[i][j];
						}
						else if(spriteSet.aniStepId[i][j] == 25459)
						{
							game.flowDirection[game.flowCount] = spriteSet.aniStepData_B[i][j];
						}
					}
					game.flowCount++;
				}
				else if(spriteSet.checkKeyResource(kind))
				{
					if(kind == 0)
					{
						selected = unitIndex;
					}
					// Kinds 10, 11 and 16 each raise one GameScreen counter per placed unit.
					if(kind == 10)
					{
						game.killThresholdA++;
					}
					else if(kind == 11)
					{
						game.killThresholdB++;
					}
					else if(kind == 16)
					{
						game.killThresholdC++;
					}
					units[unitIndex] = new Sprite(kind, game);
					units[unitIndex].homeX = spriteSet.aniX[i];
					units[unitIndex].homeY = spriteSet.aniY[i];

					addId(kind);
					for(int j = 0; j < spriteSet.aniSteps[i]; j++)
					{
						applyAttribute(i, j);
					}
					// applyAttribute writes into units[unitIndex], so unitIndex must rise only
					// after all of this record's steps are applied.
					unitIndex++;
				}
			}
			for(int j = spriteSet.ATotal; j < spriteSet.ATotal + 5; j++)
			{
				units[j] = new Sprite((short) 0, game);
			}
			// Types 8, 9, 12 and 13 are added even when no record uses them, so their animations
			// always load. The fixed levels add the same four.
			addId((short) 8);
			addId((short) 9);
			addId((short) 12);
			addId((short) 13);

			spriteSet.releaseAnimations();
		}
		else if(game.loadTick < 17)
		{
			renderer.loadStaged(count, ids);
		}
		else if(game.loadTick == 17)
		{
			// Only slots 0 to unitIndex - 1 and the spares are touched, which skips the null slots
			// left by marker records. The spares are attached but not reset.
			for(int i = 0; i < unitIndex; i++)
			{
				units[i].attachTo(renderer);
				units[i].reset();
			}
			for(int j = spriteSet.ATotal; j < spriteSet.ATotal + 5; j++)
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
	 * Maps one attribute step of record i to a Sprite initial field, reading whichever data array,
	 * byte or short, matches that field. Unknown IDs are printed and skipped. The value goes to
	 * units[unitIndex], so this is valid only while that unit is being built.
	 */
	private void applyAttribute(int i, int j)
	{
		switch(spriteSet.aniStepId[i][j]) {
			case -25200:
				units[unitIndex].initialSpawnPeriod = spriteSet.aniStepData_B[i][j];
				break;
			case -22676:
				units[unitIndex].initialStatus = spriteSet.aniStepData_B[i][j];
				break;
			case -21850:
				units[unitIndex].initialTouchEffect = spriteSet.aniStepData_S[i][j];
				break;
			case -16702:
				units[unitIndex].initialContactEffect = spriteSet.aniStepData_S[i][j];
				break;
			case -14664:
				units[unitIndex].initialMoveMode = spriteSet.aniStepData_B[i][j];
				break;
			case -13029:
				units[unitIndex].initialMoveSpeed = spriteSet.aniStepData_B[i][j];
				break;
			case -12065:
				units[unitIndex].initialLink = spriteSet.aniStepData_S[i][j];
				break;
			case -5993:
				units[unitIndex].initialCategory = spriteSet.aniStepData_B[i][j];
				break;
			case 513:
				units[unitIndex].initialPathLength = spriteSet.aniStepData_S[i][j];
				break;
			case 8584:
				units[unitIndex].initialPathOffset = spriteSet.aniStepData_S[i][j];
				break;
			case 10756:
				units[unitIndex].initialSequence = spriteSet.aniStepData_B[i][j];
				break;
			case 19515:
				units[unitIndex].initialSpawnKind = spriteSet.aniStepData_B[i][j];
				break;
			case 25459:
				units[unitIndex].initialVariant = spriteSet.aniStepData_B[i][j];
				break;
			default:
				System.out.println("Attribute ID (" + spriteSet.aniStepId[i][j] + ") not found.");
				break;
		}
	}

	/**
	 * Builds a fixed layout with no map file: 30 record slots and room for 15 IDs. Tick 2 adds 13
	 * distinct IDs, since no group member equals a fixed ID, so the array never grows.
	 */
	public void initLevelA()
	{
		if(game.loadTick == 1)
		{
			count = 0;
			unitIndex = 29;
			spriteSet.ATotal = 30;
			ids = new short[15];
		}
		else if(game.loadTick == 2)
		{
			addId((short) 0);
			addId((short) 8);
			addId((short) 9);
			addId((short) 12);
			addId((short) 13);
			// Picks one of two type pairs, 1 and 2 or 21 and 22. configureUnit gives all four of
			// these types category 1.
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
				addId(GameConstants.unitTypeGroups[i][GraphicsUtil.randomInt(400) % GameConstants.unitTypeGroups[i].length]);
			}
			addId((short) 7);
			addId((short) 20);
			addId((short) 31);
		}
		else if(game.loadTick < 17)
		{
			renderer.loadStaged(count, ids);
		}
		else if(game.loadTick == 17)
		{
			// Only unit 0 gets fixed values here. Slots 1 onward and the five spares are kind-0
			// sprites attached to the renderer with no further setup.
			units = new Sprite[spriteSet.ATotal + 5];
			units[0] = new Sprite((short) 0, game);
			units[0].attachTo(renderer);
			selected = 0;
			units[0].originX = 120;
			units[0].originY = 104;
			units[0].setFrame(5);
			units[0].status = 1;
			units[0].layer = 6;
			units[0].maxHp = 1000;
			units[0].slot = 1000;
			units[0].bounds[2] = 20;
			units[0].bounds[3] = 22;
			for(int i = 1; i < spriteSet.ATotal; i++)
			{
				units[i] = new Sprite((short) 0, game);
				units[i].attachTo(renderer);
			}
			for(int j = spriteSet.ATotal; j < spriteSet.ATotal + 5; j++)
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
	 * Follows the same flow as initLevelA, but adds type 36 in place of the random pair and types
	 * 10 and 11 at the end, 14 IDs in all. It also sets a 240 by 272 map size, which configureUnit
	 * uses in mode -2.
	 */
	public void initLevelB()
	{
		if(game.loadTick == 1)
		{
			count = 0;
			unitIndex = 29;
			spriteSet.ATotal = 30;
			ids = new short[15];
			mapWidth = 240;
			mapHeight = 272;
		}
		else if(game.loadTick == 2)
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
		else if(game.loadTick < 17)
		{
			renderer.loadStaged(count, ids);
		}
		else if(game.loadTick == 17)
		{
			units = new Sprite[spriteSet.ATotal + 5];
			units[0] = new Sprite((short) 0, game);
			units[0].attachTo(renderer);
			selected = 0;
			units[0].originX = 120;
			units[0].originY = 104;
			units[0].setFrame(5);
			units[0].status = 1;
			units[0].layer = 6;
			units[0].maxHp = 1000;
			units[0].slot = 1000;
			units[0].bounds[2] = 20;
			units[0].bounds[3] = 22;
			for(int i = 1; i < spriteSet.ATotal; i++)
			{
				units[i] = new Sprite((short) 0, game);
				units[i].attachTo(renderer);
			}
			for(int j = spriteSet.ATotal; j < spriteSet.ATotal + 5; j++)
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
	 * Resets every initial field to a default (sequence and status 1, the rest 0), applies
	 * per-type values, then adjusts the start position by game.mode. Known types then get setType
	 * and reset. An unknown type only gets status 0, and setType is not called.
	 */
	void configureUnit(Sprite s, short type, int x, int y)
	{
		boolean knownType = true;

		s.homeX = x;
		s.homeY = y;
		s.initialSequence = 1;
		s.initialStatus = 1;
		s.initialVariant = 0;
		s.initialMoveSpeed = 0;
		s.initialCategory = 0;
		s.initialMoveMode = 0;
		s.initialContactEffect = 0;
		s.initialSpawnKind = 0;
		s.initialTouchEffect = 0;
		s.initialLink = 0;
		s.initialSpawnPeriod = 0;
		s.initialPathLength = 0;
		s.initialPathOffset = 0;
		switch(type)
		{
			case 1:
			case 2:
			case 21:
			case 22:
				s.initialCategory = 1;
				break;
			case 3:
			case 26:
			case 27:
				s.initialTouchEffect -= 200;
				s.initialCategory = 6;
				break;
			// Type 4 falls into 25, so its move speed ends at 4 while type 25 gets 3.
			case 4:
				s.initialMoveSpeed++;
			case 25:
				s.initialMoveSpeed += 3;
				s.initialCategory = 4;
				if(game.mode == -2)
				{
					s.initialVariant = 1;
					s.initialMoveMode = 1;
				}
				break;
			case 5:
			case 17:
			case 19:
			case 30:
				s.initialContactEffect = -150;
				s.initialPathLength = (short) (60 + GraphicsUtil.randomInt(40));
				s.initialPathOffset = (short) GraphicsUtil.randomInt(50);
				s.initialMoveSpeed = (byte) (3 + GraphicsUtil.randomInt(3));
				s.initialSequence = 6;
				s.initialMoveMode = 3;
				break;
			// Type 6 sets category 3 and falls into 18, which overrides it to 8 only for type 18.
			// Both types then share the path settings below.
			case 6:
				s.initialCategory = 3;
			case 18:
				if(type == 18)
				{
					s.initialCategory = 8;
				}
				s.initialSequence = 6;
				s.initialPathLength = 75;
				s.initialPathOffset = 40;
				s.initialMoveSpeed = 3;
				s.initialMoveMode = 2;
				s.initialLink = 12;
				if(game.mode == -2)
				{
					s.initialVariant = 1;
					s.initialMoveMode = 1;
				}
				break;
			case 7:
				s.initialCategory = 5;
				break;
			// Type 10 falls into 11, so its value is 30 while type 11 gets 10.
			case 10:
				s.initialLink += 20;
			case 11:
				s.initialLink += 10;
				s.initialCategory = 2;
				break;
			case 20:
				s.initialSpawnKind = 1;
				s.initialSpawnPeriod = 30;
				s.initialTouchEffect = -150;
				s.initialContactEffect = -50;
				break;
			case 31:
				s.initialCategory = 10;
				s.initialLink = 150;
				break;
			case 36:
				break;
			default:
				knownType = false;
				break;
		}
		// Mode -1 places ranged units at a random x so that x plus path length stays at or below 204.
		// This needs a path length below 172.
		if(game.mode == -1)
		{
			// Types 6 and 18 have a path length of 75, so homeX becomes 32 plus randomInt(97).
			if(s.initialPathLength > 0)
				s.homeX = 32 + GraphicsUtil.randomInt(172 - s.initialPathLength);
		}
		else if(game.mode == -2)
		{
			// Move modes 2 and 3 start 30 pixels left of the map with a path 50 wider than the
			// map, 290 for a width of 240. Move mode 1 starts 40 below the map, at 312 for a
			// height of 272.
			if(s.initialMoveMode == 2)
			{
				s.homeX = -30;
				s.initialPathLength = (short) (mapWidth + 50);
				s.initialPathOffset = (short) GraphicsUtil.randomInt(150);
			}
			else if(s.initialMoveMode == 3)
			{
				s.homeX = -30;
				s.initialPathLength = (short) (mapWidth + 50);
				s.initialPathOffset = 0;
			}
			else if(s.initialMoveMode == 1)
			{
				s.homeY = mapHeight + 40;
			}
		}
		// The sequence is taken from initialSequence before setType and reset run.
		s.sequence = s.initialSequence;
		if(knownType)
		{
			s.setType(type);
			s.reset();
		}
		else
		{
			s.status = 0;
		}
		// This block runs after setType and reset, so the values it sets are the ones the unit
		// starts with.
		if(game.mode == -2)
		{
			// In mode -2, about half of move mode 2 and 3 units start at variant 4.
			// The rest take variant 2.
			if(GraphicsUtil.randomInt(100) < 50)
			{
				if(s.initialMoveMode == 2)
				{
					s.originX = mapWidth + 30;
					s.pathStep = 7;
					s.variant = 4;
				}
				else if(s.initialMoveMode == 3)
				{
					s.originX = mapWidth + 30;
					s.pathStep = 3;
					s.setFrame(7);
					s.variant = 4;
				}
			}
			else if(s.initialMoveMode == 2 || s.initialMoveMode == 3)
			{
				s.variant = 2;
			}
		}
	}
}
