/*
 * Runs the canvas's per-frame work on its own thread. When bit 4096 of flags is clear, the
 * thread only waits mode milliseconds and forwards one input to the game. Otherwise it loops
 * while running is true. On each visible frame in state 13 it either advances the dialogue
 * typewriter or updates the world and redraws the screen buffer, then repaints and sleeps out
 * the rest of frameDelay. All state lives on the shared canvas and game objects, which the loader
 * threads also write.
 */
public final class GameLoop extends Thread {
   private final GameCanvas2 canvas;

   public GameLoop(GameCanvas2 canvas) {
      this.canvas = canvas;
   }

   public final void run() {
      if ((this.canvas.flags & 4096) == 0) {
         synchronized(this) {
            try {
               // wait(0) blocks until notified; any exception, including an interrupt, just ends
               // the wait early.
               this.wait(this.canvas.mode);
            } catch (Exception e) {
            }
         }

         // Bit 1024 is added to the key state before it goes to the game, and the thread then ends
         // without entering the frame loop.
         this.canvas.game.applyFlags(this.canvas.flags | 1024, false);
      } else {
         do {
            // Taken before the frame's work so the sleep below subtracts that work from
            // frameDelay.
            this.canvas.lastFrameTime = IsoCanvas.now();
            if (this.canvas.visible) {
               IsoRPG game = this.canvas.game;
               switch (game.state) {
                  case 13:
                     switch (game.subState) {
                        case 1:
                        case 5:
                           // Typing stops while the menu is open or the text is paused, but update
                           // below still runs.
                           if (!game.loader.paused && !game.textHeld) {
                              // Reveal the dialogue text one character per frame
                              boolean typed;
                              if (game.message != null && game.lines != null) {
                                 if (game.messageIndex >= game.message.length()) {
                                    typed = false;
                                 } else {
                                    char ch = game.message.charAt(game.messageIndex);
                                    game.font.charWidth(ch);
                                    // A newline scrolls the text up by one line height and starts
                                    // an empty next line, so lines must have room for
                                    // lineIndex + 1.
                                    if (ch == '\n') {
                                       game.textY -= game.lineHeight;
                                       game.lines[++game.lineIndex] = "";
                                    } else if (game.lines[game.lineIndex] != null) {
                                       game.lines[game.lineIndex] = game.lines[game.lineIndex] + ch;
                                    }

                                    game.messageIndex++;
                                    typed = true;
                                 }
                              } else {
                                 typed = false;
                              }

                              // typing is true only on frames that consume a character and turns
                              // false once messageIndex reaches the end.
                              game.typing = typed;
                           }

                           game.loader.update();
                           break;
                        default:
                           game.loader.update();
                           if (!game.loader.paused) {
                              switch (game.state) {
                                 case 13:
                                    // Clears the whole 176 by 220 buffer to black before the world
                                    // draws over it.
                                    game.screenGraphics.setColor(0);
                                    game.screenGraphics.fillRect(0, 0, 176, 220);
                                    switch (game.subState) {
                                       case 0:
                                       case 5:
                                          game.loader.render(game.screenGraphics);
                                          break;
                                       case 3:
                                          game.loader.render(game.screenGraphics);
                                          break;
                                       default:
                                          break;
                                    }
                                    break;
                                 default:
                                    break;
                              }

                              // State 2, which the loading threads set while they run, is kept;
                              // any other state is reset to 0.
                              if (game.loadState != 2) {
                                 game.loadState = 0;
                              }
                           }
                           break;
                     }
                     break;
                  default:
                     break;
               }

               this.canvas.repaint();
               this.canvas.serviceRepaints();
            }

            // Sleep for the rest of the frame
            long elapsed;
            // With frameDelay 50 and 12 ms of work, the thread sleeps 38 ms; a frame over budget
            // starts the next one at once.
            if ((elapsed = IsoCanvas.now() - this.canvas.lastFrameTime) < this.canvas.frameDelay) {
               try {
                  sleep(this.canvas.frameDelay - elapsed);
               } catch (InterruptedException e) {
               }
            }
         } while(this.canvas.running);

      }
   }
}
