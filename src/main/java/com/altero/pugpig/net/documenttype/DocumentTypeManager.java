/*
 * Keeps one shared map from MIME type to document-type delegate class. Each class adds itself once
 * from its static initializer, and every lookup builds a new delegate instance through its
 * no-argument constructor.
 */
package com.altero.pugpig.net.documenttype;

import java.util.ArrayList;
import java.util.HashMap;

public class DocumentTypeManager
{
  private static DocumentTypeManager StaticSharedManager;
  
  protected HashMap<String, Class<? extends DocumentTypeDelegate>> internalTypes;

  private DocumentTypeManager()
  {
    internalTypes = new HashMap<String, Class<? extends DocumentTypeDelegate>>();
  }
  
  public static DocumentTypeManager sharedManager()
  {
    // Created on the first call and reused after that.
    if (StaticSharedManager == null)
      StaticSharedManager = new DocumentTypeManager();
    return StaticSharedManager;
  }
  
  public boolean registerClass(Class<? extends DocumentTypeDelegate> clazz, String mimeType)
  {
    // The first class registered for a type wins. A later registration returns false and leaves
    // the map unchanged.
    if (internalTypes.get(mimeType) != null)
      return false;
    else
    {
      internalTypes.put(mimeType, clazz);
      return true;
    }
  }

  public DocumentTypeDelegate delegateForType(String mimeType)
  {
    Class<? extends DocumentTypeDelegate> clazz = internalTypes.get(mimeType);
    if (clazz == null)
      return null;
    else
    {
      try
      {
        // Each call returns a fresh delegate. Reflection failures are rethrown as Error.
        return clazz.newInstance();
      }
      catch (InstantiationException ie)
      {
        throw new Error(ie);
      }
      catch (IllegalAccessException ie)
      {
        throw new Error(ie);
      }
    }
  }
  
  public ArrayList<String> registeredTypes()
  {
    // Returns a copy of the keys, so changes to the list don't touch the map.
    return new ArrayList<String>(internalTypes.keySet());
  }
}
