class StartGameThread extends Thread {
  private final IsoRPG game;

  StartGameThread(IsoRPG game) {
    this.game = game;
  }

  @Override
  public void run() {
    game.state = 2;
    game.levelMap.loadLevel(true);
    
  switch(game.getPhase()) {
      default:
        game.setPaused(false);
        game.changeScreen(game.getPhase());
        game.getPhase();
        game.setPhase(-1);
        break;
    }
    game.state = 1;
    return;
  }
}
