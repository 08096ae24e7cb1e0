/**
 * Plays the SoundManager's lastSound on its own thread. It first loads the sound unless column 2
 * of that sound's soundTable row equals 1.
 */
class SoundPlayThread extends Thread {
   private final SoundManager soundManager;

   SoundPlayThread(SoundManager soundManager) {
      this.soundManager = soundManager;
   }

   public void run() {
      if(this.soundManager.soundTable[this.soundManager.lastSound][2] == 1) {
         this.soundManager.playSound(this.soundManager.lastSound);
      } else {
         this.soundManager.loadSound(this.soundManager.lastSound);
         this.soundManager.playSound(this.soundManager.lastSound);
      }

   }
}
