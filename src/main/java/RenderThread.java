/**
 * Runs the game's frame loop when bit 0x1000 of screen.flags is set; otherwise it makes one timed
 * wait and then re-applies the flags with 0x400 added. Each frame it advances the typed message or
 * the loader for state 13, repaints while the screen is visible, and sleeps off what remains of
 * screen.frameDelay, repeating until screen.active is false.
 */
public final class RenderThread extends Thread
{
    private final GameScreen screen;
    
    public RenderThread(GameScreen screen)
    {
        this.screen = screen;
    }
    
    public final void run()
    {
    	if((screen.flags & 0x1000) > 0)
    	{        
            // A do-while, so one frame always runs even if screen.active is already false on
            // entry.
            do
            {
            	// Taken before any work, so update and repaint time count against the frame budget
            	// checked below.
            	screen.lastTime = IsoCanvas.now();
            	if(screen.visible)
                {	                	
                	switch(screen.game.state)
                	{
                		case 13: //the game
                			switch(screen.game.subState)
                			{
                				case 1:
                				case 5: //end text
                        			// One character is revealed per frame, so text appears at the
                        			// frame rate; pausing or holding text freezes the reveal while
                        			// the loader keeps updating.
                        			if(!screen.game.loader.paused && !screen.game.textHeld)
                        			{
                        				//reveal the next character of the message
                        				if(!(screen.game.message == null  || screen.game.lines == null))
                                        {
                                            if(screen.game.messageIndex >= screen.game.message.length())
                                            	screen.game.typing = false;
                                            else
                                            {
                                                char c = screen.game.message.charAt(screen.game.messageIndex);
                                                screen.game.font.charWidth(c);
                                                if(c == '\n')
                                                {
                                                	screen.game.textY -= screen.game.lineHeight;
                                                	screen.game.lines[++screen.game.lineIndex] = "";
                                                }
                                                else if(screen.game.lines[screen.game.lineIndex] != null)
            	                                        screen.game.lines[screen.game.lineIndex] += c;
                                                // The index advances even when the line slot is
                                                // null, so that character is dropped rather than
                                                // retried.
                                                screen.game.messageIndex++;
                                                screen.game.typing = true;
                                            }
                                        }
                                        else
                                        	screen.game.typing = false;
                        			}
                        			screen.game.loader.update();                			
                        			break;
                				
                				default:
                        			screen.game.loader.update();
                        			
                					if(!screen.game.loader.paused)
                        			{
                            			switch(screen.game.state)
                            			{
                                			case 13: //the game
                                    			screen.game.screenGraphics.setColor(0x000000);
                                    			screen.game.screenGraphics.fillRect(0, 0, 176, 220);
                                            
                                    			switch(screen.game.subState)
                                    			{
                                        			case 0:
                                        			case 5: //end text
                                        				screen.game.loader.render(screen.game.screenGraphics);                            		
                                        				break;
                                            			
                                        			case 3: //play
                                        				screen.game.loader.render(screen.game.screenGraphics);                            		
                                        				break;
                                    			}
                                    			break;
                            			}
                            
                            			// LoadThread and StartThread hold loadState at 2 while
                            			// loading, so 2 is kept; any other value, such as the 1
                            			// they leave when done, drops to 0 after an unpaused
                            			// frame.
                            			if(screen.game.loadState != 2)
                                			screen.game.loadState = 0;
                        			}
                					break;
                			}
                    		break;
                	}
                	
                    screen.repaint();
                    screen.serviceRepaints();
                }
                long elapsed = IsoCanvas.now() - screen.lastTime;
                // Example: frameDelay 50 and 12 elapsed gives a 38 ms sleep; at 50 or more the
                // next frame starts at once, and an interrupt only cuts the sleep short.
                if(elapsed < screen.frameDelay)
                {
                    try
                    {
                        Thread.sleep(screen.frameDelay - elapsed);
                    }
                    catch(InterruptedException ie)
                    {
                    }
                }
            }
            while(screen.active);
    	}
    	else
    	{
    		// wait needs this thread's own monitor; it returns after screen.mode milliseconds
    		// unless woken, a mode of 0 waits until notified, and any exception is swallowed so
    		// the flags are applied regardless.
    		synchronized(this)
    		{
                try
                {
                    wait(screen.mode);
                }
                catch(Exception e)
                {
                    //NOP
                }
    		}
    		
    		screen.game.applyFlags(screen.flags | 0x400, false);
    	}
    }
}
