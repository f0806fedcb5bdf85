import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Reports a fixed 240 x 320 size whatever the physical screen is, so layout code works in those
 * units.
 */
public class GameCanvas extends Canvas {
    
    public void paint(Graphics g) {
    }
    
    public GameCanvas() {
        // Enter fullscreen mode (hide status and soft key bars)
        setFullScreenMode(true);
    }
    
    // Fixed logical canvas size
    public int getWidth() {
        return 240;  // Game canvas width
    }
    
    public int getHeight() {
        return 320;  // Game canvas height
    }
}
