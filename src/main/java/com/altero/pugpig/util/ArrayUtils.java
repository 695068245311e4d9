/*
 * Saves and loads string lists with Java object serialization, filters string lists by prefix or
 * suffix, and builds arrays filled with objects made by a class's no-argument constructor. The
 * file methods swallow I/O failures: reading returns null and writing returns false, so callers
 * must check the result before using it.
 */
package com.altero.pugpig.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;

@SuppressWarnings("unchecked")
public class ArrayUtils {

	/**
	 * Returns null if the file is missing or unreadable, or if a serialized class can't be found.
	 * The cast is unchecked, so a list holding non-String elements only fails later, when an
	 * element is used as a String.
	 */
	public static ArrayList<String> withContentsOfFile(String path) {
		ArrayList<String> array = null;
		try {
			File file = new File(path);
			FileInputStream input = new FileInputStream(file);
			ObjectInputStream objectInput = new ObjectInputStream(new BufferedInputStream(input));
			array = (ArrayList<String>) objectInput.readObject();
			objectInput.close();
		}
		catch (IOException e) {
		}
		catch (ClassNotFoundException e) {
		}
        return array;
	}

	/**
	 * Returns true only after the whole list has been written and the stream closed. Any existing
	 * file at the path is overwritten.
	 */
	public static boolean writeToFile(ArrayList<String> array, String path) {
		try {
			File file = new File(path);
			BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file), 8192);
			ObjectOutputStream objectOutput = new ObjectOutputStream(out);
			objectOutput.writeObject(array);
			objectOutput.close();
			return true;
		}
		catch (NotSerializableException e) {
			// NotSerializableException is a subclass of IOException, so this catch must come
			// before the general one. Only this case is logged.
			Log.log("ArrayList not serializable %s", path);
			return false;
		}
		catch (IOException e) {
			return false;
		}
	}

    /**
     * Builds a new list in input order and leaves the input untouched. For example, ["a.xml",
     * "b.png"] with ".xml" gives ["a.xml"], and an empty suffix keeps every element.
     */
    public static ArrayList<String> filteredStringArrayBySuffix(ArrayList<String> array, String suffix) {
        ArrayList<String> filteredArray = new ArrayList<String>();
        for (String string : array) {
            if (string.endsWith(suffix)) {
                filteredArray.add(string);
            }
        }
        return filteredArray;
    }

    /**
     * Same rules as the suffix filter, matched at the start of each string; a null element would
     * throw.
     */
    public static ArrayList<String> filteredStringArrayByPrefix(ArrayList<String> array, String prefix) {
        ArrayList<String> filteredArray = new ArrayList<String>();
        for (String string : array) {
            if (string.startsWith(prefix)) {
                filteredArray.add(string);
            }
        }
        return filteredArray;
    }

	/**
	 * Creates an array of length n with component type cls and fills each slot from the
	 * no-argument constructor, which is made accessible even if private. The constructor is looked
	 * up before the array is made, so n = 0 still needs it to exist. Reflection failures become
	 * Error; an exception thrown by the constructor is rethrown directly if unchecked, otherwise
	 * wrapped in UndeclaredThrowableException.
	 */
	@SuppressWarnings("rawtypes")
	public static <T> T[] newInstance(Class cls, int n) {
		T[] array = null;
		try {
			Constructor<T> constructor = cls.getDeclaredConstructor();
			constructor.setAccessible(true);
			array = (T[]) Array.newInstance(cls, n);
			for (int i = 0; i < array.length; ++i) {
				array[i] = constructor.newInstance();
			}
		}
		catch (NoSuchMethodException e) {
			throw new Error(e);
		}
		catch (InstantiationException e) {
			throw new Error(e);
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
		return array;
	}

}
