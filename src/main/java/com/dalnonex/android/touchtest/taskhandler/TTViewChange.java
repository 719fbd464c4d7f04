package com.dalnonex.android.touchtest.taskhandler;

import com.dalnonex.android.utils.TTViewChangeListener;

import java.util.ArrayList;
import java.util.List;

/**
 * This class manages changes to views
 * by providing an interface for attaching TTViewChangeListeners
 */
public class TTViewChange {
   
    /**
     * The instance is created eagerly when the class loads, so getInstance needs no locking.
     */
    private static TTViewChange instance = new TTViewChange();
    /**
     * A listener that adds or removes listeners from inside onViewChange makes the notify loop
     * throw ConcurrentModificationException.
     */
    private List<TTViewChangeListener> listeners = new ArrayList<TTViewChangeListener>();

    /**
     * Private to stop instantiation via another class
     */
    private TTViewChange() { }
    
    /**
     * Created to provide a singleton object from which
     * changes to view can be seen by all classes
     * 
     * @return instance of TTViewChange
     */
    public static TTViewChange getInstance() {
        return instance;
    }
    
    /**
     * Add a TTViewChangeListener to the list of listeners
     * 
     * @param listener - a listener that extends TTViewChangeListener to listen for view changes
     */
    public void addListener(TTViewChangeListener listener) {
        // Duplicates are kept, so a listener added twice is notified twice.
        listeners.add(listener);
    }
    
    /**
     * Remove a registered TTViewChangeListener from the list of listeners
     * 
     * @param listener - a registered listener that extends TTViewChangeListener which will stop listening
     */
    public void removeListener(TTViewChangeListener listener) {
        // Removes only the first occurrence. An unregistered listener is a no-op.
        listeners.remove(listener);
    }
    
    /**
     * Notify each listener that the current view has changed
     */
    public void notifyListenersViewChanged() {
        // Listeners are called in registration order on the caller's thread.
        for(TTViewChangeListener listener : listeners) {
            listener.onViewChange();
        }
    }
}
