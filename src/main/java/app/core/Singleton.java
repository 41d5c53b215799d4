/*
 * Lazily builds one shared instance on the first getInstance call and returns it afterward; the
 * constructor throws once an instance exists, and each remaining method does nothing or returns 0.
 */
package app.core;

import game.engine.EventQueue;

public class Singleton{

	private static Singleton instance;

	public static final Singleton getInstance() {
		if (instance == null) {
			instance = new Singleton();
		}
		return instance;
	}

	protected Singleton() {
		if (instance != null) {
			throw new RuntimeException();
		}
	}

	public final void handleEvent(EventQueue d){}
	public final int getCode(String s){return 0;}
	public final void setRange(int l,int h){}
	public final void setLevel(int le){}
	public final void applyValue(int v){}
	public final void reset(){}
}
