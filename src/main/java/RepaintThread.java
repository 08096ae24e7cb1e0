import javax.microedition.lcdui.Canvas;

public class RepaintThread extends Thread {
   private final GameCanvas canvas;

   public RepaintThread(GameCanvas c) {
      this.canvas = c;
   }

   public void run() {
      if((this.canvas.flags & 4096) != 0) {
         do {
            this.canvas.lastFrameTime = System.currentTimeMillis();
            if(this.canvas.visible) {
               this.canvas.game.loader.update();
               ((Canvas) this.canvas).repaint();
               ((Canvas) this.canvas).serviceRepaints();
            }

            long elapsed = System.currentTimeMillis() - this.canvas.lastFrameTime;
            if(elapsed < (long) this.canvas.frameDelay) {
               try {
                  Thread.sleep((long) this.canvas.frameDelay - elapsed);
               } catch (InterruptedException e) {}
            }
         } while(this.canvas.running);
      } else {
         synchronized(this) {
            try {
               this.wait((long) this.canvas.width);
            } catch (Exception e) {}
         }

         this.canvas.game.applyFlags(this.canvas.flags | 1024, false);
      }

   }
}
