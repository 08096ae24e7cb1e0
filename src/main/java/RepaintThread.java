/**
 * With canvas flag bit 4096 set, loops at least once and then while canvas.running. Each pass
 * updates the loader and repaints synchronously when visible, then sleeps out the rest of
 * frameDelay; a 200 ms delay with a 50 ms frame sleeps 150 ms. Otherwise it waits up to
 * canvas.mode milliseconds (0 waits until notified) or until a key release wakes it. It then
 * applies the flags with bit 1024 added.
 */
public class RepaintThread extends Thread {
   private final GameCanvas canvas;

   public RepaintThread(GameCanvas canvas) {
      this.canvas = canvas;
   }

   public void run() {
      if((this.canvas.flags & 4096) != 0) {
         do {
            this.canvas.lastFrameTime = System.currentTimeMillis();
            if(this.canvas.visible) {
               this.canvas.game.loader.update();
               this.canvas.repaint();
               this.canvas.serviceRepaints();
            }

            long elapsed = System.currentTimeMillis() - this.canvas.lastFrameTime;
            if(elapsed < this.canvas.frameDelay) {
               try {
                  Thread.sleep(this.canvas.frameDelay - elapsed);
               } catch (InterruptedException e) {}
            }
         } while(this.canvas.running);
      } else {
         synchronized(this) {
            try {
               this.wait(this.canvas.mode);
            } catch (Exception e) {}
         }

         this.canvas.game.applyFlags(this.canvas.flags | 1024, false);
      }

   }
}
