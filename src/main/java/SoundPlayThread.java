class SoundPlayThread extends Thread {
   private final SoundManager soundManager;

   SoundPlayThread(SoundManager sm) {
      this.soundManager = sm;
   }

   public void run() {
      if(this.soundManager.soundTable[this.soundManager.currentIndex][2] == 1) {
         this.soundManager.playSound(this.soundManager.currentIndex);
      } else {
         this.soundManager.loadSound(this.soundManager.currentIndex);
         this.soundManager.playSound(this.soundManager.currentIndex);
      }

   }
}
