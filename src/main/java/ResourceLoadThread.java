class ResourceLoadThread extends Thread {
  private final IsoRPG game;

  ResourceLoadThread(IsoRPG game) {
    this.game = game;
  }

  public void run() {
      game.addStringId = game.loadStringId(0, new StringBuffer("add_").append("DE".toLowerCase()).toString());
   
    game.changeScreen(8);
  }
}
