/*
 * Full-screen MIDP canvas that draws the screen selected by game.state and game.subState, passes
 * key events to the IsoRPG instance, and updates game state when it is hidden. startRendering
 * creates and starts a GameLoop bound to this canvas. When flags lacks bit 0x1000, a key
 * release sets flags to 4 and wakes anything waiting on that loop object. All drawing targets a
 * fixed 176x220 area.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas2 extends Canvas
{
	public GameCanvas2(IsoRPG game, int mode, int flags)
	{
		setFullScreenMode(true);
		this.game = game;
		this.mode = mode;
		this.flags = flags;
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
			case 1:
				// Centres the image on the 176x220 area, so a 100x60 image lands at (38, 80).
				if((img = game.images[0]) != null)
					g.drawImage(img, (176 - img.getWidth()) / 2, (220 - img.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
				break;

			case 13:
				switch (game.subState) {
				case 1:
				case 5:
					
					// The text lines are drawn only while the world is not paused; otherwise the
					// world draws itself.
					if ( !game.loader.paused ) {
						
						// plain text screen drawn line by line
						if (game.lines != null) {
							g.setClip(0, 0, 176, 220);
							g.setColor(0x000000);
							g.fillRect(0, 0, 176, 220);
							g.setColor(0xffffff);
							Font oldFont = g.getFont();
							g.setFont(game.textFont);
							for (int i = 0; i < game.lines.length; i++) {
								if (game.lines[i] != null) {
									g.drawString(game.lines[i], game.textX, game.textY + i * game.lineHeight, Graphics.TOP | Graphics.LEFT);									
								}
							}
							g.setFont(oldFont);
						}
						
					} else {
						game.loader.render(g);
					}
					
				break;

					
				case 3:
					if (game.loader.loadingText != null) {
						game.drawMessage(g, 0xffffff, 0, game.loader.loadingText);
						// With loadState 1 or 2 the message stays pending and nothing else is drawn;
						// other values clear it after one draw.
						if ((game.loadState == 2) || (game.loadState == 1)) {
							break;
						}
						game.loader.loadingText = null;
					}
					if (!game.loader.paused) {
						if (game.loadState == 0) {
							g.drawImage(game.background, 0, 0, Graphics.TOP | Graphics.LEFT);
						}
					} else {
						game.loader.render(g);
					}					
			}
				break;

			case 2:
				g.setColor(0);
				g.fillRect(0, 0, 176, 220);
				img = game.images[1];
				Image lower = game.images[2];
				// x 88 is half of 176, so with HCENTER both images are centred horizontally.
				if(img != null)
					g.drawImage(img, 88, 64, Graphics.TOP | Graphics.HCENTER);
				if(lower != null)
					g.drawImage(lower, 88, 137, Graphics.TOP | Graphics.HCENTER);
				break;

			case 7:
				game.drawOverlay(g, 0, 0xffffff);
				break;

			case 15:
				game.drawOverlay(g, 0xffffff, 0);
				break;
			}
	}

	protected final void keyPressed(int keyCode)
	{
		// Presses and repeats reach the game only while bit 0x1000 of flags is set.
		if((flags & 0x1000) != 0)
			game.handleKey(keyCode);
	}

	protected final void keyRepeated(int keyCode)
	{
		if((flags & 0x1000) != 0)
			game.handleKey(keyCode);
	}

	protected final void keyReleased(int keyCode)
	{
		if((flags & 0x1000) != 0)
		{
			if(game.keysEnabled) {
					game.keyCode = 0xFFFF;
			}
		} else
		{
			// wake the waiting loop thread
			flags = 4;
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
		// While timer is positive a hide only decrements it; at 0 or below, subState 1 or 5 sets
		// pendingExit and any other value pauses the world.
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
	int mode;
	int flags;
	public boolean running;
	public boolean visible;
	int frameDelay = 200;


	private GameLoop thread;
	long lastFrameTime;
}
