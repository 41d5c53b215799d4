/*
 * Routes engine commands to one GameScreen. Load creates the screen, sets a 75 tick period and
 * enables keys; paint, tick, repeat and key events are then passed to it. Every case except load
 * does nothing while no screen exists. Exit and unknown commands return false, all others true.
 */
package com.ralvidor.proteus;

import javax.microedition.lcdui.Graphics;

import game.engine.GameEngine;

public class Proteus extends GameEngine
{    
	private GameScreen scene;
       
    public final boolean dispatch(int cmd, int action, int args, Object data)
    {   	
    	switch (cmd)
    	{
    	case 1: // paint
    		if (scene != null)
    		{
    			scene.paint((Graphics)data);
    		}
    		break;
    		
    	case 13: // repeat
    		if (scene != null)
    		{
    			scene.onRepeat(action);
    		}
    		break;
    		
    	case 3: // tick
    		if (scene != null)
    		{
    			scene.update();
    			this.setClipRegion(0, 0, 
    					this.getCanvasWidth(), this.getCanvasHeight());
    		}
    		break;	 
    		
    	case 9: // key press
    		if (scene != null)
    		{
    			scene.keyPressed(action, this.mapAction(action));
    		}
    		break;
    	case 8: // key release
    		if (scene != null)
    		{
    			scene.keyReleased(action, this.mapAction(action));
    		}
    		break;
    		
    	case 7: // exit
    		if (scene != null)
    		{
    			scene.releaseResources();
    			// Clearing the reference makes later commands skip the screen until another load.
    			scene = null;
    		}
    		return false;
    		
    	case 4: // load
    		scene = new GameScreen(this);
    		this.setTickPeriod(75L);
    		this.setKeysEnabled(true);
    		break;
    	
		default: 
			return false;
    	}
    	return true;
    }
}
