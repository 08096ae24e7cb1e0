/**
 * Starts play in the background: loads with load(false), prepares level 2 and loads its data,
 * places unit 0 on its start tile, then enters state 13 with loadState 1. Failure to prepare or
 * load the level sends the game to state 4.
 */
final class StartThread extends Thread
{
	private final IsoRPG game;
	
	StartThread(IsoRPG rpg)
	{
		game = rpg;
	}
	
	public final void run()
	{
		game.loadState = 2;
	    game.loader.load(false);
	    
	    if(game.loader.prepareLevel(2))
		{
	    	try
	    	{	    		
	    		game.loader.levelLoaded = false;
	    		game.loader.load(game.loader.levelData);
	    	}
	    	catch(Exception e)
	    	{
	    		game.setState(4);
	    		return;
	    	}
	    	
		    game.loader.units[0].setPosition(game.loader.units[0].tileX[0], game.loader.units[0].tileY[0], game.loader.units[0].tileZ[0], 0);
		    game.loader.updateView();
			// The tile under unit 0 is kept in occupant[0] and replaced by the last 10-byte
			// tileTable row, e.g. row 19 of a 200-byte table.
			game.loader.units[0].occupant[0] = game.loader.map[game.loader.units[0].tileX[0]*game.loader.sizeY*game.loader.sizeZ+game.loader.units[0].tileY[0]*game.loader.sizeZ+game.loader.units[0].tileZ[0]];
			game.loader.map[game.loader.units[0].tileX[0]*game.loader.sizeY*game.loader.sizeZ+game.loader.units[0].tileY[0]*game.loader.sizeZ+game.loader.units[0].tileZ[0]] = (byte)(game.loader.tileTable.length/10-1);			
			game.showScreen(3);
			game.inputMask = 0xFFFF;
		    game.menuOpen = false;
		    game.loader.paused = false;
		    game.phase = 1;
		    game.setState(13);		    
		    game.loadState = 1;
		}
		else 
			game.setState(4);
	}
}
