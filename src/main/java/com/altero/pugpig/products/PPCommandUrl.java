/*
 * Each implementation is set up with its configured parameters, then offered URIs, and says
 * whether it took each one.
 */
package com.altero.pugpig.products;

import android.net.Uri;

import com.altero.pugpig.util.Dictionary;

/**
 * A command URL plug-in named in the configuration. Implementations need a public no-arg
 * constructor.
 */
public interface PPCommandUrl {
    Object initWithParameters(Dictionary parameters);

    /**
     * True when the URI was handled.
     */
    boolean executeCommand(Uri uri);
}
