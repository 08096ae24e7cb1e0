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
      if (this.map.sounds[this.map.pending][2] == 1) {
         this.map.play(this.map.pending);
      } else {
         this.map.load(this.map.pending);
         this.map.play(this.map.pending);
      }
   }
}
