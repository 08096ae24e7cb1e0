/**
 * Holds state at 2 while startGame(true) and loadEnemy run, then clears playerStateOffset to -1
 * and sets state 1.
 */
final class LevelLoadThread extends Thread {
   private final IsoRPG game;

   LevelLoadThread(IsoRPG game) {
      this.game = game;
   }

   public final void run() {
      this.game.state = 2;
      this.game.midlet.startGame(true);
      this.game.stringTable = false;
      this.game.loadEnemy(this.game.playerStateOffset);
      this.game.playerStateOffset = -1;
      this.game.state = 1;
   }
}
