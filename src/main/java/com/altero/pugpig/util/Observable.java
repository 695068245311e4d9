/*
 * Declares key-value observation: option bits choose what a change report carries, and
 * ObservationManager is a helper an observed object can delegate to. The manager keeps one
 * KeyDetails per key, created on the first addObserver for that key. willChangeValueForKey reads
 * the old value through the key's getter and reports to observers that asked for prior reports.
 * didChangeValueForKey reads the new value, reports to every observer of the key and discards the
 * stored old value, so the two calls must be paired in that order. Reports reach each observer's
 * public observeValueForKeyPath method, and observer lists are copied before changes made during a
 * report loop.
 */
package com.altero.pugpig.util;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

public interface Observable {
    
    /**
     * Bit flags combined with | in the options argument: OptionOld adds the old value to reports,
     * OptionNew adds the new value, and OptionPrior adds a report before the change.
     */
    public static final int   OptionNew = (1<<0);
    public static final int   OptionOld = (1<<1);
    public static final int   OptionInitial = (1<<2);
    public static final int   OptionPrior = (1<<3);
    
    /**
     * Keys of the change dictionary passed to observeValueForKeyPath.
     */
    public static final String   ChangeNewKey = "new";
    public static final String   ChangeOldKey = "old";
    public static final String   ChangeNotificationIsPriorKey = "notificationIsPrior";
    
    public void  addObserver(Object observer, String keyPath, int options, Object context);
    public void  removeObserver(Object observer, String keyPath);
    
    public void  willChangeValueForKey(String key);
    public void  didChangeValueForKey(String key);
    
    class ObservationManager {
        
        private HashMap<String, ObservationManager.KeyDetails> keys = new HashMap<String, ObservationManager.KeyDetails>();
        private Object object;

        public ObservationManager(Object object) {
            this.object = object;
        }

        public void  addObserver(Object observer, String keyPath, int options, Object context) {
            // KeyDetails is created lazily, so a key nobody observes never has its getter looked
            // up.
            if (!keys.containsKey(keyPath)) {
                keys.put(keyPath, new ObservationManager.KeyDetails(object, keyPath));
            }
            keys.get(keyPath).addObserver(new ObservationManager.Observer(observer, options, context));
        }
        
        public void  removeObserver(Object observer, String keyPath) {
            // The key must already have had an observer added, otherwise keys.get returns null
            // here.
            keys.get(keyPath).removeObserver(observer);
        }
        
        public void  willChangeValueForKey(String key) {
            // Changes to keys without a KeyDetails entry are ignored.
            if (keys.containsKey(key)) {
                keys.get(key).willChangeValue(key, object);
            }
        }
        public void  didChangeValueForKey(String key) {
            if (keys.containsKey(key)) {
                keys.get(key).didChangeValue(key, object);
            }
        }
        
        private static class KeyDetails {
            
            private ArrayList<ObservationManager.Observer>   preObservers = new ArrayList<ObservationManager.Observer>();
            private ArrayList<ObservationManager.Observer>   postObservers = new ArrayList<ObservationManager.Observer>();
            /**
             * Nesting depths of the report loops in willChangeValue and didChangeValue, plus the
             * depths at which each list was last copied, used as in NotificationCenter.
             */
            private int                                       activePreObserversVersion;
            private int                                       activePostObserversVersion;
            private int                                       clonedPreObserversVersion;
            private int                                       clonedPostObserversVersion;
            private Method                                    method;
            /**
             * Held from willChangeValue until didChangeValue clears it, and only filled when some
             * observer asked for OptionOld.
             */
            private Object                                    oldValue;
            private boolean                                   needOldValue = false;
            private boolean                                   needNewValue = false;
                                                          
            private KeyDetails(Object object, String keyPath) {
                // Looked up once per key; getValue invokes it with no arguments to read the
                // current value.
                method = Dispatch.method(object.getClass(), keyPath, null, false);
            }
                                                          
            private void  addObserver(ObservationManager.Observer observer) {
                cloneObserversIfIterating();
                // Every observer goes into postObservers, inserted at the front so the newest is
                // reported first; only OptionPrior observers also join preObservers, appended so
                // they are reported oldest first.
                if ((observer.options & OptionPrior) != 0) {
                    preObservers.add(observer);
                }
                postObservers.add(0, observer);
                // The flags only grow here; removeObserver recomputes them from the observers that
                // remain.
                needOldValue |= (observer.options & OptionOld) != 0;
                needNewValue |= (observer.options & OptionNew) != 0;
            }
            
            private void  removeObserver(Object observer) {
                cloneObserversIfIterating();
                needOldValue = false;
                needNewValue = false;
                // Removes every registration of that observer instance; i is stepped back after a
                // removal so the element that shifted into slot i is still checked.
                for (int i = 0; i < postObservers.size(); i++) {
                    ObservationManager.Observer obs = postObservers.get(i);
                    if (obs.observer == observer) {
                        postObservers.remove(i);
                        i--;
                        // Observer does not override equals, so this removes the same registration
                        // by identity.
                        preObservers.remove(obs);
                    } else {
                        needOldValue |= (obs.options & OptionOld) != 0;
                        needNewValue |= (obs.options & OptionNew) != 0;
                    }
                }
                if (postObservers.size() == 0) {
                    needOldValue = false;
                    needNewValue = false;
                }
            }
            
            private void willChangeValue(String keyPath, Object target) {
                // Read before the change so didChangeValue can report the value as it was; skipped
                // when no observer wants it.
                oldValue = (needOldValue ?  getValue(target) : null);
                try {
                    activePreObserversVersion++;
                    for (ObservationManager.Observer observer : preObservers) {
                        observer.report(keyPath, target, true, oldValue, null);
                    }
                } finally {
                    activePreObserversVersion--;
                    // The copy marker is reset only when the outermost loop ends, so a change made
                    // after a nested loop returns copies the list again.
                    if (activePreObserversVersion == 0) {
                        clonedPreObserversVersion = 0;
                    }
                }
            }
            
            private void didChangeValue(String keyPath, Object target) {
                Object  newValue = (needNewValue ?  getValue(target) : null);

                try {
                    activePostObserversVersion++;
                    for (ObservationManager.Observer observer : postObservers) {
                        observer.report(keyPath, target, false, oldValue, newValue);
                    }
                } finally {
                    activePostObserversVersion--;
                    if (activePostObserversVersion == 0) {
                        clonedPostObserversVersion = 0;
                    }
                    // Cleared in finally so an old value never leaks into a later, unrelated
                    // change.
                    oldValue = null;
                }
            }
            
            private void cloneObserversIfIterating() {
                if (activePreObserversVersion != clonedPreObserversVersion) {
                    preObservers = (ArrayList) preObservers.clone();
                    clonedPreObserversVersion = activePreObserversVersion;
                }
                if (activePostObserversVersion != clonedPostObserversVersion) {
                    postObservers = (ArrayList) postObservers.clone();
                    clonedPostObserversVersion = activePostObserversVersion;
                }
            }
            
            private Object  getValue(Object target) {
                return Dispatch.invokeMethod(method, target);
            }
        }
        
        private static class Observer {
            
            private Object                                                     observer;
            private int                                                        options;
            private Object                                                     context;
            private Method                                                     method;
            
            /**
             * Static, so it is shared by all managers: one reflective lookup per observer class.
             */
            private static HashMap<Class, Method>                              cachedObserveMethods = new HashMap<Class, Method>();
            
            private Observer(Object observer, int options, Object context) {
                this.observer = observer;
                this.options = options;
                this.context = context;
                try {
                    Class  theClass = observer.getClass();
                    this.method = cachedObserveMethods.get(theClass);
                    if (this.method == null) {
                        // getMethod finds only public methods; a missing method surfaces as
                        // NoSuchMethodError when the observer is added, not when a change is
                        // reported.
                        this.method = theClass.getMethod("observeValueForKeyPath", String.class, Object.class, Dictionary.class, Object.class);
                        cachedObserveMethods.put(theClass, method);
                    }
                } catch (NoSuchMethodException exc) {
                    throw new NoSuchMethodError(exc.getMessage());
                }
            }
            
            private void  report(String keyPath, Object target, boolean prior, Object oldValue, Object newValue) {
                Dictionary dictChanges;
                // With options 0, a normal report passes a null dictionary. Otherwise, e.g.
                // options OptionOld|OptionNew gives {old, new} after the change, and a prior
                // report gives {old, notificationIsPrior: true} and never carries the new value.
                if (prior || options != 0) {
                    dictChanges = new Dictionary();
                    if ((options & OptionOld) != 0) {
                        dictChanges.setObject(oldValue, ChangeOldKey);
                    }
                    if (!prior && ((options & OptionNew) != 0)) {
                        dictChanges.setObject(newValue, ChangeNewKey);
                    }
                    if (prior) {
                        dictChanges.setBool(true, ChangeNotificationIsPriorKey);
                    }
                } else {
                    dictChanges = null;
                }
                
                Dispatch.invokeMethod(method, observer, keyPath, target, dictChanges, context);
            }
        }
    }

}
