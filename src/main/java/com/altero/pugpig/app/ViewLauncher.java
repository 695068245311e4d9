package com.altero.pugpig.app;

import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.RunnableWith;

import java.lang.reflect.Array;
import java.lang.reflect.Method;

public class ViewLauncher
{
	/**
	 * Returns a ViewLauncher that can be used to populate a bundle to
	 * be loaded into an Intent for later activation.
	 * 
	 * The ViewLauncher assumes that the ViewController class will implement
	 * a method starting with 'init' which accepts the provided arguments.
	 *
	 * @param	cls
	 * 				class of the target ViewController
	 * @return	the ViewLauncher for use <code>Application.presentViewController(ViewLauncher)</code>
	 */
	public static ViewLauncher launcherForClass(Class<? extends ViewController> cls, Object... arguments)
	{
		return new ViewLauncher(cls, arguments);
	}
	
	Class<? extends ViewController> cls;
	Object[] args;
	Method method;
	RunnableWith onInitRunnable, onLoadRunnable;
	
	private ViewLauncher(Class<? extends ViewController> cls, Object[] args)
	{
		this.cls = cls;
		this.args = args;

		this.method = null;
		this.onInitRunnable = null;
		this.onLoadRunnable = null;
		
		// The first declared method whose name starts with "init" and whose parameters fit the
		// arguments is used; the order of getDeclaredMethods decides between several matches.
		methodLoop:
		for (Method method : cls.getDeclaredMethods())
		{
			if (method.getName().startsWith("init"))
			{
				Class<?>[] typeArray = method.getParameterTypes();
				// Only an exact argument count matches; varargs and default values are not
				// considered.
				if (typeArray.length != args.length)
					continue;
				
				for (int i = 0; i < args.length; i++)
				{
					// A primitive parameter takes its wrapper (the default value of a one-element
					// array gives it), which the call unboxes.
					Class<?> type = typeArray[i].isPrimitive() ? Array.get(Array.newInstance(typeArray[i], 1), 0).getClass() : typeArray[i];
					if (args[i] != null && !type.isAssignableFrom(args[i].getClass()))
						continue methodLoop;
				}

				this.method = method;
				this.method.setAccessible(true); // ensures method can be invoked if not public
				break;
			}
		}
		// Failing here makes a bad launcher error at construction time, not when the activity is
		// created.
		if (this.method == null)
			throw new NoSuchMethodError(Dispatch.describeMethod(cls, "init"));
	}
	
	/**
	 * Sets a runnable to be run on the main thread immediately after the
	 * ViewController is initialised (i.e. after its <code>init</code> method
	 * has been called but before the <code>didFinishLaunching</code> notification
	 * (when appropriate) is sent and before its view hierarchy is created)
	 * 
	 * @param onInitRunnable
	 * @return this ViewLauncher for convenient subsequent method chaining
	 */ 
	public ViewLauncher onInit(RunnableWith<? extends ViewController> onInitRunnable)
	{
		this.onInitRunnable = onInitRunnable;
		return this;
	}
	
	/**
	 * Sets a runnable to be run on the main thread once the ViewController
	 * view hierarchy has been loaded (and <code>viewDidLoad</code> has been
	 * called).
	 * 
	 * @param onLoadRunnable
	 * @return this ViewLauncher for convenient subsequent method chaining
	 */ 
	public ViewLauncher onLoad(RunnableWith<? extends ViewController> onLoadRunnable)
	{
		this.onLoadRunnable = onLoadRunnable;
		return this;
	}
	
}
