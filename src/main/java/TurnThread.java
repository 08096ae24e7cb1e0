/**
 * Plays the pending sound on a worker thread, loading it first unless column 2 of its soundTable
 * row is 1.
 */
final class TurnThread extends Thread {
   private final SoundManager soundManager;

   TurnThread(SoundManager soundManager) {
      this.soundManager = soundManager;
   }

   public final void run() {
      if (this.soundManager.soundTable[this.soundManager.lastSound][2] == 1) {
         this.soundManager.playSound(this.soundManager.lastSound);
      } else {
         this.soundManager.loadSound(this.soundManager.lastSound);
         this.soundManager.playSound(this.soundManager.lastSound);
      }
   }
}
