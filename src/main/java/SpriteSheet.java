/*
 * Treats one image as a vertical strip of equal-height frames. It keeps per-slot offset,
 * visibility and frame-index arrays, each sized by the sheets argument. The constructor derives
 * the frame height and makes every slot visible. drawFrame draws the frame its caller passes, not
 * the stored frame index, and does not apply the stored offsets.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class  SpriteSheet{
   protected int[] offsetX;
   protected int[] offsetY;
   protected boolean[] visible;
   protected int[] frame;
    public int frameHeight;
    public int width;
  private int frameCount;
   Image image;
  
   SpriteSheet(Image image, int frameCount, int sheets){
     this.frameCount = frameCount;
     // Integer division: a 240 px image with 8 frames gives 30. A frameCount of zero throws
     // ArithmeticException.
     this.frameHeight=image.getHeight()/frameCount;
     this.width=image.getWidth();
     this.image=image;
     this.offsetX = new int[sheets];
     this.offsetY = new int[sheets];
     this.visible = new boolean[sheets];
     this.frame = new int[sheets];
     
     for(int i = 0; i<sheets; i++) {
      
       setVisible(true, i);
     }
   }
   
   int getFrame(int sheet){
     return frame[sheet];
   }
   
   int getFrameCount(){
     return frameCount;
   }
   
   int getOffsetX(int sheet){
     return offsetX[sheet];
   }
   
   int getOffsetY(int sheet){
     return offsetY[sheet];
   }
   
   public int getFrameHeight(){
     return frameHeight;
   }
   
   public int getWidth(){
     return width;
   }
   
   void setFrame(int frame, int sheet){
     // Wraps the index, so 10 with 8 frames stores 2; a negative index stays negative.
     this.frame[sheet] =frame%frameCount;
   }
   
   void setOffset(int x, int y, int sheet){
      offsetX[sheet] = x;
      offsetY[sheet] = y;
    }
    
    void addOffset(int x, int y, int sheet){
      offsetX[sheet] = offsetX[sheet] + x;
      offsetY[sheet] =offsetY[sheet] + y;
   }
   
    void setVisible(boolean value, int sheet){
      visible[sheet] = value;
    }
   
   // Clips to one frame of the strip and shifts the image up so that frame lands at (x, y).
   void drawFrame(Graphics g, int sheet, int frame, int x, int y){
     
     if(visible[sheet]){
      g.setClip(x, y, width, frameHeight);
     
     // For frame 2 of 30 px the image is drawn at y-60, so the clip shows source rows 60 to 89.
     g.drawImage(image, x, y-frame*frameHeight, Graphics.TOP | Graphics.LEFT);
     // Sets a fixed 176 by 220 clip rather than restoring the caller's clip.
     g.setClip(0,0,176,220);
     }
     
   }

}
