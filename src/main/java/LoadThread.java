/**
 * Runs loader.initLevel(true) with loadState held at 2, then enters the queued nextState, resets it to
 * -1 and sets loadState 1.
 */
final class LoadThread extends Thread
{
	private final IsoRPG game;
	
    LoadThread(IsoRPG rpg)
    {
    	game = rpg;
    }
    
    public final void run()
    {
    	game.loadState = 2;
    	game.loader.initLevel(true);
        game.pendingLoad = false;        
        game.setState(game.nextState);
        game.nextState = -1;
        game.loadState = 1;
    }
}
