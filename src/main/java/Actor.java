/*
 * Keeps a group of units as parallel per-unit arrays and drives them against the shared
 * IsoCanvas world: isometric sprite placement, facing and walk frames, combat rolls, health changes
 * and tile triggers. A behaviour of -1 marks the player, whose stats sit at playerStateOffset; any
 * other unit's stats are found through stateOffsets from the tileData row of the cellGrid byte at
 * its cell, x*mapHeight*mapDepth + y*mapDepth + z. With bossMode on, the player's sprite uses slot
 * 2 rather than its own index.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class Actor 
{	
	public SpriteSheet sprite;
	
	/**
	 * Static and overwritten by each constructor, so the last Actor built sets the world every
	 * instance uses.
	 */
	public static IsoCanvas canvas;
	public static byte mapWidth, mapHeight, mapDepth;
	
	public byte count, type;

	/**
	 * Each array is count long and indexed by unit; direction -1 means the unit is neither drawn
	 * nor animated.
	 */
	public byte[] direction, behaviour, state, x, y, z, offsetX, offsetY, underCell, hitTimer;
	private byte[] cooldown;
	
	public Actor(IsoCanvas world, int unitCount, int typeInt)
	{		
		canvas = world;
		count = (byte)unitCount;
		type = (byte)typeInt;
		
		direction = new byte[unitCount];
		behaviour = new byte[unitCount];
		state = new byte[unitCount];
		
		x = new byte[unitCount];
		y = new byte[unitCount];
		z = new byte[unitCount];
		
		offsetX = new byte[unitCount];
		offsetY = new byte[unitCount];
		cooldown = new byte[unitCount];
		
		underCell = new byte[unitCount];
		hitTimer = new byte[unitCount];
		
		for(int i = 0; i < unitCount; i++)
		{
			direction[i] = underCell[i] = -1;
			behaviour[i] = -1;
			state[i] = 0;
			hitTimer[i] = cooldown[i] = offsetY[i] = offsetX[i] = 0;
		}
	}

	public final void setPosition(int x, int y, int z, int unit)
	{
		this.x[unit] = (byte)x;
		this.y[unit] = (byte)y;
		this.z[unit] = (byte)z;
		
		int id = unit;
		if(canvas.bossMode && behaviour[unit] == -1)
			id = 2;
		
		// Example: tileWidth 40, x 3, z 1 and originX 0 give screen x 40; y falls by
		// tileHeight-tileHalfHeight per level and is lifted by the sprite's extra height so tall
		// sprites stand on the tile. Every call also resets the shared yOffset to -20.
		sprite.offsetX[id] = (x-z)*(canvas.tileWidth>>1)+canvas.originX;
		sprite.offsetY[id] = (x+z)*(canvas.tileHalfHeight>>1)-y*(canvas.tileHeight-canvas.tileHalfHeight)+canvas.originY-(sprite.frameHeight-canvas.tileHeight);
		canvas.yOffset = -20;
	}
		
	/**
	 * Example: health 4 of max 10 against a player at 6 is under both limits, so behaviour comes from
	 * stats byte 15; otherwise byte 14 is used. Player units return unchanged.
	 */
	public final void initUnit(int unit)
	{		
		if(behaviour[unit] == -1)
			return;
		
		byte x = this.x[unit], y = this.y[unit], z = this.z[unit];
		
		// Bytes 9 (high) and 8 (low) of the cell's 10-byte tileData row form an unsigned 16-bit
		// id; (b+256)%256 maps a signed byte to 0..255, so 1 and -2 give 510.
		int index = (canvas.tileData[canvas.cellGrid[(x*mapHeight*mapDepth)+(y*mapDepth)+z]*10+9]+256)%256<<8|(canvas.tileData[canvas.cellGrid[(x*mapHeight*mapDepth)+(y*mapDepth)+z]*10+8]+256)%256;
		short pos = canvas.stateOffsets[index];		
		byte health = canvas.entityStates[pos+4], maxHealth = canvas.entityStates[pos+3], targetHealth = canvas.entityStates[canvas.playerStateOffset+4];		
		
		if(health < maxHealth/2 && health < targetHealth)
			behaviour[unit] = canvas.entityStates[pos+15];
		else
			behaviour[unit] = canvas.entityStates[pos+14];
	}
	
	public final int attack(Actor attacker, int attack, Actor defender, int defend)
	{
		if((IsoCanvas.drawCheck == IsoCanvas.hashString(IsoCanvas.keyStrings[18]) - IsoCanvas.elapsed? false : true))
			return 0;
		
		int attackPos, defendPos;
		
		if(attacker.behaviour[attack] == -1)
			attackPos = canvas.playerStateOffset;
		else 
			attackPos = canvas.stateOffsets[(canvas.tileData[canvas.cellGrid[(attacker.x[attack]*mapHeight*mapDepth)+(attacker.y[attack]*mapDepth)+attacker.z[attack]]*10+9]+256)%256<<8|
                          (canvas.tileData[canvas.cellGrid[(attacker.x[attack]*mapHeight*mapDepth)+(attacker.y[attack]*mapDepth)+attacker.z[attack]]*10+8]+256)%256];
			
		if(defender.behaviour[defend] == -1)
			defendPos = canvas.playerStateOffset;
		else
			defendPos = canvas.stateOffsets[(canvas.tileData[canvas.cellGrid[(defender.x[defend]*mapHeight*mapDepth)+(defender.y[defend]*mapDepth)+defender.z[defend]]*10+9]+256)%256<<8|
                          (canvas.tileData[canvas.cellGrid[(defender.x[defend]*mapHeight*mapDepth)+(defender.y[defend]*mapDepth)+defender.z[defend]]*10+8]+256)%256];
		
		// Level+1 goes to the hit of whoever attacks the player, or to the dodge of an enemy
		// defender; a hit+dodge of 0 would divide by zero below.
		int hit = canvas.entityStates[attackPos+7], dodge = canvas.entityStates[defendPos+9];
		
		if(defendPos == canvas.playerStateOffset)
			hit+= canvas.level+1;
		else
			dodge+= canvas.level+1;
		
		if((canvas.random.nextInt() >>> 1) % (hit+dodge) <= hit)
		{				
			byte minAttack = canvas.entityStates[attackPos+5];
			int maxAttack = canvas.entityStates[attackPos+6], armor = canvas.entityStates[defendPos+8];
			
			// The shift applies to level+1 as a whole, so level 1 adds 4 to max attack.
			if(defendPos == canvas.playerStateOffset)
				maxAttack += canvas.level+1 << 1;
			else
				armor += canvas.level+1;
			
			// Example: min 2, max 6, armor 3 and a remainder of 0 give -1, floored to 1; equal min
			// and max would divide by zero.
			int finalDamage = minAttack + (canvas.random.nextInt() >>> 1) % (maxAttack-minAttack) - armor;
		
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
		int direct = canvas.random.nextInt()&3;
		byte dir = direction[unit];
		setDirection(direct%3 == 0?direct:3-direct, unit);
		
		if(canvas.canAct(1, 7, unit))
			setState(7, unit);			
		else
			setDirection(dir, unit);
	}
	
	/**
	 * The sum is formed as an int before clamping to 0..100, so 95 plus 20 stores 100 instead of
	 * wrapping the byte.
	 */
	public static void raiseStat(int health, int amount)
	{
		if(canvas.entityStates[health]+amount > 100)
			canvas.entityStates[health] = 100;
		else if(canvas.entityStates[health]+amount < 0)
			canvas.entityStates[health] = 0;
		else
			canvas.entityStates[health]+= amount;
	}
	
	/**
	 * Health (byte 4) is set to max (byte 3); for a non-player the behaviour is re-chosen because
	 * initUnit compares health.
	 */
	public final void resetAnimation(int unit)
	{
		int pos;
		if(behaviour[unit] == -1)
		{
			pos = canvas.playerStateOffset;
			canvas.entityStates[pos+4] = canvas.entityStates[pos+3];
		}
		else
		{
			byte x = this.x[unit], y = this.y[unit], z = this.z[unit];
			pos = canvas.stateOffsets[(canvas.tileData[canvas.cellGrid[(x*mapHeight*mapDepth)+(y*mapDepth)+z]*10+9]+256)%256<<8|
        				   (canvas.tileData[canvas.cellGrid[(x*mapHeight*mapDepth)+(y*mapDepth)+z]*10+8]+256)%256];
			
			canvas.entityStates[pos+4] = canvas.entityStates[pos+3];
			initUnit(unit);
		}
	}
	
	/**
	 * Adds amount to health, capped at max, and returns true while the result stays above 0. At 0
	 * or below health is left as it was and false is returned; for the player this also calls
	 * finishGame(2), sets textId 9, vibrates 700 ms when options[1] is on and shows screen 4.
	 * Example: health 3 and amount -3 returns false.
	 */
	public final boolean changeHealth(int unit, int amount)
	{
		int pos;
		if(behaviour[unit] == -1)
			pos = canvas.playerStateOffset;
		else 
		{
			byte x = this.x[unit], y = this.y[unit], z = this.z[unit];
			pos = canvas.stateOffsets[(canvas.tileData[canvas.cellGrid[(x*mapHeight*mapDepth)+(y*mapDepth)+z]*10+9]+256)%256<<8|
        				   (canvas.tileData[canvas.cellGrid[(x*mapHeight*mapDepth)+(y*mapDepth)+z]*10+8]+256)%256];
		}
		
		byte health = canvas.entityStates[pos+4], maxHealth = canvas.entityStates[pos+3];		
		
		if(health+amount > maxHealth){
			canvas.entityStates[pos+4] = (byte)maxHealth;
			initUnit(unit);
			return true;
		}
		else if(health+amount > 0)
		{
			canvas.entityStates[pos+4] = (byte)(health+amount);
			initUnit(unit);
			return true;
		}
		else
		{
			if(behaviour[unit] == -1)
			{
				canvas.game.finishGame(2);
		    	canvas.textId = 9;

		    	if(IsoRPG.options[1] == true)
		    		Display.getDisplay(canvas.game).vibrate(700);
		    	
		    	canvas.game.showScreen(4);
			}
			
			return false;
		}
	}
	
	/**
	 * The tile's class (byte 3) decides how each target's byte 2 and the tile's own state (byte 4)
	 * change; sound bits gather for one playSound call after the loop, with state 0 choosing
	 * 0x100 over 0x200.
	 */
	final void activateTile(int x, int y, int z, int state)
	{		
		int pos = canvas.stateOffsets[(canvas.tileData[canvas.cellGrid[(x*mapHeight*mapDepth)+(y*mapDepth)+z]*10+9]+256)%256<<8|
        				   (canvas.tileData[canvas.cellGrid[(x*mapHeight*mapDepth)+(y*mapDepth)+z]*10+8]+256)%256];
		
		byte tileClass = canvas.entityStates[pos+3];
		// Read once before the loop, so every target in one call sees the starting state even
		// after byte 4 is written.
		byte tileState = canvas.entityStates[pos+4];
		int tileIndex, tilePos, sound = 0;
		short tile = canvas.tileIndex[canvas.cellGrid[(x*mapHeight*mapDepth)+(y*mapDepth)+z]];
		
		if(tile != -1)
		{
			tile = canvas.scriptIndex[tile];
		
			byte tileNumber = canvas.scriptData[tile];
			
			for(int i = 0; i < tileNumber; i++)
			{
				// Target i is stored little-endian at offsets 2i+1 and 2i+2 after the count byte
				// at offset 0.
				tileIndex = ((canvas.scriptData[tile+(i<<1)+2]+256)%256)<<8|(canvas.scriptData[tile+(i<<1)+1]+256)%256;
				tilePos = canvas.stateOffsets[tileIndex];
				
				switch(tileClass)
				{
					case 0: //Toggle						
						if(tileState == 0)
						{
							canvas.entityStates[tilePos+2] = 0;
							canvas.entityStates[pos+4] = 1;
							if(state != 0)
								sound|=0x200;
							else
								sound|=0x100;
							
							if((canvas.entityStates[tilePos+1]&127) == 7)
	 							sound|=0x10;
							if((canvas.entityStates[tilePos+1]&127) == 8)
								canvas.toggleTrigger(tileIndex, true);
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
							canvas.entityStates[tilePos+2] = 1;
							canvas.entityStates[pos+4] = 0;
							if(state != 0)
								sound|=0x200;
							else
								sound|=0x100;
							
							if((canvas.entityStates[tilePos+1]&127) == 8)
								canvas.toggleTrigger(tileIndex, false);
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
								canvas.entityStates[pos+4] = 1;
							else
								canvas.entityStates[pos+4] = 0;
						}
						
						if(canvas.entityStates[tilePos+2] == 1)
						{							
							canvas.entityStates[tilePos+2] = 0;
							
							if((canvas.entityStates[tilePos+1]&127) == 7)
								sound|=0x10;
							if((canvas.entityStates[tilePos+1]&127) == 8)
								canvas.toggleTrigger(tileIndex, true);
						}
						else
						{
							canvas.entityStates[tilePos+2] = 1;
							
							if((canvas.entityStates[tilePos+1]&127) == 8)
								canvas.toggleTrigger(tileIndex, false);
						}
						
						if(state != 0)
							sound|=0x200;
						else
							sound|=0x100;
						break;
				}
			}
			
			if(sound != 0x0)
				canvas.game.playSound(sound);
		}
		
		else if(state == 0)
			canvas.game.playSound(8);
	}
	
	/**
	 * Keys 7 to 10 set a move offset of 20 and 8 whose signs follow the facing; 8 is the negation
	 * of 7 and 10 of 9, e.g. key 7 facing 3 gives -20, -8. Other keys only set the action.
	 */
	public final void setState(int key, int unit)
	{
		state[unit] = (byte)key;
		
		switch(key)
		{
			case 7:
				offsetX[unit] = 20;
				offsetY[unit] = 8;
				
				switch(direction[unit])
				{
					case 0:
						offsetY[unit] = (byte)-offsetY[unit];
						break;
						
					case 2:
						offsetX[unit] = (byte)-offsetX[unit];
						break;
						
					case 3:
						offsetY[unit] = (byte)-offsetY[unit];
						offsetX[unit] = (byte)-offsetX[unit];
						break;
						
					case 1:
						break;
				}
				break;
				
			case 8:
				offsetX[unit] = -20;
				offsetY[unit] = -8;
				
				switch(direction[unit])
				{
					case 0:
						offsetY[unit] = (byte)-offsetY[unit];
						break;
						
					case 2:
						offsetX[unit] = (byte)-offsetX[unit];
						break;
						
					case 3:
						offsetY[unit] = (byte)-offsetY[unit];
						offsetX[unit] = (byte)-offsetX[unit];
						break;
						
					case 1:
						break;
				}
				break;
				
			case 9:
				offsetX[unit] = 20;
				offsetY[unit] = 8;
				
				switch(direction[unit])
				{
					case 0:
						break;
					
					case 1:
						offsetX[unit] = (byte)-offsetX[unit];
						break;		
						
					case 3:
						offsetY[unit] = (byte)-offsetY[unit];
						break;
							
					case 2:
						offsetX[unit] = (byte)-offsetX[unit];
						offsetY[unit] = (byte)-offsetY[unit];
						break;
				}
				break;
				
			case 10:
				offsetX[unit] = -20;
				offsetY[unit] = -8;
	
				switch(direction[unit])
				{
					case 0:
						break;
					
					case 1:
						offsetX[unit] = (byte)-offsetX[unit];
						break;		
	
					case 2:
						offsetX[unit] = (byte)-offsetX[unit];
					case 3:
						offsetY[unit] = (byte)-offsetY[unit];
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
		if(canvas.bossMode && behaviour[unit] == -1)
			id = 2;
		sprite.setFrame(direction*3+sprite.frame[id]%3, id);
	}
	
	/**
	 * Action 1 shows step 1 once, then returns to step 0 and clears itself; actions 7 to 10
	 * alternate steps 0 and 2 on each call.
	 */
	public final void advance(int unit)
	{			
		if(direction[unit] != -1)
		{
			int id = unit;
			if(canvas.bossMode && behaviour[unit] == -1)
				id = 2;
						
			switch(state[unit])
			{
				case 1:								
					if(sprite.frame[id]%3 == 1)
					{
						sprite.setFrame(direction[unit]*3, id);	
						setState(0, unit);
					}
					else
						sprite.setFrame(direction[unit]*3+1, id);
					break;
					
				case 7:
				case 8:
				case 9:
				case 10:
					if(sprite.frame[id]%3 == 2)
						sprite.setFrame(direction[unit]*3, id);
					else
						sprite.setFrame(direction[unit]*3+2, id);
					break;
			}
		}
	}
	
	public final void draw(Graphics g, int unit)
	{
		if(direction[unit] != -1)
		{
			int id = unit;
			if(canvas.bossMode && behaviour[unit] == -1)
				id = 2;
			
			if(!(behaviour[unit] == -1 && !canvas.bossMode))
				sprite.drawFrame(g, id, sprite.frame[id], sprite.offsetX[id], sprite.offsetY[id]+canvas.yOffset);
			else
				sprite.drawFrame(g, id, sprite.frame[id], sprite.offsetX[id]-17, sprite.offsetY[id]+canvas.yOffset);
			
			if(hitTimer[unit]%4 != 0)
			{	
				//Over-Head indicator
				if(!(behaviour[unit] == -1 && !canvas.bossMode))
				{
					if(type == 1)
						canvas.sparkSprite.drawFrame(g, 0, 5-hitTimer[unit], sprite.offsetX[id]+12, sprite.offsetY[id]+26+canvas.yOffset);
					else
						canvas.sparkSprite.drawFrame(g, 0, 5-hitTimer[unit], sprite.offsetX[id]+12, sprite.offsetY[id]+13+canvas.yOffset);
				}
				else
				{
					if(type == 1)
						canvas.sparkSprite.drawFrame(g, 0, 5-hitTimer[unit], sprite.offsetX[id]+12, sprite.offsetY[id]+26+canvas.yOffset);
					else
						canvas.sparkSprite.drawFrame(g, 0, 5-hitTimer[unit], sprite.offsetX[id]+12, sprite.offsetY[id]+13+canvas.yOffset);
				}
				
				// The overhead counter drops once per draw, showing frame 5-hitTimer; from 3 it
				// draws 2, 3, 4 and stops at 0, and if state is -1 then, byte 2 of the tile's
				// stats becomes 1.
				hitTimer[unit]--;
				if(hitTimer[unit]%4 == 0 && state[unit] == -1)
				{
					byte x = this.x[unit], y = this.y[unit], z = this.z[unit];
					short pos = canvas.stateOffsets[(canvas.tileData[canvas.cellGrid[(x*mapHeight*mapDepth)+(y*mapDepth)+z]*10+9]+256)%256<<8|
        				   (canvas.tileData[canvas.cellGrid[(x*mapHeight*mapDepth)+(y*mapDepth)+z]*10+8]+256)%256];
					canvas.entityStates[pos+2] = 1;
				}
			}
		}
	}
}
