class StartGameThread extends Thread {
  private final IsoRPG game;

  StartGameThread(IsoRPG game) {
    this.game = game;
  }

  @Override
  public void run() {
    game.loadState = 2;
    game.loader.initLevel(true);
    
  switch(game.nextState) {
      default:
        game.pendingLoad = false;
        game.setState(game.nextState);
        game.nextState = -1;
        break;
    }
    game.loadState = 1;
    return;
  }
}
