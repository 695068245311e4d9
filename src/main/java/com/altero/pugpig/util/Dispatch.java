/*
 * Schedules method calls by name through reflection on Android Handler queues, either delayed on
 * the caller's looper or posted to the main looper. Pending calls can be cancelled by target, or
 * by target, method name and argument. Each scheduled call is an Invocation kept in a shared list,
 * and every change to that list is synchronized on the list. The invocation's runnable removes
 * itself after running, and cancellation removes it from both its queue and the list. The
 * single-argument method lookup walks up the superclasses and caches its result.
 */
package com.altero.pugpig.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.HashMap;

public class Dispatch {
	/**
	 * Holds the target, the resolved method, at most one argument, and the Handler it was posted
	 * to. queue is set under the list lock before posting, so cancellation always finds it.
	 */
	private static class Invocation {
		
		public final Object target;
		public final Method selector;
		public final Object object;
		public final Runnable runnable;
		public Handler queue;
		
		Invocation(Object target, Method selector, Object object) {
			this.target = target;
			this.selector = selector;
			this.object = object;
			this.runnable = new Runnable() {
				public void run() {
					try {
						// A method with no parameters is called without the argument and one with
						// one parameter receives object. With more parameters nothing is invoked,
						// but the entry is still removed.
						int n = Invocation.this.selector.getParameterTypes().length;
						if (n == 0) {
							invokeMethod(Invocation.this.selector, Invocation.this.target);
						}
						else if (n == 1) {
							invokeMethod(Invocation.this.selector, Invocation.this.target, Invocation.this.object);
						}
					}
					finally {
						// Runs in finally so a method that throws still leaves the pending list.
						synchronized(invocations) {
							invocations.remove(Invocation.this);
						}
					}
				}
	        };
		}
	}
	
	private static final ArrayList<Invocation> invocations = new ArrayList<Invocation>();
	/**
	 * The key joins the class name, method name, argument class name ("#" when there is none) and
	 * the exactness flag. The whole map is cleared once it holds more than 256 entries.
	 */
	private static HashMap<String, Method> cachedMethods = new HashMap<String, Method>();
	private static Handler mainQueue = null;
	private static final Object mainQueueLock = new Object();
	private static Handler globalQueue = null;
	private static final Object globalQueueLock = new Object();

	@SuppressWarnings("rawtypes")
	public static void performSelectorAfterDelay(Object target, String selectorName, Object object, double interval) {
		Class cls = object == null ? null : object.getClass();
		Method selector = method(target.getClass(), selectorName, cls, false);
		Invocation invocation = new Invocation(target, selector, object);
		Handler queue = currentQueue();
		synchronized (invocations) {
			invocation.queue = queue;
			Dispatch.invocations.add(invocation);
			queue.postDelayed(invocation.runnable, (int)(interval * 1000));
		}
	}

	@SuppressWarnings("rawtypes")
	public static void performSelectorOnMainThread(Object target, String selectorName, Object object) {
		Class cls = object == null ? null : object.getClass();
		Method selector = method(target.getClass(), selectorName, cls, false);
		Invocation invocation = new Invocation(target, selector, object);
		Handler queue = mainQueue();
		synchronized (invocations) {
			invocation.queue = queue;
			Dispatch.invocations.add(invocation);
			queue.post(invocation.runnable);
		}
	}
	
	@SuppressWarnings("unchecked")
	public static void cancelPreviousPerformRequest(Object target) {
		// Iterating a clone lets matching entries be removed from the real list during the loop.
		// Targets are matched by identity. A call already running is not stopped.
		ArrayList<Invocation> invocationsCopy = (ArrayList<Invocation>)invocations.clone();
		for (int i = 0; i < invocationsCopy.size(); ++i) {
			Invocation invocation = invocationsCopy.get(i);
			if (invocation.target == target) {
				synchronized (invocations) {
					invocation.queue.removeCallbacks(invocation.runnable);
					Dispatch.invocations.remove(invocation);					
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	public static void cancelPreviousPerformRequestsWithSelector(Object target, String selectorName, Object object) {
		ArrayList<Invocation> invocationsCopy = (ArrayList<Invocation>)invocations.clone();
		for (int i = 0; i < invocationsCopy.size(); ++i) {
			Invocation invocation = invocationsCopy.get(i);
			// The argument is matched by identity too, so an equal but distinct object cancels
			// nothing.
			if (invocation.target == target && invocation.selector.getName().equals(selectorName) && invocation.object == object) {
				synchronized (invocations) {				
					invocation.queue.removeCallbacks(invocation.runnable);
					Dispatch.invocations.remove(invocation);
				}
			}
		}
	}

	@SuppressWarnings("rawtypes")
	public static Method method(Class cls, String name, Class args, boolean argsExact) {
		String cacheKey = cls.getName() + name + (args == null ? "#" : args.getName()) + argsExact;
		Method method = cachedMethods.get(cacheKey);
		if (method != null) {
			return method;
		}
		boolean overloaded = false;
		for (Class clazz = cls; method == null && clazz != null; clazz = clazz.getSuperclass()) {
			Method[] methods = clazz.getDeclaredMethods();
			for (Method m : methods) {
				if (!m.getName().equals(name)) {
					continue;
				}
				Class[] args2 = m.getParameterTypes();
				int n2 = args2.length;
				if (n2 == 0) {
					if (args == null) {
						method = m;
						break;
					}
					if (argsExact && !overloaded) {
						method = m;
					}
				}
				if (n2 == 1) {
					Class cls2 = args2[0];
					if (cls2 == args) {
						method = m;
						break;
					}
					else if (args != null && !cls2.isAssignableFrom(args)) {
					}
					else if (overloaded) {
						throw new NoSuchMethodError(describeMethod(cls, name, args));
					}
					else {
						overloaded = true;
						method = m;
					}
				}
			}
		}
		if (method == null) {
			throw new NoSuchMethodError(describeMethod(cls, name, args));
		}
		// This allows private and protected methods to be invoked.
		method.setAccessible(true);
		if (cachedMethods.size() > 256) {
			Helper.Log("Dispatch cache size exceeded");
			cachedMethods.clear();
		}
		cachedMethods.put(cacheKey, method);
		return method;
	}

	@SuppressWarnings("rawtypes")
	public static Method method(Class cls, String name, Class... args) {
		int n = args == null ? 0 : args.length;
		Method method = null;
		for (Class clazz = cls; method == null && clazz != null; clazz = clazz.getSuperclass()) {
			Method[] methods = clazz.getDeclaredMethods();
			for (Method m : methods) {
				if (!m.getName().equals(name)) {
					continue;
				}
				Class[] args2 = m.getParameterTypes();
				int n2 = args2.length;
				if (n2 != n) {
					continue;
				}
				boolean conforms = true;
				for (int i = 0; i < n2; ++i) {
					conforms = args2[i] == args[i] || args2[i].isAssignableFrom(args[i]);
					if (!conforms) {
						break;
					}
				}
				if (conforms) {
					method = m;
					break;
				}
			}
		}
		if (method == null) {
			throw new NoSuchMethodError(describeMethod(cls, name, args));
		}
		method.setAccessible(true);
		return method;
	}

	/**
	 * Unwraps InvocationTargetException so callers see the method's own unchecked exception;
	 * checked ones are wrapped. IllegalArgumentException for mismatched arguments passes through
	 * uncaught.
	 */
	public static Object invokeMethod(Method method, Object object, Object... args) {
		Object o = null;
		try {
			o = method.invoke(object, args);
		}
		catch (IllegalAccessException e) {
			throw new Error(e);
		}
		catch (InvocationTargetException e) {
			Throwable cause = e.getTargetException();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException)cause;
			}
			throw new UndeclaredThrowableException(cause);
		}
		return o;
	}
	
	@SuppressWarnings("rawtypes")
	public static String describeMethod(Class cls, String name, Class... args) {
		StringBuilder a = new StringBuilder();
		if (args != null) {
			for (int i = 0; i < args.length; i++) {
				if (i != 0) {
					a.append(", ");
				}
				a.append(args[i].getName());
			}
		}
		return String.format("%s.%s(%s)", cls.getName(), name, a);
	}
	
	/**
	 * Created lazily under its lock, so every caller shares a single main-looper Handler.
	 */
	public static Handler mainQueue() {
		synchronized (mainQueueLock) {
			if (mainQueue == null) {
				mainQueue = new Handler(Looper.getMainLooper());
			}
			return mainQueue;
		}
	}

	public static Handler currentQueue() {
		Looper looper = Looper.myLooper();
		// The main thread reuses the shared Handler; any other looper thread gets a new Handler on
		// each call.
		return looper == Looper.getMainLooper() ? mainQueue() : new Handler(looper);
	}

	@SuppressWarnings("unused")
	public static Handler globalQueue(int priority) {
		synchronized (globalQueueLock) {
			if (globalQueue == null) {
				HandlerThread handlerThread = new HandlerThread("GlobalConcurrentThread");
				handlerThread.start();
				globalQueue = new Handler(handlerThread.getLooper());
			}
			return globalQueue;
		}
	}

}
