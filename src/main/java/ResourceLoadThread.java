class ResourceLoadThread extends Thread {
  private final IsoRPG game;

  ResourceLoadThread(IsoRPG game) {
    this.game = game;
  }

  public void run() {
      game.introText = game.loadText(0, new StringBuffer("add_").append("DE".toLowerCase()).toString());
   
    game.setState(8);
  }
}
