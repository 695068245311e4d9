package com.altero.pugpig.util;

import java.util.ArrayList;

/**
 * A set of characters (NSCharacterSet).
 */
public class CharacterSet {
    public static final CharacterSet newlineCharacterSet = new CharacterSet("\n\r\u000B\u000C\u0085\u2028\u2029");
    public static final CharacterSet whitespaceCharacterSet = new CharacterSet(" \t\u00A0\u1680\u2000\u2001\u2002\u2003\u2004\u2005\u2006\u2007\u2008\u2009\u200A\u202F\u205F\u3000");

    private final String members;

    public CharacterSet(String members) {
        this.members = members;
    }

    public boolean characterIsMember(char c) {
        return members.indexOf(c) >= 0;
    }

    /**
     * Cuts at every member character and keeps empty components.
     */
    public ArrayList<String> splitStringWithSet(String s) {
        ArrayList<String> components = new ArrayList<>();
        if (s == null)
            return components;
        int start = 0;
        for (int i = 0; i < s.length(); i++) {
            if (characterIsMember(s.charAt(i))) {
                components.add(s.substring(start, i));
                start = i + 1;
            }
        }
        components.add(s.substring(start));
        return components;
    }
}
