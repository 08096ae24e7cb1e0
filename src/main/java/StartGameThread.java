/**
 * Initializes the level on a background thread while loadState is 2. It then switches to
 * nextState, resets that to -1 and sets loadState to 1.
 */
class StartGameThread extends Thread {
  private final IsoRPG game;

  StartGameThread(IsoRPG game) {
    this.game = game;
  }

  @Override
  public void run() {
    game.loadState = 2;
    game.loader.initLevel(true);
    game.pendingLoad = false;
    game.setState(game.nextState);
    game.nextState = -1;
    game.loadState = 1;
  }
}
