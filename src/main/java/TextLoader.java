/**
 * Background thread that builds game.introText from the text loaded under "add_en", appends lines
 * of IsoRPG.getText entries, then calls game.setState(8).
 */
final class TextLoader extends Thread
{

	TextLoader(IsoRPG game)
	{
		this.game = game;
	}

	public final void run()
	{
		String DEFAULT_LANG = "EN"; 
		
		game.introText = game.loadText(0, ("add_" + DEFAULT_LANG.toLowerCase()));
		
		// Each line joins two or three entries with commas and a colon before a final entry; blank
		// lines separate the block from the loaded text and from entry 41.
		game.introText += "\n\n" + IsoRPG.getText(35) + ", " + IsoRPG.getText(24) + ": " + IsoRPG.getText(55) +
    	"\n" + IsoRPG.getText(36) + ", " + IsoRPG.getText(26) + ": " + IsoRPG.getText(56) +
    	"\n" + IsoRPG.getText(37) + ", " + IsoRPG.getText(22) + ": " + IsoRPG.getText(14) +
    	"\n" + IsoRPG.getText(34) + ", " + IsoRPG.getText(28) + ": " + IsoRPG.getText(6) +
    	"\n" + IsoRPG.getText(33) + ", " + IsoRPG.getText(30) + ", " + IsoRPG.getText(25) + ": " + IsoRPG.getText(13) + 
    	"\n" + IsoRPG.getText(27) + ": " + IsoRPG.getText(51) + 
    	"\n" + IsoRPG.getText(29) + ": " + IsoRPG.getText(52) + 
    	"\n" + IsoRPG.getText(20) + ": " + IsoRPG.getText(47) + 
    	"\n" + IsoRPG.getText(31) + ": " + IsoRPG.getText(49) +
    	"\n\n" + IsoRPG.getText(41);
		
		game.setState(8);
		
	}

	private final IsoRPG game;
}
