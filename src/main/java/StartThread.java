/**
 * Continues a saved game in the background: initLevel(false), reads the save in record 2 and loads
 * its map, places unit 0 on its saved cell, then enters state 13 with loadState 1. A missing save
 * or a map that fails to load sends the game to state 4.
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
	    game.loader.initLevel(false);
	    
	    if(game.loader.loadGame(2))
		{
	    	try
	    	{	    		
	    		game.loader.spawnPending = false;
	    		game.loader.loadLevel(game.loader.currentMap);
	    	}
	    	catch(Exception e)
	    	{
	    		game.setState(4);
	    		return;
	    	}
	    	
		    game.loader.actors[0].setPosition(game.loader.actors[0].x[0], game.loader.actors[0].y[0], game.loader.actors[0].z[0], 0);
		    game.loader.moveEnemies();
			// The cell under unit 0 is kept in underCell[0] and replaced by the last 10-byte
			// tileData row, e.g. row 19 of a 200-byte table.
			game.loader.actors[0].underCell[0] = game.loader.cellGrid[game.loader.actors[0].x[0]*game.loader.mapHeight*game.loader.mapDepth+game.loader.actors[0].y[0]*game.loader.mapDepth+game.loader.actors[0].z[0]];
			game.loader.cellGrid[game.loader.actors[0].x[0]*game.loader.mapHeight*game.loader.mapDepth+game.loader.actors[0].y[0]*game.loader.mapDepth+game.loader.actors[0].z[0]] = (byte)(game.loader.tileData.length/10-1);			
			game.showScreen(3);
			game.keyCode = 0xFFFF;
		    game.pendingLoad = false;
		    game.loader.paused = false;
		    game.timer = 1;
		    game.setState(13);		    
		    game.loadState = 1;
		}
		else 
			game.setState(4);
	}
}
