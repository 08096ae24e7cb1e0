/**
 * Plays the pending sound on a worker thread, loading it first unless column 2 of its sounds entry
 * is 1.
 */
final class TurnThread extends Thread {
   private final SoundManager map;

   TurnThread(SoundManager map) {
      this.map = map;
   }

   public final void run() {
      if (this.map.soundTable[this.map.lastSound][2] == 1) {
         this.map.playSound(this.map.lastSound);
      } else {
         this.map.loadSound(this.map.lastSound);
         this.map.playSound(this.map.lastSound);
      }
   }
}
