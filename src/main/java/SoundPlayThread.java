class SoundPlayThread extends Thread {
   private final SoundManager soundManager;

   SoundPlayThread(SoundManager sm) {
      this.soundManager = sm;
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
