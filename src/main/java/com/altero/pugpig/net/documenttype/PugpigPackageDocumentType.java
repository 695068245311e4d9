/*
 * Binds the edition-package MIME type to the Atom feed handling it inherits.
 */
package com.altero.pugpig.net.documenttype;

/**
 * An edition package: an Atom edition feed read with the issue-level notifications of
 * PPCAtomFeedDocumentType, under its own MIME type.
 */
public class PugpigPackageDocumentType extends PPCAtomFeedDocumentType
{
  public static final String MIMEType = "application/x-edition-package+xml";

  /**
   * Runs in the static initializer when the class is first loaded. Calling the empty register() is
   * enough to trigger that load.
   */
  static private boolean registered = DocumentTypeManager.sharedManager().registerClass(
    PugpigPackageDocumentType.class, MIMEType);

  protected PugpigPackageDocumentType() {}

  public static void register() {}
}
