package game.engine;

import javax.microedition.lcdui.Graphics;
import app.screen.FullScreenCanvas;

/**
 * <p>
 * The game canvas used by the {@link GameEngine}.
 * </p>
 * <p>
 * This class fulfills 2 purposes:
 * <ul>
 *  <li>Give public-scope access to the canvas graphics
 *  <li>Intercept and enqueue key events with the engine.
 * </ul>
 * </p>
 */
public class KeyGameCanvas extends FullScreenCanvas
{


    private GameEngine engine = GameEngine.getInstance();
    private boolean released = true;
    private Object lock = GameEngine.dispatchLock;



    /**
     * {@inheritDoc} Re-made visible in object scope.
     */
    public final Graphics getGraphics()
    {
        return super.getGraphics();
    }



    /**
     * {@inheritDoc} Extended to enqueue the key event
     * with priority 8.
     */
    public final void keyPressed(int keyCode)
    {
        super.keyPressed(keyCode);
        // Key presses are queued as type 9, releases as 8 and repeats as 10, all at priority 8.
        // The run loop only dispatches these types while keysEnabled is set.
        engine.enqueue(9, keyCode, -2, null, 8);
    }



    /**
     * {@inheritDoc} Extended to enqueue the key event
     * with priority 8.
     */
    public final void keyReleased(int keyCode)
    {
        super.keyReleased(keyCode);
        // Queued as type 8. Its per-type cap is 8, so further releases are dropped while 8 are
        // pending.
        engine.enqueue(8, keyCode, -2, null, 8);
    }



    /**
     * {@inheritDoc} Extended to enqueue the key event
     * with priority 8.
     */
    public final void keyRepeated(int keyCode)
    {
        super.keyRepeated(keyCode);
        // Queued as type 10. Its per-type cap is 8, like presses and releases.
        engine.enqueue(10, keyCode, -2, null, 8);
    }
}
