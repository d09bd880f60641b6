/*
 * Holds one playable level. It loads the tile sheet, background, tile map and a text list of
 * object records, builds the level's actors from those records, paints and updates them each
 * frame, reacts to numbered events and plays short scripted intro scenes. loadLevel must run
 * before resetState or buildLevel, because buildLevel parses levelText line by line with
 * nextDataLine, dropFirstLine, parseNumber and skipToken and creates one actor per record. A start
 * position, the player's flags and the objective flags are saved in fields, so a later rebuild
 * keeps the saved start instead of the file's. Positions carry 8 fractional bits, so 10 px is
 * 2560, and one camera step of 0x8000 is 128 px.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class LevelScene extends TileMap
{
	/**
	 * Holds the j passed to the latest buildLevel; resetState passes 0.
	 */
	int buildIndex;
	/**
	 * Raw level records, one byte per char and one record per line; the parser skips lines that
	 * are blank or start with ';'.
	 */
	String levelText;
	
	/**
	 * Shared by all instances and replaced with a zeroed array by each constructor; buildLevel
	 * restores entries 0..3 from savedCounters, and event 400 adds one to entry 3.
	 */
	static short[] counters;
	/**
	 * Flag word the player gets on each rebuild: 1 if M3 of the start record that first set startX
	 * was nonzero, else 0.
	 */
	int savedFlags;
	/**
	 * Start position in fixed point; -1 in both means none saved, and event 500 puts that back so
	 * the next build takes the record's own start.
	 */
	int startX;
	int startY;
	/**
	 * Copied into counters 0..3 on a rebuild that has a saved start; resetState zeroes it.
	 */
	short[] savedCounters;
	short[] slots;
	/**
	 * Six (id, value) pairs, id at the even index and value at the odd one; a sentry whose M3
	 * matches an id takes the pair's value as its triggered state.
	 */
	short[] triggerTable;
	/**
	 * Three objective flags copied into objectivesDone on a rebuild that has a saved start.
	 */
	boolean[] savedTriggers;
	 /**
	  * Chooses the runPhase script; values outside 1..6 end it at once.
	  */
	 byte phase;
	
	/**
	 * Static, so shared by every LevelScene; resetState and onRemove drop both references.
	 */
	static Image cacheImageA;
	static Image cacheImageB;
	
	static byte stateByte;
	
	/**
	 * Up to five actors drawn by runPhase; once a script has run its setup frame, slot 0 is
	 * GameCanvas.player.
	 */
	Actor[] cutscene;

	/**
	 * iAct picks the cutscene runPhase plays. GameCanvas.player.next points here before
	 * GameCanvas.player.dispose() runs.
	 */
	LevelScene(int iAct)
	{
		this.phase = (byte)iAct;				
		// Registers this scene as the current mission, which onEvent and buildLevel reach through
		// GameCanvas.instance.mission.
		GameCanvas.instance.mission = this;		
		counters = new short[6];

		// -1 marks no saved start, so the first player record with a position sets it.
		startX = startY = -1;

		slots = new short[12];
		triggerTable = new short[12];
		
		savedCounters = new short[6];
		savedTriggers = new boolean[3];
		for(int ss = 0; ss < slots.length; ss++)
		{
			slots[ss] = -1;
		}
		for(int ss = 0; ss < 6; ss++)
		{
			// Ids start at -1 and values at 0, so while the table is as left here no sentry
			// matches an entry.
			triggerTable[ss * 2] = (short)-1;
			triggerTable[ss * 2 + 1] = (short)0;
		}	
		
		stateByte = 0;
		GameCanvas.player.next = this;
		GameCanvas.player.dispose();
		// buildLevel sets yOffset back to 0 once the level is built.
		yOffset = 31;

		cutscene = null;
	
	}
	
	final void loadLevelImage(int i)
	{
		try
		{
			// A missing sheet is ignored and the previous tileSheet stays.
			tileSheet = Image.createImage("/l" + i + ".png");
		}
		catch (Exception e)
		{
		}
		
		try
		{
			// Levels 3 and 4 share one background; other levels keep whatever background was set
			// before, and only a failed load clears it.
			switch(i)
			{
			case 3:
			case 4:
				background = Image.createImage("/l3s.png");
				break;
				
			case 5:
				background = Image.createImage("/l5s.png");
				break;						
			}
						
		}
		catch (Exception e)
		{
			background = null;
		}		
	}

	
	
	final void loadLevel(int i)
	{
	
		// Resource i - 1 holds the tile map for level i, so level 1 reads resource 0.
		load(GameCanvas.readResource(0 + i - 1));			//tile mappa
		for(int a = 0; a < paletteSize; a++)
		{
			// Normalizes palette entries: zero stays zero; an entry with any low six bits set
			// keeps its top two bits and gets 0x28 in the low six, so 0x45 becomes 0x68; an entry
			// with only top bits set, such as 0xC0, becomes 0.
			if( palette[ a ] != 0x00 )
				if( ( palette[ a ] & 0x3F ) != 0x00  )					// 3F = 00111111
				{
					palette[ a ] &= ~0x3F;
					palette[ a ] |= 0x28;										
				}
				else
				{
					palette[ a ] = 0x00;
				}				
		}
		
		byte[] levelTxt = null;
		levelText = "";
		// Resource i + 5 holds the record text for level i, so level 1 reads resource 6.
		levelTxt = GameCanvas.readResource(6 + i - 1);
		for(int a = 0; a < levelTxt.length; a++)
		{
			levelText+= (char)levelTxt[a];	
		}
		levelTxt = null;
	}
		

	final void resetState(int iCameraX)
	{
		/*Always call GC before allocating lots of memory*/
		cacheImageA = null;	
		cacheImageB = null;		
		
		System.gc();
		
		int a;
		{
			// All six counters and saved counters are zeroed before the build, so a build with a
			// saved start copies zeros back into counters 0..3.
			for(a = 0; a < 6; a++)
			{
				counters[a] = 0;
				savedCounters[a] = 0;
			}
		}
		
		buildLevel(0);		
		// scrollOffset takes iCameraX, and onEvent reads it as a mission number: briefingTexts row
		// scrollOffset - 1 and next mission scrollOffset + 1, so it must be at least 1 when events
		// 501..503 fire.
		GameCanvas.instance.scrollOffset = iCameraX;					
	}

	final void onRemove()
	{
		// Each sprite's own onRemove runs before its slot is cleared. Afterwards sprites is null,
		// and paint and update index it without a check, so neither may run until sprites is set
		// again.
		if ( sprites != null )
		{
			for ( int i = 0; i < sprites.length; i++ )
			{
				if ( sprites[ i ] != null )
				{
					sprites[ i ].onRemove();
				}
				sprites[ i ] = null;
				
				System.gc();
			}
			sprites = null;
		}
		
		// Dropping these references lets the final gc reclaim the level's map, images and text.
		if ( palette != null )
		{
			palette = null;
		}		
		if ( tiles != null )
		{
			tiles = null;
		}
		if ( cacheImageB != null )
		{
			cacheImageB = null;
		}			
		if ( cacheImageA != null )
		{
			cacheImageA = null;
		}				
		if ( tileSheet != null )
		{
			tileSheet = null;
		}					
		if ( buffer != null )
		{
			buffer = null;
		}						
		if ( levelText != null )
		{
			levelText = null;
		}
		if ( background != null )
		{
			background = null;
		}			
					
		
		System.gc();	
	}
	
	final void paint(Graphics g)
	{
		// Index of a sprite in state -10; if there are several, the last wins. Its overlay is
		// drawn after the loop, so it lies over every sprite.
		int checkX = -1;

		super.paint(g);
		int a;
		
		{
			// Assumes 64 slots. Sprites with flag bit 5 set, and GameCanvas.player itself, are
			// drawn even when inactive.
			for(a = 0; a < 64; a++)
			{
				if((sprites[a] != null))
				{
					if((sprites[a].isActive()) || ((sprites[a].flags & 1 << 5) != 0) || sprites[a] == GameCanvas.player)
					{
						if(sprites[a].state == -10)
						{
							checkX = a;								
						}

						sprites[a].paint(g);
					}					
				}
			}		
		}
		if(checkX >= 0)
		{
			sprites[checkX].paintOverlay(g);
		}
		int iSlot = -1;	

	}

	/**
	 * Returns the first line of str that, after leading spaces and tabs, is non-empty and does not
	 * start with ';', from its first visible char up to but not including the newline. For "  ;
	 * x\n  5 6\nrest" it returns "5 6". It never shortens str; dropFirstLine removes the same
	 * line, and together they step buildLevel through the records.
	 */
	private final String nextDataLine(String str)
	{
		final int NEWLINE = '\n';
		final char SPACE = ' ';
		final char TAB = '\t';
		final char COMMENT = ';';
		
		String src = str;
		int nextPos = 0, pos, nextTab, limitTab;

		boolean found = false, stop = false;
		
		// The test is by reference, so it matches the literal "" that dropFirstLine returns; every
		// empty result of these helpers is that literal, and buildLevel's loop test relies on it
		// too.
		if(src == "") 
		{
			return "";
		}
		
		while(!found)
		{
			// limitTab is the end of the current line, or the string's end for the last line, in
			// which case stop ends the search after that line.
			limitTab = src.indexOf(NEWLINE, nextPos);
			nextTab = nextPos;
			
			if(limitTab == -1) 
			{
				limitTab = src.length();
				stop = true;
			}
			else
			{
				nextPos = limitTab + 1;
			}
			
			// charAt is read before the bounds test, so an empty last line, such as one after a
			// comment line ending the text with a newline, reads one past the end and throws;
			// buildLevel's loop catches that and ends the data there.
			while(
				(src.charAt(nextTab) == SPACE 
				|| src.charAt(nextTab) == TAB)
				&& nextTab < limitTab) 
			{
				nextTab++;
			}
			
			if(src.charAt(nextTab) != COMMENT && nextTab < limitTab) 
			{
				return src.substring(nextTab, limitTab);
			}
			
			if(stop)
			{
				return "";
			}
		}
		return "";
	}
	
	/**
	 * Drops lines up to and including the first one not blank and not starting with ';' and returns
	 * the rest.
	 * Returns "" when no newline remains or the newline is the last char.
	 */
	private final String dropFirstLine(String str)
	{
		final int NEWLINE = '\n';
		final char COMMENT = ';';
		
		String src = str;
		boolean found = false, stop = false;
		int pos = 0;
		
		src.trim();
		if(src == "") 
		{
			return "";
		}
		while(!found && !stop)
		{
			pos = src.indexOf(NEWLINE);
			if(pos == -1) 
			{
				return "";
			}
			else if(src.length() - pos <= 1)
			{
				return "";
			}
			else
			{
				// Example: "; c\n1 2\n3 4" drops the comment line, then drops "1 2" and returns "3
				// 4", the text right after the line nextDataLine returned.
				String line = src.substring(0, pos);
				src = src.substring(pos + 1, src.length());
				line = line.trim();
				if(line.length() > 0 && line.charAt(0) != COMMENT) 
				{
					found = true;
				}
			}
		}
		return src;
	}
	
	/**
	 * Parses the leading token of str as an int: "12 -3 5" gives 12, and an empty or non-numeric
	 * token gives 0, so fields missing from a record read as 0.
	 */
	private final int parseNumber(String str)
	{
		final char SPACE = ' ';
		final char TAB = '\t';
		final char NEW = '\n';
		
		String src = str;
		int pos = 0, MAXLEN;
		
		src = src.trim();
		if(src == "") 
		{
			return 0;
		}
		MAXLEN = src.length();
		while(pos < MAXLEN && src.charAt(pos) != SPACE && src.charAt(pos) != TAB && src.charAt(pos) != NEW) 
		{
			pos++;
		}
		String ns = src.substring(0, pos);
		
		int res;
		try
		{
			res = Integer.parseInt(ns);
		}
		catch(Exception e)
		{
			res = 0;
		}
		
		return res;
	}
	
	/**
	 * Returns the text after the first space or tab of the trimmed str, so "12 -3 5" gives "-3 5";
	 * with no separator, or with a newline first, it returns "". A doubled separator leaves a
	 * leading blank, which the next trim removes.
	 */
	private final String skipToken(String str)
	{
		final char SPACE = ' ';
		final char TAB = '\t';
		final char NEW = '\n';
		
		String src = str;
		int pos = 0;
		char c;
		
		src = src.trim();
		while(true)
		{
			try
			{
				c = src.charAt(pos);
			}
			catch(Exception e)
			{
				return "";
			}			
			if(c == TAB || c == SPACE) 
			{
				return src.substring(pos + 1, src.length());
			}
			else if(c == NEW) 
			{
				return "";
			}
			else
			{
				pos++;
			}
		}
	}	
	
	
	/*buildLevel*/
	final void buildLevel(int j)
	{
				
		// Record type numbers in the first field; 11, 12 and values above 19 have no case, so such
		// records add nothing.
		final int TYPE_PLAYER = 0;
		final int TYPE_LIFT = 1;
		final int TYPE_MINE = 2;
		final int TYPE_DELAYLIFT = 3;
		final int TYPE_PATROLLER = 4;
		final int TYPE_FLEAMAN = 5;
		final int TYPE_TROOPS_OLD_OLD = 6;		
		final int TYPE_TROOPS = 7;
		final int TYPE_TURRET = 8;
		final int TYPE_TRAINER_OLD = 9;
		final int TYPE_SIRENA = 10;		
		final int TYPE_CHECKPOINT = 13;
		final int TYPE_UFO = 14;
		final int TYPE_UFOSPARMOTE = 15;	
		final int TYPE_PATROLLER2 = 16;	
		final int TYPE_FESTA = 17;	
		final int TYPE_EXPLOSIONS = 18;	
		final int TYPE_TRIGGER = 19;	
		
		String src = levelText;
		
		dispose();

		
		// line holds the current record and next the text after it; each pass parses line and then
		// advances both.
		String line = nextDataLine(src);
		String next = dropFirstLine(src);

		int type, M1, M2, M3, M4, M5, M6, M7;

		int difficulty;
		String tmp;

		while(line != "")
		{
			// A record is eight whitespace-separated integers, type and then M1..M7. For "4 10 20
			// 150" type is 4, M1 is 10, M2 is 20, M3 is 150 and the rest are 0.
			type = parseNumber(line);
			tmp = skipToken(line);	
			M1 = parseNumber(tmp);
			tmp = skipToken(tmp);	
			M2 = parseNumber(tmp);
			tmp = skipToken(tmp);	
			M3 = parseNumber(tmp);
			tmp = skipToken(tmp);	
			M4 = parseNumber(tmp);
			tmp = skipToken(tmp);	
			M5 = parseNumber(tmp);
			tmp = skipToken(tmp);	
			M6 = parseNumber(tmp);
			tmp = skipToken(tmp);	
			M7 = parseNumber(tmp);
			tmp = skipToken(tmp);
			difficulty = M7;
			
				
			// M7 is the difficulty the record needs; above the saved difficulty its type becomes
			// -1, which no case matches, so the record is skipped.
			if(difficulty > GameCanvas.instance.savedDifficulty)
			{
				type = -1;					
			}			
			
			
			int ss;
			
			{
				// This reset and the restore below repeat for every record, so each record starts
				// with objectivesDone cleared or, with a saved start, copied from savedTriggers.
				for(ss=0;ss < 3; ss++)
				{
					GameCanvas.instance.objectivesDone[ss] = false;
				}

			}
			
			if(startX != -1 || startY != -1)
			{
				
				{
					// Only counters 0..3 are restored; 4 and 5 keep their values.
					for(ss = 0; ss < 4; ss++)
					{
						counters[ss] = savedCounters[ss];
					}
				}
				for(ss = 0; ss < 3; ss++)
				{
					GameCanvas.instance.objectivesDone[ss] = savedTriggers[ss];		
				}				
	
			
			}
			
		
			switch(type)
			{
				case TYPE_PLAYER:
				{
					// Shifting left by 8 turns M1 = 10 into x 2560. A line with both values 0 adds
					// nothing, and a saved checkpoint start is kept. The first start saves M3's
					// facing with it.
					if(M1 != 0 || M2 != 0)
					{
						if(startX == -1 && startY == -1)
						{
							startX = M1 << 8;
							startY = M2 << 8;
							savedFlags = M3 != 0 ? 1 : 0;
						}
						
						GameCanvas.player.x = startX;
						GameCanvas.player.y = startY;									
						GameCanvas.player.fallStartY = groundY;
						addSprite(GameCanvas.player, false);
						if (M3 != 0)
						{
							GameCanvas.player.flags |= 1 << 0;												
						}						
						// The block above never leaves both starts at -1, so this always runs and
						// replaces every flag bit of the player with savedFlags, the facing saved
						// with the first start.
						if(startX != -1 || startY != -1)
						{							
							GameCanvas.player.flags = savedFlags;
						}							
					 }
					break;
				}
				
			case TYPE_LIFT:
			{					
				new Lift(11, this, M1, M2, M3, M4, M5, M6 != 0);
				break;
			}
				
			case TYPE_MINE:
			{
				new Mine(13, this, M1, M2, M3, M4);
				break;
			}
				
			case TYPE_DELAYLIFT:
			{
				new Actor(4, new Patroller(4, this, M1, M2, M3, M4, M5), 0, 0, (byte)31, true);
				break;
			}
				
			case TYPE_PATROLLER:
			{
				Sentry sentry = new Sentry(5, this, M1, M2, M3);
				// restore the stored state of a linked trigger (ids 100..199)
				if(M3 >= 100 && M3 <= 199)
				{
					// Scans all six pairs; if several ids match, the last one sets triggered.
					for(ss = 0; ss < triggerTable.length / 2; ss++)
					{
						if(triggerTable[ss * 2 + 0] == M3)
						{
							sentry.triggered = triggerTable[ss * 2 + 1] != 0;
						}
					}
				}
				break;
			}
				
			case TYPE_FLEAMAN:
			{
				new Monster(12, this, M1, M2, M3, M4, M5, M6 != 0);
				break;
			}
				
			case TYPE_TROOPS_OLD_OLD:
			{
				new OldTroops(2, this, M1, M2, (byte)31);
				break;
			}	
			
			case TYPE_TROOPS:
			{
				new Troops(1, this, M1, M2, (byte)31);
				break;
			}
				
			case TYPE_TURRET:
			{							
				new Turret(3, this, M1, M2, (byte)31);
				break;
			}
				
			case TYPE_TRAINER_OLD:
			{
				new Trainer(7, this, M1, M2, M3);
				break;
			}
				
			case TYPE_SIRENA:
			{
				new Siren(this, GameCanvas.player, M1, M2, M3, M4, M5, true);
				break;
			}	
				
			case TYPE_CHECKPOINT:
			{
				new Checkpoint(this, GameCanvas.player, M1, M2, M3, M4, M5, M6);
				break;
			}	
			
			case TYPE_UFO:
			{
				new Guard(14, this, M1, M2, M3);
				break;
			}
				
			case TYPE_UFOSPARMOTE:
			{
				new UfoLauncher(17, this, M1, M2, M3, M4, M5);
				break;
			}
				
			case TYPE_PATROLLER2:
			{
				new Patroller2(15, this, M1, M2, M3, M4, M5);
				break;
			}	
			
			case TYPE_FESTA:
			{
				new Festa(16, this, M1, M2, M3, M4);
				break;
			}	
			
			case TYPE_EXPLOSIONS:
			{
				new Actor(18, this, M1, M2, (byte)31);
				break;
			}	
				
			case TYPE_TRIGGER:
			{						

				// An M4 from 501 up names objective M4 - 501 while that index lies inside
				// objectivesDone, so 502 is index 1; once that objective is done the trigger is
				// not built again and cannot fire twice across rebuilds. Other M4 values always
				// build it.
				if(!(M4 - 501 >= 0 && M4 - 501 < GameCanvas.instance.objectivesDone.length && GameCanvas.instance.objectivesDone[M4 - 501])) 
				{	
						new TriggerObject(TYPE_TRIGGER, this, M1, M2, M3, M4);
				}					
				break;
			}				
		}


		
			// If parsing the remaining text throws, the loop ends as if no line were left; see
			// nextDataLine.
			try
			{
				line = nextDataLine(next);
				next = dropFirstLine(next);
			}
			catch(Exception e)
			{ 
				line = "";
			}
		}
		
		if(cacheImageA != null)
		{
			cacheImageA = null;
		}
		buildIndex = j;
		
		yOffset = 0;

		// + binds tighter than &, so x + 512 is rounded down to a multiple of 0x8000: x = 40960
		// gives 41472, then 32768, one camera step. y - 4096 is rounded down the same way.
		scrollTo(-(GameCanvas.player.x + 512 & ~0x7fff), -(GameCanvas.player.y - 4096 & ~0x7fff));
		
		// firstShot is false only while a throwaway bullet is built, and that bullet is taken out
		// of the mission before firstShot is set to true.
		Bullet.firstShot = false;
		Bullet temp = new Bullet(GameCanvas.player, 0, 0, true, false);
		GameCanvas.instance.mission.removeSprite(temp);
		Bullet.firstShot = true;		
	}
	
	final void onEvent(int event)
	{
		int a;
		
		// Events 100..199 go to the first sprite in state (1 << 24) + 1 whose int 0 equals the
		// event: its int 3 becomes 1, it becomes targetActor, and flag bit 5 keeps it painted and
		// updated while inactive.
		if(event >= 100 && event <= 199)
		{
			for(a = 0; a < 64; a++)
			{
				if((GameCanvas.instance.mission.sprites[a] != null))
				{					
					if(GameCanvas.instance.mission.sprites[a].state == (1 << 24) + 1)						
					{
						Actor actor = (Actor)GameCanvas.instance.mission.sprites[a];
						
						if(actor.getInt(0) == event)
						{
							actor.setInt(3, 1);
							GameCanvas.instance.targetActor = (Guard)actor;
							actor.flags |= 1 << 5;
																											
							break;
						}
					}
				}
			}
			return;
		}
		

		else if(event == 200 && event <= 299)
		{				
			return;
		}
				
		else if(event >= 300 && event <= 399)
		{
			// Events 300..399 go to the first sprite in state 1 << 25 whose int 2 equals the
			// event; it becomes activePatroller and gains flag bit 5.
			for(a = 0; a < 64; a++)
			{
				if((GameCanvas.instance.mission.sprites[a] != null))
				{
					// + binds tighter than <<, so the state tested is 1 << 25.
					if( GameCanvas.instance.mission.sprites[a].state ==  1 << 25 + 0)		
					{
						Actor actor = (Actor)GameCanvas.instance.mission.sprites[a];
						
						if(actor.getInt(2) == event)
						{
							GameCanvas.instance.activePatroller = (Patroller)actor;
							
							actor.flags |= 1 << 5;						
													
							// int 3 steps from 0 or 5 to 1 and from 2 or 3 to 4; other values
							// stay.
							switch(actor.getInt(3))
							{
							case 0:
							case 5:
								actor.setInt(3, 1);
								break;							
							case 2:
							case 3:
								actor.setInt(3, 4);
								break;
							}
						
							break;
						}
					}
				}
			}
			return;
		}				
		else if(event == 400)
		{
			GameCanvas.player.bonusTimer = 155;
			counters[3] += 1;
		}
		
		else if(event == 500)
		{
			// Ends the level only once all three objectives are done. It moves to mission
			// scrollOffset + 1 (2 gives 3) through screen state 10 and clears the saved start, so
			// the next build uses its own start record.
			if(!GameCanvas.instance.objectivesDone[0] || !GameCanvas.instance.objectivesDone[1] || !GameCanvas.instance.objectivesDone[2])
			{
				return;						
			}
			
			GameCanvas.instance.selectedMission = GameCanvas.instance.scrollOffset + 1;
			GameCanvas.instance.stateTimer = 0;
			GameCanvas.screenState = 10;
			startX = -1;
			startY = -1;			
			return;
		}
		
		else if(event == 501)
		{

				
			// Events 501..503 each mark one objective, the first time only. Its message is column
			// 2, 3 or 4 of briefingTexts row scrollOffset - 1; an empty message marks the
			// objective without leaving play, and a non-empty one switches to screen state 8.
			if(GameCanvas.instance.objectivesDone[0])
			{			
				return;
			}
			
			
			GameCanvas.instance.objectivesDone[0] = true;
			
			
			if(GameCanvas.briefingTexts[GameCanvas.instance.scrollOffset - 1][2].length() == 0)
			{
				return;
			}			
			
			
			
			GameCanvas.instance.stateTimer = -1;
			GameCanvas.screenState = 8;
			
		}
		
		else if(event == 502)
		{

			{
				if(GameCanvas.instance.objectivesDone[1])
				{			
					return;
				}
				String[] text = GameCanvas.briefingTexts[GameCanvas.instance.scrollOffset - 1];
				
				
				GameCanvas.instance.objectivesDone[1] = true;
	
				
				if(text[3].length() == 0)
				{
					return;
				}			
				
				
				
				GameCanvas.instance.stateTimer = -1;
				GameCanvas.screenState = 8;
			}			
		}
		
		else if(event == 503)
		{

			{
				if(GameCanvas.instance.objectivesDone[2])
				{			
					return;
				}
				String[] text = GameCanvas.briefingTexts[GameCanvas.instance.scrollOffset - 1];
				
				
				GameCanvas.instance.objectivesDone[2] = true;
	
				
				if(text[4].length() == 0)
				{
					return;
				}			
				
				
				
				GameCanvas.instance.stateTimer = -1;
				GameCanvas.screenState = 8;
			}			
		}
		
	}
	
	/**
	 * Plays one frame of intro cutscene phase per tick. Returns false while frames remain, and
	 * true when finished, skipped by a key, or for an unknown phase.
	 */
	final boolean runPhase(Graphics g, int tick)
	{
		if(GameCanvas.keysPressed != 0)
		{
			// Any key ends the cutscene at once; phase 1 still moves the camera and phase 3 sets
			// flag bit 0 of GameCanvas.player.
			switch(phase)
			{
			case 1:
				scrollTo(-32768, -65536);					
				break;
				
			case 3:
				GameCanvas.player.flags |= 1;
				break;
			}		
			return true;
		}
		

		{
			switch(phase)
			{
				// Each "tick <= N" block covers the frames after the previous limit. tick 0
				// or less sets up the actors.
				case 1:
				{		
					if(tick <= 0)
					{
						// Setup frame: the player goes to x = -38 px (-9728) and y = 104 px, and
						// the camera to x 0, y two 0x8000 steps.
						cutscene = new Actor[5];						
						cutscene[0] = GameCanvas.player;						
						((Player2)cutscene[0]).next = this;
						
						
						cutscene[0].x = -9728;
						cutscene[0].y = 104 << 8;
						cutscene[0].setAnim(3);
						
						cutscene[1] = new Actor(1, this, -25, 107);		
						
					
						scrollTo(0, -65536);
						break;
					}

					if(tick <= 40)
					{
						// The bob is +256 for tick % 4 of 2 or 3 and -256 for 0 or 1, so it
						// nets zero every four frames.
						cutscene[0].y += ((tick % 4 - 2) >= 0 ? 1 : -1) << 8;
						cutscene[1].y += ((tick % 4 - 2) >= 0 ? 1 : -1) << 8;
						
						// Two px per frame over ticks 1..40 takes the player from -38 px to 42 px;
						// ticks 41..45 add one px each, reaching 47 px.
						cutscene[0].x += 0x1 << 9;
						cutscene[1].x += 0x1 << 9;
						
						cutscene[0].flags = 1 << 3;
						
						
						break;
					}
							
					if(tick <= 45)
					{
						cutscene[0].y += ((tick % 4 - 2) >= 0 ? 1 : -1) << 8;
						cutscene[1].y += ((tick % 4 - 2) >= 0 ? 1 : -1) << 8;
						
						cutscene[0].x += 0x1 << 8;
						cutscene[1].x += 0x1 << 8;
						
						break;
					}

					if(tick <= 50)
					{
					
						cutscene[0].flags = 0;
						cutscene[1].y += ((tick % 4 - 2) >= 0 ? 1 : -1) << 8;
											
						cutscene[0].y = 0x88 << 8;
						cutscene[0].setAnim(11);
						break;
					}
					
					if(tick <= 56)
					{
																	
						cutscene[1].y += ((tick % 4 - 2) >= 0 ? 1 : -1) << 8;											
						cutscene[0].y = 0x5F << 8;
						cutscene[0].setAnim(7);							
						break;
					}
					
					if(tick <= 59)
					{
						cutscene[0].flags |= 1;
						
						cutscene[0].setAnim(22);
						
						cutscene[1].y += ((tick % 4 - 2) >= 0 ? 1 : -1) << 8;											
						cutscene[0].y = 0x5F << 8;							
						break;
					}								

					if(tick <= 65)
					{
												
						cutscene[1].y += ((tick % 4 - 2) >= 0 ? 1 : -1) << 8;											
						cutscene[0].y = 0x5F << 8;
						cutscene[0].setAnim(7);							
						break;
					}
					
					if(tick <= 68)
					{
									
						cutscene[0].flags = 0;
						
						cutscene[0].setAnim(22);
						
						cutscene[1].y += ((tick % 4 - 2) >= 0 ? 1 : -1) << 8;											
						cutscene[0].y = 0x5F << 8;							
						break;
					}	
	
					if(tick <= 72)
					{
																	
						cutscene[1].y += ((tick % 4 - 2) >= 0 ? 1 : -1) << 8;											
						cutscene[0].setAnim(7);							
						break;
					}					
					
					if(tick <= 73)
					{
											
						cutscene[1].y += ((tick % 4 - 2) >= 0 ? 1 : -1) << 8;											
						cutscene[0].setAnim(28);							
						break;
					}			
													
					if(tick <= 94)
					{
											
						cutscene[0].flags = 0;
						
						cutscene[0].setAnim(2);
						cutscene[0].x += 4 << 8;
						
						// Walks four px per frame and stops at 138 px.
						if( cutscene[0].x >= (138 << 8) )
						{
							cutscene[0].x = (138 << 8);
						}
					
						cutscene[1].y += ((tick % 4 - 2) >= 0 ? 1 : -1) << 8;											
						
						break;
					}	
					
					if(tick <= 104)
					{
									
						// Frame 95 moves the camera one 0x8000 step and places GameCanvas.player at
						// 25600.
						if(tick == 95)
						{
							scrollTo(-32768, -65536);
							
							// After this the player moves 4 px on each frame from 95 to 104, so it
							// reaches 140 px, the spot ticks 105..110 hold.
							cutscene[0].x = 25600;						
						}
						cutscene[0].flags = 0;
						
						cutscene[0].setAnim(2);
						cutscene[0].x += 4 << 8;
					
												
						break;
					}					

					if(tick <= 110)
					{
						cutscene[0].setAnim(0);
						cutscene[0].x = (138 << 8);
						// Clearing the low 11 bits snaps x down to a multiple of 8 px, and adding
						// 4 px centers it: 138 px becomes 136 px, then 140 px (35840).
						cutscene[0].x &= ~((8 << 8) - 1);
						cutscene[0].x += 4 << 8;
						cutscene[0].y = 0x5F << 8;					
																		
						break;
					}					
					
					
					// Past the last limit the script is over and this frame is not painted.
					return true;
		
				}
				case 2:
				{		
					if(tick <= 0)
					{
						cutscene = new Actor[5];						
						cutscene[0] = GameCanvas.player;
						
						((Player2)cutscene[0]).next = this;
						
						cutscene[0].x = 22 << 8;
						cutscene[0].y = 300 << 8;
						
						cutscene[0].setAnim(29);
													
						scrollTo(0, -65536);
						break;
					}
					
					if(tick <= 18)
					{
																	
						// Rises two px per frame over ticks 1..18, 36 px in all, from y = 300 px
						// to 264 px, before tick 19 sets 239 px.
						cutscene[0].y -= 0x2 << 8;										
						break;
					}
					
					if(tick <= 27)
					{
																	
						cutscene[0].y = 239 << 8;
						cutscene[0].setAnim(26);											
						break;
					}

					if(tick <= 31)
					{
																				
						cutscene[0].x += 0x2 << 8;
						cutscene[0].setAnim(35);											
						break;
					}
								
					if(tick <= 32)
					{
																	
						cutscene[0].x = 26 << 8;
						// Same snap as phase 1: 26 px becomes 24 px, then 28 px.
						cutscene[0].x &= ~((8 << 8) - 1);
						cutscene[0].x += 4 << 8;						
						cutscene[0].setAnim(28);											
						break;
					}
					
					if(tick <= 51)
					{
												
						cutscene[0].setAnim(7);											
						break;
					}
					
					
					if(tick <= 55)
					{
													
						cutscene[0].setAnim(3);											
						break;
					}
					
					if(tick <= 56)
					{
													
						cutscene[0].setAnim(28);											
						break;
					}
					
					if(tick <= 83)
					{
																	
						cutscene[0].setAnim(0);											
						break;
					}				
					
					return true;
					
				}	
				
				case 3:
				{		
					if(tick <= 0)
					{
						cutscene = new Actor[5];						
						cutscene[0] = GameCanvas.player;
						// -96 << 7 equals -48 << 8, so the player starts at x = -48 px.
						cutscene[0].x = -96 << 7;
						cutscene[0].y = 369 << 8;						
						cutscene[1] = new Actor(1, this, -35, 372);		
						cutscene[2] = new Actor(2, this, 92, 295);							
						
						scrollTo(0, -65536);	
						
						cutscene[0].setAnim(3);
						cutscene[2].setAnim(1);
						break;
					}
					
					
					
					if(tick <= 20)
					{
						cutscene[0].y += ((tick % 4 - 2) >= 0 ? 1 : -1) << 8;
						cutscene[1].y += ((tick % 4 - 2) >= 0 ? 1 : -1) << 8;
						cutscene[0].x += 0x1 << 9;
						cutscene[1].x += 0x1 << 9;																					
						cutscene[0].flags = 1 << 3;
						break;
					}
					

					if(tick <= 25)
					{
						cutscene[0].y += ((tick % 4 - 2) >= 0 ? 1 : -1) << 8;
						cutscene[1].y += ((tick % 4 - 2) >= 0 ? 1 : -1) << 8;
						cutscene[0].x += 0x1 << 8;
						cutscene[1].x += 0x1 << 8;							
						break;
					}					
					

					if(tick <= 35)
					{
						if(tick == 34)
						{
							cutscene[0].setAnim(28);
						}			
						cutscene[0].y += ((tick % 4 - 2) >= 0 ? 1 : -1) << 8;
						cutscene[1].y += ((tick % 4 - 2) >= 0 ? 1 : -1) << 8;
				
				
						cutscene[0].x += 0x1 << 7;
						cutscene[1].x += 0x1 << 7;							

						break;
					}

					if(tick <= 41)
					{
						cutscene[0].flags = 0;
						
						cutscene[0].setAnim(35);						
						cutscene[0].x += 4 << 8;
						cutscene[0].y += ((tick % 4 - 2) >= 0 ? 1 : -1) << 8;
											
						break;
					}
					
					if(tick <= 47)
					{
										
																
						cutscene[1].y += ((tick % 4 - 2) >= 0 ? 1 : -1) << 8;											
						cutscene[0].x = 34 << 8;
						cutscene[0].y = 0x190 << 8;
						cutscene[0].setAnim(11);
						break;
					}
					
					if(tick <= 53)
					{
						cutscene[1].y += ((tick % 4 - 2) >= 0 ? 1 : -1) << 8;											
						cutscene[0].x = 36 << 8;
						// 36 px snaps down to 32 px and ends at 36 px again.
						cutscene[0].x &= ~((8 << 8) - 1);
						cutscene[0].x += 4 << 8;						
						cutscene[0].y = 359 << 8;
						cutscene[0].setAnim(0);
						break;
					}
													
					return true;
					
				}				
				
				case 4:
				{		
					if(tick <= 0)
					{
						cutscene = new Actor[5];						
						cutscene[0] = GameCanvas.player;
						cutscene[0].x = 430 << 8;
						cutscene[0].y = 166 << 8;						
						cutscene[1] = new Actor(11, this, 461, 63);		
						cutscene[2] = new Actor(2, this, 459, 103);							
						cutscene[2].setAnim(1);
						cutscene[0].setAnim(29);
						
						// -98304 is three 0x8000 camera steps.
						scrollTo(-98304, -65536);	
						break;
					}
					
					if(tick <= 18)
					{
					
						cutscene[0].y -= 0x2 << 8;										
						break;
					}					
					
					if(tick <= 27)
					{
																	
						cutscene[0].y = 0x67 << 8;
						cutscene[0].setAnim(26);											
						break;
					}
					
					if(tick <= 31)
					{
												
						cutscene[0].x += 0x2 << 8;
						cutscene[0].setAnim(35);											
						break;
					}
								
					if(tick <= 32)
					{
																	
						cutscene[0].x = 0x1B0 << 8;
						// 0x1B0 is 432 px, already a multiple of 8, so x ends at 436 px.
						cutscene[0].x &= ~((8 << 8) - 1);
						cutscene[0].x += 4 << 8;						
						cutscene[0].setAnim(28);											
						break;
					}							
					
					
					if(tick <= 51)
					{
												
						cutscene[0].setAnim(7);											
						break;
					}

					
					if(tick <= 55)
					{
												
						cutscene[0].setAnim(3);											
						break;
					}					

									
					if(tick <= 56)
					{
												
						cutscene[0].setAnim(28);											
						break;
					}					
					
					if(tick <= 63)
					{
												
						cutscene[0].setAnim(0);											
						break;
					}					
					
					
					return true;
		
				}					
				
				case 5:
				{							
					// Set on every frame of phase 5 before the tick tests, the setup frame
					// included.
					GameCanvas.player.mode = 4;
					
					if(tick <= 0)
					{						
						cutscene = new Actor[5];						
						cutscene[0] = GameCanvas.player;				
						
						((Player2)cutscene[0]).next = this;						
						
						cutscene[0].x = 24 << 8;
						cutscene[0].y = 223 << 8;						
						
						cutscene[0].setAnim(18);
				
							
						cutscene[0].flags |= 1;							
						scrollTo(0, -65536);
						break;
					}
					
					
					
					// Ticks 1..5 hold the setup pose unchanged.
					if(tick <= 5)
					{
						break;
					}
					

					
					if(tick <= 18)
					{
						cutscene[0].setAnim(15);
						break;
					}
					
					if(tick <= 23)
					{
						cutscene[0].setAnim(13);					
						cutscene[0].y += 0x3 << 8;						
						cutscene[0].x += 0x1 << 8;
						break;
					}						
					

					if(tick <= 28)
					{
						cutscene[0].setAnim(3);
						break;
					}
					
					if(tick <= 31)
					{
						cutscene[0].setAnim(22);
						cutscene[0].flags &= ~(1 << 0);
						break;
					}	
					
					
					if(tick <= 36)
					{
						cutscene[0].setAnim(3);
						break;
					}
					
					if(tick <= 52)
					{
						cutscene[0].x += 0x4 << 8;
						cutscene[0].setAnim(2);
						break;
					}				
									
					return true;
					
				}					
				
				case 6:
				{		
					if(tick <= 0)
					{
						cutscene = new Actor[5];						
						cutscene[0] = GameCanvas.player;
						
						((Player2)cutscene[0]).next = this;				
						
						cutscene[0].x = -12 << 8;
						cutscene[0].y = 247 << 8;
						cutscene[0].setAnim(2);
										
						scrollTo(0, -65536);
						break;
					}												
					
					
					if(tick <= 8)
					{										
						cutscene[0].x += 0x4 << 8;
						break;
					}
					

					if(tick <= 14)
					{					
						cutscene[0].x = 0x10 << 8;
						// 16 px is already a multiple of 8, so x ends at 20 px.
						cutscene[0].x &= ~((8 << 8) - 1);
						cutscene[0].x += 4 << 8;				
						cutscene[0].y = 247 << 8;						
						cutscene[0].setAnim(7);															
						break;
					}					
					
					
					if(tick <= 17)
					{	
						cutscene[0].flags |= 1;						
						cutscene[0].setAnim(22);															
						break;
					}						
					
					if(tick <= 23)
					{					
						cutscene[0].setAnim(7);															
						break;
					}			
					
										
					if(tick <= 26)
					{	
						cutscene[0].flags = 0;						
						cutscene[0].setAnim(22);															
						break;
					}					
					
					if(tick <= 30)
					{
						cutscene[0].setAnim(7);
						break;
					}	
					
					if(tick <= 31)
					{
						cutscene[0].setAnim(28);
						break;
					}	
					
					if(tick <= 38)
					{
					
					
						cutscene[0].setAnim(0);															
						break;
					}
					
					return true;
		
				}

				default:
					return true;
			}				
		}	

	
		// Reached only through a break: the map first, then the script's actors, then the bars on
		// top.
		super.paint(g);

		int a;
		for(a = 0; a < 5; a++)
		{
			if(cutscene[a] != null)
			{
				// The clip is set again before each actor, so each one draws inside the 128 x 142
				// area whatever clip the previous paint left.
				g.setClip(0, 0, 128, 142);
				cutscene[a].paint(g);
			}
		}
		g.setClip(0, 0, 128, 142);
		g.setColor(0);
			// Black bars 14 px high at the top (rows 0..13) and bottom (rows 128..141) frame the
			// scene.
			g.fillRect(0, 0, 128, 14);
			g.fillRect(0, 128, 128, 14);		
		return false;
	}

	/**
	 * Uses the same filter as paint: active sprites, flag bit 5 and GameCanvas.player.
	 */
	final void update()
	{
		int a;
				
		for(a = 0; a < 64; a++)
		{
			if((sprites[a] != null))
			{
				if((sprites[a].isActive()) || ((sprites[a].flags & 1 << 5) != 0) || sprites[a] == GameCanvas.player)
				{
					sprites[a].update();
				}
			}
		}	
	}		

}
