/*
 * Full-screen canvas that paints the game's current screen and, when flag bit 4096 is set, passes
 * key presses and repeats to the game. startLoop starts a RepaintThread, which reads this canvas's
 * flags, mode, frameDelay, visible and running fields. Without bit 4096, a key release sets flags
 * to 4 and wakes that thread. hideNotify clears visibility and counts the game timer down; at zero
 * it either pauses the loader or sets a pending exit, depending on subState.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public class GameCanvas extends FullCanvas {
   IsoRPG game;
   int mode;
   int flags;
   public boolean running;
   public boolean visible;
   int frameDelay = 200;
   long lastFrameTime;
   private RepaintThread repaintThread;
   
   public GameCanvas(IsoRPG game, int mode, int flags) {
      this.game = game;
      this.mode = mode;
      this.flags = flags;
   }

   public void setFrameDelay(int millis) {
      this.frameDelay = millis;
   }
   
  public void startLoop(boolean startRunning, boolean startVisible) {
      this.running = startRunning;
      this.visible = startVisible;
      this.repaintThread = new RepaintThread(this);
      repaintThread.start();
   }

   public void paint(Graphics g) {
      game.screen.paint(g);
   }
   
   protected void keyPressed(int keyCode) {
      if((this.flags & 4096) != 0) {
         this.game.handleKey(keyCode);
      }

   }

   protected void keyRepeated(int keyCode) {
      if((this.flags & 4096) != 0) {
         this.game.handleKey(keyCode);
      }

   }

   protected void keyReleased(int keyCode) {
      if((this.flags & 4096) != 0) {
         this.game.screen.keyReleased(keyCode);
      } else {
         // startLoop must run first, since this block synchronizes on repaintThread and a null
         // monitor throws NullPointerException.
         this.flags = 4;
         synchronized(this.repaintThread) {
            this.repaintThread.notifyAll();
         }
      }

   }

   public void hideNotify() {
      this.visible = false;
      if(this.game.subState != 1 && this.game.subState != 5) {
         if(this.game.timer <= 0) {
            this.game.loader.paused = true;
         } else {
            this.game.timer--;
         }
      } else if(this.game.timer <= 0) {
         this.game.pendingExit = true;
      } else {
         this.game.timer--;
      }

   }

   public void showNotify() {
      this.visible = true;
   }
}
