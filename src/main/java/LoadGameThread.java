/**
 * Restores a saved game on a background thread. It sets state 2, loads the level, and if
 * loadState(2) succeeds it loads the current map, repositions actor 0 and moves the enemies. It
 * then saves the grid cell under actor 0, at index x*mapHeight*mapDepth + y*mapDepth + z, and
 * overwrites that cell with cellData.length / 10 - 1. Finally it resets the turn and input fields,
 * switches to screen 13 and sets state 1. If loadState fails or loadMap throws, it switches to
 * screen 4 and leaves state at 2.
 */
class LoadGameThread extends Thread {
  private final IsoRPG game;

  LoadGameThread(IsoRPG game) {
    this.game = game;
  }
  public void run(){
    game.state = 2;
    game.levelMap.loadLevel(false);
    if(game.levelMap.loadState(2)){
      try{
      game.levelMap.pendingSpawn = false;
      game.levelMap.loadMap(game.levelMap.currentLevel);
     }
      catch(Exception e){
        game.changeScreen(4);
        return;
      }
    
      game.levelMap.actors[0].setPosition(game.levelMap.actors[0].cellX[0], game.levelMap.actors[0].cellY[0], game.levelMap.actors[0].cellZ[0], 0);
      game.levelMap.moveEnemies();
      game.levelMap.actors[0].savedCell[0] = game.levelMap.gridMap[game.levelMap.actors[0].cellX[0] * game.levelMap.mapHeight * game.levelMap.mapDepth + game.levelMap.actors[0].cellY[0] * game.levelMap.mapDepth + game.levelMap.actors[0].cellZ[0]];
      game.levelMap.gridMap[game.levelMap.actors[0].cellX[0] * game.levelMap.mapHeight * game.levelMap.mapDepth + game.levelMap.actors[0].cellY[0] * game.levelMap.mapDepth + (game.levelMap.actors[0].cellZ[0])] = (byte) (game.levelMap.cellData.length / 10 - 1);
      game.setTurnPhase(3);
      game.selectedCell = 65535;
      game.inputLocked = false;
      game.levelMap.menuOpen = false;
      game.suppressPause = true;
      game.changeScreen(13);
      }
      else{
        game.changeScreen(4);
        return;
      }
    game.state = 1;
    return;
  }

}
