/*
 * Kinds of contents rows: article, section or separator.
 */
package com.altero.pugpig.ui;

public enum TableOfContentsItemType {
    Article,
    Section,
    Separator
}
