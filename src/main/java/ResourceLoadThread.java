/**
 * Loads introText with loadText(0, "add_de") off the caller's thread, then sets game state 8.
 */
class ResourceLoadThread extends Thread {
  private final IsoRPG game;

  ResourceLoadThread(IsoRPG game) {
    this.game = game;
  }

  public void run() {
      game.introText = game.loadText(0, "add_" + "DE".toLowerCase());
   
    game.setState(8);
  }
}
