/**
 * Runs loader.initLevel(true) with loadState held at 2, then enters the queued nextState, resets
 * it to -1 and sets loadState 1.
 */
final class LevelLoadThread extends Thread {
   private final IsoRPG game;

   LevelLoadThread(IsoRPG game) {
      this.game = game;
   }

   public final void run() {
      this.game.loadState = 2;
      this.game.loader.initLevel(true);
      this.game.pendingLoad = false;
      this.game.setState(this.game.nextState);
      this.game.nextState = -1;
      this.game.loadState = 1;
   }
}
