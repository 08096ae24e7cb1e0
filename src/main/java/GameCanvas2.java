/*
 * Full-screen MIDP canvas that draws the screen selected by game.tick and game.objectGrid, passes
 * key events to the IsoRPG instance, and updates game state when it is hidden. startRendering
 * creates and starts a GameLoop bound to this canvas. When keyState lacks bit 0x1000, a key
 * release sets keyState to 4 and wakes anything waiting on that loop object. All drawing targets a
 * fixed 176x220 area.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas2 extends Canvas
{
	public GameCanvas2(IsoRPG game, int pMode, int pKeyState)
	{
		setFullScreenMode(true);
		this.game = game;
		startState = pMode;
		keyState = pKeyState;
	}

	public final void startRendering(boolean loop)
	{
		running = loop;
		visible = true;
		thread = new GameLoop(this);
		thread.start();
	}

	public final void paint(Graphics g)
	{
		Image img;

		switch(game.state)
		{
			case 1: // '\001'
				// Centres the image on the 176x220 area with anchor 20 (TOP|LEFT), so a 100x60
				// image lands at (38, 80).
				if((img = game.images[0]) != null)
					g.drawImage(img, (176 - img.getWidth()) / 2, (220 - img.getHeight()) / 2, 20);
				break;

			case 13: // '\r'
				switch (game.subState) {
				case 1:
				case 5:
					
					// The text lines from tileStates are drawn only while midlet is not visible;
					// otherwise midlet draws its own screen.
					if ( !game.loader.paused ) {
						
						// plain text screen drawn line by line
						if (game.lines != null) {
							Font font2;
							g.setClip(0, 0, 176, 220);
							g.setColor(0x000000);
							g.fillRect(0, 0, 176, 220);
							g.setColor(0xffffff);
							font2 = g.getFont();
							g.setFont(game.textFont);
							for (int x1 = 0; x1 < game.lines.length; x1++) {
								if (game.lines[x1] != null) {
									g.drawString(game.lines[x1], game.textX, game.textY + x1 * game.lineHeight, 20);									
								}
							}
							g.setFont(font2);
						}
						
					} else {
						game.loader.render(g);
					}
					
				break;

					
				case 3:
					if (game.loader.loadingText != null) {
						game.drawMessage(g, 0xffffff, 0, game.loader.loadingText);
						// In modes 1 and 2 the message stays pending and nothing else is drawn;
						// other modes clear it after one draw.
						if ((game.loadState == 2) || (game.loadState == 1)) {
							break;
						}
						game.loader.loadingText = null;
					}
					if (!game.loader.paused) {
						if (game.loadState == 0) {
							g.drawImage(game.background, 0, 0, 20);
						}
					} else {
						game.loader.render(g);
					}					
			}
				break;

			case 2: // '\002'
				g.setColor(0);
				g.fillRect(0, 0, 176, 220);
				img = game.images[1];
				Image bitmapB = game.images[2];
				// Anchor 17 (TOP|HCENTER) centres each image horizontally on x=88, half of 176.
				if(img != null)
					g.drawImage(img, 88, 64, 17);
				if(bitmapB != null)
					g.drawImage(bitmapB, 88, 137, 17);
				break;

			case 7: // '\007'
				game.drawOverlay(g, 0, 0xffffff);
				break;

			case 15: // '\017'
				game.drawOverlay(g, 0xffffff, 0);
				break;
			}
	}

	protected final void keyPressed(int keyCode)
	{
		// Presses and repeats reach the game only while bit 0x1000 of keyState is set.
		if((keyState & 0x1000) != 0)
			game.handleKey(keyCode);
	}

	protected final void keyRepeated(int keyCode)
	{
		if((keyState & 0x1000) != 0)
			game.handleKey(keyCode);
	}

	protected final void keyReleased(int keyCode)
	{
		if((keyState & 0x1000) != 0)
		{
			if(game.keysEnabled) {
					game.keyCode = 0xFFFF;
			}
		} else
		{
			// wake the waiting loop thread
			keyState = 4;
			// notifyAll must hold the GameLoop's monitor, or it throws
			// IllegalMonitorStateException.
			synchronized(thread)
			{
				thread.notifyAll();
			}
		}
	}

	public final void hideNotify()
	{
		visible = false;
		// While level is positive a hide only decrements it; at 0 or below, objectGrid 1 or 5 sets
		// mapIndex and any other value sets midlet.visible.
		if (game.subState != 1 && game.subState != 5) {
			if (game.timer <= 0) {
				game.loader.paused = true;
			} else {
				game.timer--;
			}
		} else {
			if (game.timer <= 0) {
				game.pendingExit = true;
			} else {
				game.timer--;
			}
		}
	}

	public final void showNotify()
	{
		visible = true;
	}

	IsoRPG game;
	int startState;
	int keyState;
	public boolean running;
	public boolean visible;
	int frameDelay = 200;


	private GameLoop thread;
	long lastFrameTime;
}
