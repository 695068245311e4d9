/*
 * Turns a class name from configuration into a Class or a new instance. Every lookup or
 * construction failure is logged and reported as null.
 */
package com.altero.pugpig.util;

/**
 * Finds and creates configuration-named classes: the name is tried as given, then in the default
 * package, and accepted only if it is a baseClass.
 */
public class PPCustomClassHelper {

    public static Class classFromName(String name, String defaultPackage, Class baseClass) {
        if (name == null || name.isEmpty())
            return null;
        Class cls = loadClass(name, baseClass);
        if (cls == null && defaultPackage != null && !defaultPackage.isEmpty())
            cls = loadClass(defaultPackage + "." + name, baseClass);
        if (cls == null)
            PPLog.Log("PPCustomClassHelper: no class %s (package %s) of type %s", name, defaultPackage, baseClass != null ? baseClass.getName() : null);
        return cls;
    }

    public static Object instanceFromName(String name, String defaultPackage, Class baseClass) {
        Class cls = classFromName(name, defaultPackage, baseClass);
        if (cls == null)
            return null;
        try {
            // Unlike Helper.constructClass, this does not call setAccessible, so a private no-arg
            // constructor fails and gives null.
            return cls.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            PPLog.Log("PPCustomClassHelper: cannot create %s: %s", cls.getName(), e);
            return null;
        }
    }

    public static Object instanceFromName(String name, Class baseClass) {
        return instanceFromName(name, null, baseClass);
    }

    private static Class loadClass(String className, Class baseClass) {
        try {
            // Class.forName initialises the class, so its static initialisers run even when it is
            // then rejected as not a baseClass. Catching LinkageError also covers initialiser
            // failures. A null baseClass accepts any class.
            Class cls = Class.forName(className);
            if (baseClass == null || baseClass.isAssignableFrom(cls))
                return cls;
        } catch (ClassNotFoundException | LinkageError e) {
        }
        return null;
    }
}
