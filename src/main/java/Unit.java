/*
 * Keeps a group of units as parallel per-unit arrays and drives them against the shared
 * AssetLoader: isometric sprite placement, facing and walk frames, combat rolls, health changes
 * and tile triggers. A team of -1 marks the player, whose stats sit at playerOffset; any other
 * unit's stats are found through statOffsets from the tileTable row of the map byte at its cell,
 * x*sizeY*sizeZ + y*sizeZ + z. With cameraMode on, the player's sprite uses slot 2 rather than its
 * own index.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class Unit 
{	
	public Sprite sprites;
	
	/**
	 * Static and overwritten by each constructor, so the last Unit built sets the loader every
	 * instance uses.
	 */
	public static AssetLoader game;
	public static byte sizeX, sizeY, sizeZ;
	
	public byte count, layout;

	/**
	 * Each array is count long and indexed by unit; direction -1 means the unit is neither drawn
	 * nor animated.
	 */
	public byte[] direction, team, action, tileX, tileY, tileZ, moveX, moveY, occupant, animFrame;
	private byte[] cooldown;
	
	public Unit(AssetLoader asset, int unitCount, int typeInt)
	{		
		game = asset;
		count = (byte)unitCount;
		layout = (byte)typeInt;
		
		direction = new byte[unitCount];
		team = new byte[unitCount];
		action = new byte[unitCount];
		
		tileX = new byte[unitCount];
		tileY = new byte[unitCount];
		tileZ = new byte[unitCount];
		
		moveX = new byte[unitCount];
		moveY = new byte[unitCount];
		cooldown = new byte[unitCount];
		
		occupant = new byte[unitCount];
		animFrame = new byte[unitCount];
		
		for(int i = 0; i < unitCount; i++)
		{
			direction[i] = occupant[i] = -1;
			team[i] = -1;
			action[i] = 0;
			animFrame[i] = cooldown[i] = moveY[i] = moveX[i] = 0;
		}
	}

	public final void setPosition(int x, int y, int z, int unit)
	{
		tileX[unit] = (byte)x;
		tileY[unit] = (byte)y;
		tileZ[unit] = (byte)z;
		
		int id = unit;
		if(game.cameraMode && team[unit] == -1)
			id = 2;
		
		// Example: tileWidth 40, x 3, z 1 and offsetX 0 give screen x 40; y falls by
		// blockHeight-tileHeight per level and is lifted by the sprite's extra height so tall
		// sprites stand on the tile. Every call also resets the shared yShift to -20.
		sprites.x[id] = (x-z)*(game.tileWidth>>1)+game.offsetX;
		sprites.y[id] = (x+z)*(game.tileHeight>>1)-y*(game.blockHeight-game.tileHeight)+game.offsetY-(sprites.height-game.blockHeight);
		game.yShift = -20;
	}
		
	/**
	 * Example: health 4 of max 10 against a player at 6 is under both limits, so team comes from
	 * stats byte 15; otherwise byte 14 is used. Player units return unchanged.
	 */
	public final void refreshTarget(int unit)
	{		
		if(team[unit] == -1)
			return;
		
		byte x = tileX[unit], y = tileY[unit], z = tileZ[unit];
		
		// Bytes 9 (high) and 8 (low) of the cell's 10-byte tileTable row form an unsigned 16-bit
		// id; (b+256)%256 maps a signed byte to 0..255, so 1 and -2 give 510.
		int index = (game.tileTable[game.map[(x*sizeY*sizeZ)+(y*sizeZ)+z]*10+9]+256)%256<<8|(game.tileTable[game.map[(x*sizeY*sizeZ)+(y*sizeZ)+z]*10+8]+256)%256;
		short pos = game.statOffsets[index];		
		byte health = game.stats[pos+4], maxHealth = game.stats[pos+3], targetHealth = game.stats[game.playerOffset+4];		
		
		if(health < maxHealth/2 && health < targetHealth)
			team[unit] = game.stats[pos+15];
		else
			team[unit] = game.stats[pos+14];
	}
	
	public final int rollDamage(Unit attacker, int attack, Unit defender, int defend)
	{
		if((AssetLoader.checkValue == AssetLoader.checksum(AssetLoader.checkTable[18]) - AssetLoader.checkOffset? false : true))
			return 0;
		
		int attackPos, defendPos;
		
		if(attacker.team[attack] == -1)
			attackPos = game.playerOffset;
		else 
			attackPos = game.statOffsets[(game.tileTable[game.map[(attacker.tileX[attack]*sizeY*sizeZ)+(attacker.tileY[attack]*sizeZ)+attacker.tileZ[attack]]*10+9]+256)%256<<8|
                          (game.tileTable[game.map[(attacker.tileX[attack]*sizeY*sizeZ)+(attacker.tileY[attack]*sizeZ)+attacker.tileZ[attack]]*10+8]+256)%256];
			
		if(defender.team[defend] == -1)
			defendPos = game.playerOffset;
		else
			defendPos = game.statOffsets[(game.tileTable[game.map[(defender.tileX[defend]*sizeY*sizeZ)+(defender.tileY[defend]*sizeZ)+defender.tileZ[defend]]*10+9]+256)%256<<8|
                          (game.tileTable[game.map[(defender.tileX[defend]*sizeY*sizeZ)+(defender.tileY[defend]*sizeZ)+defender.tileZ[defend]]*10+8]+256)%256];
		
		// Difficulty+1 goes to the hit of whoever attacks the player, or to the dodge of an enemy
		// defender; a hit+dodge of 0 would divide by zero below.
		int hit = game.stats[attackPos+7], dodge = game.stats[defendPos+9];
		
		if(defendPos == game.playerOffset)
			hit+= game.difficulty+1;
		else
			dodge+= game.difficulty+1;
		
		if((game.random.nextInt() < 0? -game.random.nextInt() : game.random.nextInt()) % (hit+dodge) <= hit)
		{				
			byte minAttack = game.stats[attackPos+5];
			int maxAttack = game.stats[attackPos+6], armor = game.stats[defendPos+8];
			
			// The shift applies to difficulty+1 as a whole, so difficulty 1 adds 4 to max attack.
			if(defendPos == game.playerOffset)
				maxAttack += game.difficulty+1 << 1;
			else
				armor += game.difficulty+1;
			
			// Example: min 2, max 6, armor 3 and a remainder of 0 give -1, floored to 1; equal min
			// and max would divide by zero.
			int finalDamage = minAttack + (game.random.nextInt() < 0? -game.random.nextInt() : game.random.nextInt()) % (maxAttack-minAttack) - armor;
		
			return finalDamage < 1? 1: finalDamage;
		}
		return 0;
	}
	
	/**
	 * Maps the random bits 0..3 to 0, 2, 1, 3, keeping all four facings equally likely; if tryMove
	 * fails the old facing comes back so a blocked unit does not visibly turn.
	 */
	public final void wander(int unit)
	{
		int direct = game.random.nextInt()&3;
		byte dir = direction[unit];
		setDirection(direct%3 == 0?direct:3-direct, unit);
		
		if(game.tryMove(1, 7, unit))
			setAnimation(7, unit);			
		else
			setDirection(dir, unit);
	}
	
	/**
	 * The sum is formed as an int before clamping to 0..100, so 95 plus 20 stores 100 instead of
	 * wrapping the byte.
	 */
	public static void addClamped(int health, int amount)
	{
		if(game.stats[health]+amount > 100)
			game.stats[health] = 100;
		else if(game.stats[health]+amount < 0)
			game.stats[health] = 0;
		else
			game.stats[health]+= amount;
	}
	
	/**
	 * Health (byte 4) is set to max (byte 3); for a non-player the team is re-chosen because
	 * refreshTarget compares health.
	 */
	public final void refill(int unit)
	{
		int pos;
		if(team[unit] == -1)
		{
			pos = game.playerOffset;
			game.stats[pos+4] = game.stats[pos+3];
		}
		else
		{
			byte x = tileX[unit], y = tileY[unit], z = tileZ[unit];
			pos = game.statOffsets[(game.tileTable[game.map[(x*sizeY*sizeZ)+(y*sizeZ)+z]*10+9]+256)%256<<8|
        				   (game.tileTable[game.map[(x*sizeY*sizeZ)+(y*sizeZ)+z]*10+8]+256)%256];
			
			game.stats[pos+4] = game.stats[pos+3];
			refreshTarget(unit);
		}
	}
	
	/**
	 * Adds amount to health, capped at max, and returns true while the result stays above 0. At 0
	 * or below health is left as it was and false is returned; for the player this also changes
	 * music, sets fadeState 9, vibrates 700 ms when settings[1] is on and shows screen 4. Example:
	 * health 3 and amount -3 returns false.
	 */
	public final boolean consumeAction(int unit, int amount)
	{
		int pos;
		if(team[unit] == -1)
			pos = game.playerOffset;
		else 
		{
			byte x = tileX[unit], y = tileY[unit], z = tileZ[unit];
			pos = game.statOffsets[(game.tileTable[game.map[(x*sizeY*sizeZ)+(y*sizeZ)+z]*10+9]+256)%256<<8|
        				   (game.tileTable[game.map[(x*sizeY*sizeZ)+(y*sizeZ)+z]*10+8]+256)%256];
		}
		
		byte health = game.stats[pos+4], maxHealth = game.stats[pos+3];		
		
		if(health+amount > maxHealth){
			game.stats[pos+4] = (byte)maxHealth;
			refreshTarget(unit);
			return true;
		}
		else if(health+amount > 0)
		{
			game.stats[pos+4] = (byte)(health+amount);
			refreshTarget(unit);
			return true;
		}
		else
		{
			if(team[unit] == -1)
			{
				game.midlet.setMusic(2);
		    	game.fadeState = 9;

		    	if(IsoRPG.settings[1] == true)
		    		Display.getDisplay(game.midlet).vibrate(700);
		    	
		    	game.midlet.showScreen(4);
			}
			
			return false;
		}
	}
	
	/**
	 * The tile's class (byte 3) decides how each target's byte 2 and the tile's own state (byte 4)
	 * change; sound bits gather for one playSounds call after the loop, with state 0 choosing
	 * 0x100 over 0x200.
	 */
	final void applyTileEffects(int x, int y, int z, int state)
	{		
		int pos = game.statOffsets[(game.tileTable[game.map[(x*sizeY*sizeZ)+(y*sizeZ)+z]*10+9]+256)%256<<8|
        				   (game.tileTable[game.map[(x*sizeY*sizeZ)+(y*sizeZ)+z]*10+8]+256)%256];
		
		byte tileClass = game.stats[pos+3];
		// Read once before the loop, so every target in one call sees the starting state even
		// after byte 4 is written.
		byte tileState = game.stats[pos+4];
		int tileIndex, tilePos, sound = 0;
		short tile = game.triggerIndex[game.map[(x*sizeY*sizeZ)+(y*sizeZ)+z]];
		
		if(tile != -1)
		{
			tile = game.triggerOffsets[tile];
		
			byte tileNumber = game.triggerData[tile];
			
			for(int i = 0; i < tileNumber; i++)
			{
				// Target i is stored little-endian at offsets 2i+1 and 2i+2 after the count byte
				// at offset 0.
				tileIndex = ((game.triggerData[tile+(i<<1)+2]+256)%256)<<8|(game.triggerData[tile+(i<<1)+1]+256)%256;
				tilePos = game.statOffsets[tileIndex];
				
				switch(tileClass)
				{
					case 0: //Toggle						
						if(tileState == 0)
						{
							game.stats[tilePos+2] = 0;
							game.stats[pos+4] = 1;
							if(state != 0)
								sound|=0x200;
							else
								sound|=0x100;
							
							if((game.stats[tilePos+1]&127) == 7)
	 							sound|=0x10;
							if((game.stats[tilePos+1]&127) == 8)
								game.setTileState(tileIndex, true);
						}
						else
						{
							if(state == 0)
    							sound|=0x8;	
						}
						break;
						
					case 1: //Switch
						if(tileState == 1)
						{
							game.stats[tilePos+2] = 1;
							game.stats[pos+4] = 0;
							if(state != 0)
								sound|=0x200;
							else
								sound|=0x100;
							
							if((game.stats[tilePos+1]&127) == 8)
								game.setTileState(tileIndex, false);
						}
						else
						{
							if(state == 0)
    							sound|=0x8;	
						}
						break;
						
					case 2: //Alternate							
						// Only the first target flips the tile's state; every target's byte 2
						// toggles on its own.
						if(i == 0)
						{
							if(tileState == 0)
								game.stats[pos+4] = 1;
							else
								game.stats[pos+4] = 0;
						}
						
						if(game.stats[tilePos+2] == 1)
						{							
							game.stats[tilePos+2] = 0;
							
							if((game.stats[tilePos+1]&127) == 7)
								sound|=0x10;
							if((game.stats[tilePos+1]&127) == 8)
								game.setTileState(tileIndex, true);
						}
						else
						{
							game.stats[tilePos+2] = 1;
							
							if((game.stats[tilePos+1]&127) == 8)
								game.setTileState(tileIndex, false);
						}
						
						if(state != 0)
							sound|=0x200;
						else
							sound|=0x100;
						break;
				}
			}
			
			if(sound != 0x0)
				game.midlet.playSounds(sound);
		}
		
		else if(state == 0)
			game.midlet.playSounds(8);
	}
	
	/**
	 * Keys 7 to 10 set a move offset of 20 and 8 whose signs follow the facing; 8 is the negation
	 * of 7 and 10 of 9, e.g. key 7 facing 3 gives -20, -8. Other keys only set the action.
	 */
	public final void setAnimation(int key, int unit)
	{
		action[unit] = (byte)key;
		
		switch(key)
		{
			case 7:
				moveX[unit] = 20;
				moveY[unit] = 8;
				
				switch(direction[unit])
				{
					case 0:
						moveY[unit] = (byte)-moveY[unit];
						break;
						
					case 2:
						moveX[unit] = (byte)-moveX[unit];
						break;
						
					case 3:
						moveY[unit] = (byte)-moveY[unit];
						moveX[unit] = (byte)-moveX[unit];
						break;
						
					case 1:
						break;
				}
				break;
				
			case 8:
				moveX[unit] = -20;
				moveY[unit] = -8;
				
				switch(direction[unit])
				{
					case 0:
						moveY[unit] = (byte)-moveY[unit];
						break;
						
					case 2:
						moveX[unit] = (byte)-moveX[unit];
						break;
						
					case 3:
						moveY[unit] = (byte)-moveY[unit];
						moveX[unit] = (byte)-moveX[unit];
						break;
						
					case 1:
						break;
				}
				break;
				
			case 9:
				moveX[unit] = 20;
				moveY[unit] = 8;
				
				switch(direction[unit])
				{
					case 0:
						break;
					
					case 1:
						moveX[unit] = (byte)-moveX[unit];
						break;		
						
					case 3:
						moveY[unit] = (byte)-moveY[unit];
						break;
							
					case 2:
						moveX[unit] = (byte)-moveX[unit];
						moveY[unit] = (byte)-moveY[unit];
						break;
				}
				break;
				
			case 10:
				moveX[unit] = -20;
				moveY[unit] = -8;
	
				switch(direction[unit])
				{
					case 0:
						break;
					
					case 1:
						moveX[unit] = (byte)-moveX[unit];
						break;		
	
					case 2:
						moveX[unit] = (byte)-moveX[unit];
					case 3:
						moveY[unit] = (byte)-moveY[unit];
						break;
				}
				break;
		}
	}
		
	/**
	 * Turns unit 0 only; adding 3 mod 4 is one step back, so facing 0 with key 10 becomes 3.
	 */
	public final void turn(int key)
	{
		switch(key)
		{
			case 9:
				setDirection((direction[0]+1)%4, 0);
				break;
				
			case 10:
				setDirection((direction[0]+3)%4, 0);
				break;
		}
	}
	
	/**
	 * Frames come three per facing and the step within the group is kept: facing 1 at frame 4
	 * turned to 2 gives frame 7.
	 */
	public final void setDirection(int direction, int unit)
	{
		this.direction[unit] = (byte)direction;
		int id = unit;
		if(game.cameraMode && team[unit] == -1)
			id = 2;
		sprites.setFrame(direction*3+sprites.frame[id]%3, id);
	}
	
	/**
	 * Action 1 shows step 1 once, then returns to step 0 and clears itself; actions 7 to 10
	 * alternate steps 0 and 2 on each call.
	 */
	public final void performAction(int unit)
	{			
		if(direction[unit] != -1)
		{
			int id = unit;
			if(game.cameraMode && team[unit] == -1)
				id = 2;
						
			switch(action[unit])
			{
				case 1:								
					if(sprites.frame[id]%3 == 1)
					{
						sprites.setFrame(direction[unit]*3, id);	
						setAnimation(0, unit);
					}
					else
						sprites.setFrame(direction[unit]*3+1, id);
					break;
					
				case 7:
				case 8:
				case 9:
				case 10:
					if(sprites.frame[id]%3 == 2)
						sprites.setFrame(direction[unit]*3, id);
					else
						sprites.setFrame(direction[unit]*3+2, id);
					break;
			}
		}
	}
	
	public final void draw(Graphics g, int unit)
	{
		if(direction[unit] != -1)
		{
			int id = unit;
			if(game.cameraMode && team[unit] == -1)
				id = 2;
			
			if(!(team[unit] == -1 && !game.cameraMode))
				sprites.draw(g, id, sprites.frame[id], sprites.x[id], sprites.y[id]+game.yShift);
			else
				sprites.draw(g, id, sprites.frame[id], sprites.x[id]-17, sprites.y[id]+game.yShift);
			
			if(animFrame[unit]%4 != 0)
			{	
				//Over-Head indicator
				if(!(team[unit] == -1 && !game.cameraMode))
				{
					if(layout == 1)
						game.overheadSprite.draw(g, 0, 5-animFrame[unit], sprites.x[id]+12, sprites.y[id]+26+game.yShift);
					else
						game.overheadSprite.draw(g, 0, 5-animFrame[unit], sprites.x[id]+12, sprites.y[id]+13+game.yShift);
				}
				else
				{
					if(layout == 1)
						game.overheadSprite.draw(g, 0, 5-animFrame[unit], sprites.x[id]+12, sprites.y[id]+26+game.yShift);
					else
						game.overheadSprite.draw(g, 0, 5-animFrame[unit], sprites.x[id]+12, sprites.y[id]+13+game.yShift);
				}
				
				// The overhead counter drops once per draw, showing frame 5-animFrame; from 3 it
				// draws 2, 3, 4 and stops at 0, and if action is -1 then, byte 2 of the tile's
				// stats becomes 1.
				animFrame[unit]--;
				if(animFrame[unit]%4 == 0 && action[unit] == -1)
				{
					byte x = tileX[unit], y = tileY[unit], z = tileZ[unit];
					short pos = game.statOffsets[(game.tileTable[game.map[(x*sizeY*sizeZ)+(y*sizeZ)+z]*10+9]+256)%256<<8|
        				   (game.tileTable[game.map[(x*sizeY*sizeZ)+(y*sizeZ)+z]*10+8]+256)%256];
					game.stats[pos+2] = 1;
				}
			}
		}
	}
}
