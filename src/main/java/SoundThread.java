/**
 * Plays manager.lastSound on its own thread, first calling loadSound unless column 2 of that
 * soundTable row is 1.
 */
final class SoundThread extends Thread
{
	private final SoundManager manager;
	
	SoundThread(SoundManager sound)
	{
		manager = sound;
	}
	
	public final void run()
	{
		if(manager.soundTable[manager.lastSound][2] == 1)
			manager.playSound(manager.lastSound);
		else
		{
			manager.loadSound(manager.lastSound);
			manager.playSound(manager.lastSound);
		}
	}
}
