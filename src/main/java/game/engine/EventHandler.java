package game.engine;

/**
 * Engine logical event processing core.
 */
public abstract class EventHandler
{


    /**
     * Event dispatch interface.
     *
     * @param type event type
     * @param arg1 argument 1
     * @param arg2 argument 2
     * @param object payload object
     *
     * @return a handler-defined flag
     */
    public abstract boolean dispatch(int type, int arg1, int arg2, Object object);

}
