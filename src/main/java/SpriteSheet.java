import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class  SpriteSheet{
   protected int[] offsetX;
   protected int[] offsetY;
   protected boolean[] visible;
   protected int[] frame;
    public int rows;
    public int width;
  private int frameHeight;
   Image image;
  
   // Callers pass the number of frames as frameHeight, so rows is the pixel height of one frame.
   SpriteSheet(Image image, int frameHeight, int sheets){
     this.frameHeight = frameHeight;
     this.rows=image.getHeight()/frameHeight;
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
   
   int getFrameHeight(){
     return frameHeight;
   }
   
   int getOffsetX(int sheet){
     return offsetX[sheet];
   }
   
   int getOffsetY(int sheet){
     return offsetY[sheet];
   }
   
   public int getRows(){
     return rows;
   }
   
   public int getWidth(){
     return width;
   }
   
   void setFrame(int frame, int sheet){
     this.frame[sheet] =frame%frameHeight;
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
   
   // Clips to one row of the strip and shifts the image up so that row lands at (x, y).
   void drawFrame(Graphics g, int frame, int sheet, int x, int y){
     
     if(visible[frame]){
      g.setClip(x, y, width, rows);
     
     g.drawImage(image, x, y-sheet*rows, 20);
     g.setClip(0,0,176,220);
     }
     
   }

}
