package com.ralvidor.proteus;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A power up that moves outwards and then bobs up and down in place. */
public class PowerUp extends PolarSprite {
    /** Power up icon image. */
    private Image iconImage;
    /** Power up sheet image. */
    private Image sheetImage;
    /** Animation frame of the sheet image. */
    private int animFrame;
    /** Type of power up: 0 shield, 1 pod, 2 extra life, 3 time. */
    int powerType;
    /** Speed of up-down drift. */
    private int driftSpeed = 2;
    /** Frames left until the up-down drift is reversed. */
    private int bobCountdown;
    private static Random random = new Random();
    
    /** Preload all the power-up images. */
    public static final void preload() {
        ImageCache.acquire("/power_up.png");
        ImageCache.acquire("/power_up_1up.png");
        ImageCache.acquire("/power_up_shield.png");
        ImageCache.acquire("/power_up_time.png");
    }
    
    /** Activate the power up Sprite for the given power up type. */
    public final void activate(int type) {
        // Each acquire here is matched by a release in dispose, which uses powerType to know
        // which icon to release.
        sheetImage = ImageCache.acquire("/power_up.png");
        
        switch(type) {
        case 0: // Shield.
            iconImage = ImageCache.acquire("/power_up_shield.png");
            break;
        case 1: // Pod.
            iconImage = ImageCache.acquire("/p_pod.png");
            break;
        case 2: // Extra life.
            iconImage = ImageCache.acquire("/power_up_1up.png");
            break;
        case 3: // Time.
            iconImage = ImageCache.acquire("/power_up_time.png");
            break;
        }
        // dispose relies on this to release the right icon; an unmatched type acquires no icon
        // and leaves iconImage as it was.
        powerType = type;
        
        inUse = 1;
        
        // Picks the drift direction at random for the move outwards, an even nextInt moving by -8
        // per update and an odd one by +8.
        driftSpeed = ((random.nextInt() & 1) == 0 ? -8 : 8);
    }
    
    /**
     * Frees the images taken by activate and clears inUse, undoing the 1 set there.
     */
    public final void dispose() {
        iconImage = null;
        sheetImage = null;
        ImageCache.release("/power_up.png");
        
        switch(powerType) {
        case 0:
            ImageCache.release("/power_up_shield.png");
            break;
        case 1:
            ImageCache.release("/p_pod.png");
            break;
        case 2:
            ImageCache.release("/power_up_1up.png");
            break;
        case 3:
            ImageCache.release("/power_up_time.png");
            break;
        }
        inUse = 0;
    }
    
    /** Render the power up icon and sprite. */
    public final void render(Graphics g, int xOffs, int yOffs) {
        // Blit the background sheet image first.
        Image img = sheetImage;
        int x = xOffs + cartPos[0];
        int y = yOffs + cartPos[1];
        int w = 25;
        int h = img.getHeight();
        g.drawRegion(sheetImage, w * (animFrame >> 8), 0, w, h, 0, x, y, 0);
        
        // Draw the icon on top of it, centered.
        switch(powerType) {
        // The pod icon is drawn from its 17 by 17 top-left region, offset by 3 so it sits centered
        // in the 25-pixel frame.
        case 1:
            g.drawRegion(iconImage, 0, 0, 17, 17, 0,
                            xOffs + cartPos[0] + 3,
                            yOffs + cartPos[1] + 3,
                            0);
            break;
        case 0:
        case 2:
        case 3:
            // Centers the icon in the 25-pixel frame, for example a 15-pixel icon at an offset of
            // 5.
            g.drawImage(iconImage,
                            xOffs + cartPos[0] + (25 - iconImage.getWidth()) / 2,
                            yOffs + cartPos[1] + (25 - iconImage.getHeight()) / 2,
                            Graphics.TOP | Graphics.LEFT);
            break;
        }
    }
    
    public final void update() {
        // Wraps at 512, so animFrame runs 0, 128, 256, 384 and the sheet shows only its first two
        // frames.
        animFrame += 128;
        if(animFrame >= 512)
            animFrame = 0;
        switch(powerType) {
        default:
            // Move outwards until the outer radius is reached, then bob in place.
            if(distance < 30720) {
                distance += 3 << 7;
                angle += driftSpeed;
                setPosition(distance, angle);
                // Shifts the drawn position by 12 pixels up and left after setPosition, which
                // stays in effect while the power up bobs.
                cartPos[0] -= 12;
                cartPos[1] -= 12;
                // Once outwards, the fast ±8 drift is replaced by a slow bob of ±2.
                if(distance >= 30720)
                    driftSpeed = 2;
            } else {
                // bobCountdown starts at 0, so the first bob frame reverses the drift at once;
                // later reversals come every 8 updates.
                bobCountdown--;
                if(bobCountdown <= 0) {
                    bobCountdown = 8;
                    driftSpeed = -driftSpeed;
                }
                
                // Only the angle moves while bobbing, by driftSpeed each update.
                setAngle(angle + driftSpeed);
            }
            break;
        }
    }
}
