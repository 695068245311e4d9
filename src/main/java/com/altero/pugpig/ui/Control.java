/*
 * An interface for objects that call named methods on registered targets when control events fire,
 * with a nested EventManager that keeps the registrations. Each registration is split into one
 * record per event bit, and adding skips exact duplicates. Dispatch runs over a copy of the list
 * and calls each matching record's method by reflection, with or without the sender. The method
 * lookup is cached per record and redone only when the sender's class changes.
 */
package com.altero.pugpig.ui;

import com.altero.pugpig.util.Dispatch;

import java.lang.reflect.Method;
import java.util.ArrayList;

public interface Control {
	
	// Types
	 static class EventManager {
		// Attributes
		 private static class Target {
			// Attributes
			private Object target;
			private String action;
			private int    controlEvent;
			/**
			 * Filled on the first send and kept until a sender of another class arrives.
			 */
			private Method cachedMethod;
			private int    cachedParmCount;
			private Class  cachedSender;
			
			// Constructor
			private Target(Object object, String methodName, int event) {
				target 		 = object;
				action 		 = methodName;
				controlEvent = event;
			}

			// Methods
			private boolean matches(Target cmp, boolean searchAction) {
				// Each record holds one event bit, so events are compared exactly.
				if (controlEvent != cmp.controlEvent) {
					return false;
				}
				if (searchAction) {
					// Exact mode, used when adding, needs both target and action to be equal.
					return target.equals(cmp.target) && action.equals(cmp.action);
				}
				// Without exact matching, a null target or action in the probe matches every
				// target or action for that event.
				return (cmp.target == null || target.equals(cmp.target))
						&& (cmp.action == null || action.equals(cmp.action));
			}
						
			private void sendAction(Object sender) {
				// The method is looked up on the target's class for this sender class, so the
				// lookup runs once per sender class, not on every send.
				if (cachedSender != sender.getClass()) {
					cachedSender 	= sender.getClass();
					cachedMethod 	= Dispatch.method(target.getClass(), action, cachedSender, true);
					cachedParmCount = cachedMethod.getParameterTypes().length;
				}
				// Actions that take no parameters are called without the sender; otherwise the
				// sender is passed.
				if (cachedParmCount == 0) {
					Dispatch.invokeMethod(cachedMethod, target);	
				}
				else {
					Dispatch.invokeMethod(cachedMethod, target, sender);
				}
			}
		}
		
		// Attributes
		private ArrayList<Target> targets = new ArrayList<>();
		private Object            sender;
		
		// Constructor
		public EventManager(Object parm) {
			sender = parm;
		}
		
		// Methods
		public void addActionForControlEvents(Object target, String methodName, int events) {
			// Walks each bit from 0x1 upward; shifting past bit 31 gives 0 and ends the loop. For
			// example events 0x5 stores one record for 0x1 and one for 0x4.
			int currentControlEvent = 0x0001;
			while (currentControlEvent != 0) {
				if ((events & currentControlEvent) != 0) {
					Target addTarget = new Target(target, methodName, currentControlEvent);
					// Skips a record whose event, target and action already match, so adding twice
					// still calls once.
					if (findTarget(addTarget, true) == -1) {
						targets.add(addTarget);
					}
				}
				currentControlEvent <<= 1;
			}
		}

		public void removeActionForControlEvents(Object target, String methodName, int events) {
			int currentControlEvent = 0x0001;
			while (currentControlEvent != 0) {
				if ((events & currentControlEvent) != 0) {
					Target removeTarget = new Target(target, methodName, currentControlEvent);
					int  pos;
					// Removal matches the action name; a null name removes every action of that
					// target for the event.
					while ((pos = findTarget(removeTarget, false)) != -1) {
						// Repeats the search, since several records can match a null target or
						// action.
						targets.remove(pos);
					}
				}
				currentControlEvent <<= 1;
			}
		}

		public void sendActionsForControlEvents(int events, Object sender) {
			// A null sender falls back to the object the manager was built with.
			if (sender == null) sender = this.sender;
			// Loops over a copy, so actions may add or remove targets during dispatch; a target
			// registered for several bits in events is called once per matching bit.
			for (Target target : (ArrayList<Target>)targets.clone()) {
				if ((target.controlEvent & events) != 0) {
					target.sendAction(sender);
				}
			}
		}
		
		// Privates
		private int findTarget(Target target, boolean searchAction) {
			 // Searches from the end, so it returns the last matching index, or -1.
			 for (int index = targets.size() - 1; index >= 0; index --) {
				 if (targets.get(index).matches(target, searchAction)) {
					return index;
				 }
			 }
			return -1;
		} 
	}
	
	// Methods
	void addActionForControlEvents(Object target, String methodName, int events);
	void removeActionForControlEvents(Object target, String methodName, int events);
	void sendActionsForControlEvents(int events);
}
