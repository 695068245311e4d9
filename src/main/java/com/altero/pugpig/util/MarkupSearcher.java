package com.altero.pugpig.util;

import java.util.ArrayList;

/**
 * Scans lowercased markup for a needle, ignoring tags, comments, script and style, and anything
 * before a body tag. State persists between calls, so each nextMatch resumes where the last match
 * ended.
 */
public class MarkupSearcher {
    
    private char[]                 needleChars;
    private char[]                 haystackChars;
    private int                    haystackLength;
                                
    private int                    index;
    private int                    state;
    private int                    matchLength;
    private int                    firstSpaceIdx;
                                
    private boolean                inBody;
    private boolean                script;
    private boolean                style;
    private int                    markCount;
    private int[]                  marks;
    private char                   quote;
                                 
    private static final int       STATE_LOOKING = 0;
    private static final int       STATE_INTAG = 1;
    private static final int       STATE_INSTR = 2;
    private static final int       STATE_INCOMMENT = 3;
    
    public Object initWithNeedle(String needle, String haystack) {
        String lcNeedle = needle.toLowerCase();
        String lcHaystack = haystack.toLowerCase();
        
        // A run of whitespace in the needle becomes one space, which then matches any run of
        // whitespace in the haystack.
        needleChars = StringUtils.stringWithNormalisedWhitespace(lcNeedle).toCharArray();
        if (needleChars.length == 0) {
            needleChars = null;
        }
        haystackChars = lcHaystack.toCharArray();
        haystackLength = lcHaystack.length();
        
        // Sized from the raw needle length; each tag crossed inside a partial match uses two
        // slots, one closing a range and one opening the next.
        marks = new int[lcNeedle.length()*2];
        // -1 means no space segment is pending.
        firstSpaceIdx = -1;
        
        return this;
    }
    
    @SuppressWarnings({"rawtypes", "unchecked"})
    public ArrayList nextMatch() {
        if (needleChars == null || haystackChars == null) {
            // an empty needle is recorded as null by init
            return null;
        }
        ArrayList result = null; 
        while (index < haystackLength) {
            switch (state) {
            case STATE_LOOKING:
                if (haystackChars[index] == '<') {
                    // Inside script or style only a tag starting with "</" reaches the checks
                    // below, so their content never matches.
                    if (script || style) {
                        // inside script or style only a closing tag is processed
                        if (index + 1 < haystackLength && haystackChars[index+1] == '/') {
                            // fall through to tag processing for end of script / style
                        } else {
                            // any other tag inside script or style is ignored
                            break;
                        }
                    }
                    
                    // a tag inside a partial match: drop the open range if only whitespace preceded it
                    if (markCount != 0 && (markCount % 2) == 1) {
                        // An odd markCount means a content range is open; it either closes at this
                        // tag or is dropped when it held only whitespace.
                        if (isWhiteSpaceFrom(marks[markCount-1], index)) {
                            markCount--;
                        } else {
                            // close the content range at the start of the tag
                            marks[markCount++] = index;
                        }
                    }
                    state = STATE_INTAG;
                    // Needs "<!--" plus one more character; a comment closing with "-->" returns
                    // to looking.
                    if (index + 4 < haystackLength && haystackChars[index+1] == '!' && haystackChars[index+2] == '-' && haystackChars[index+3] == '-') {
                        // start of a comment, flip to looking for the end of the comment...
                        state = STATE_INCOMMENT;
                        break;
                    }
                    if (index + 5 < haystackLength && haystackChars[index+1] == 'b' && haystackChars[index+2] == 'o' && haystackChars[index+3] == 'd' && haystackChars[index+4] == 'y') {
                        // The character after the name must be '>' or whitespace, so "<bodyx" or
                        // "<scripts" does not toggle state.
                        if (haystackChars[index+5] != '>' && !isWhiteSpace(haystackChars[index+5])) {
                            // remain not in the body
                        } else {
                            // entering the body
                            inBody = true;
                        }
                    } else if (index + 7 < haystackLength && haystackChars[index+1] == 's' && haystackChars[index+2] == 'c' && haystackChars[index+3] == 'r' && haystackChars[index+4] == 'i' && haystackChars[index+5] == 'p' && haystackChars[index+6] == 't') {
                        if (haystackChars[index+7] != '>' && !isWhiteSpace(haystackChars[index+7])) {
                            // remain not in the script
                        } else {
                            // entering a script
                            script = true;
                        }
                    } else if (index + 8 < haystackLength && haystackChars[index+1] == '/' && haystackChars[index+2] == 's' && haystackChars[index+3] == 'c' && haystackChars[index+4] == 'r' && haystackChars[index+5] == 'i' && haystackChars[index+6] == 'p' && haystackChars[index+7] == 't') {
                        if (haystackChars[index+8] != '>' && !isWhiteSpace(haystackChars[index+8])) {
                            // remain in the script
                        } else {
                            // leaving the script
                            script = false;
                        }
                    } else if (index + 6 < haystackLength && haystackChars[index+1] == 's' && haystackChars[index+2] == 't' && haystackChars[index+3] == 'y' && haystackChars[index+4] == 'l' && haystackChars[index+5] == 'e') {
                        if (haystackChars[index+6] != '>' && !isWhiteSpace(haystackChars[index+6])) {
                            // remain not in the style
                        } else {
                            // entering a style
                            style = true;
                        }
                    } else if (index + 7 < haystackLength && haystackChars[index+1] == '/' && haystackChars[index+2] == 's' && haystackChars[index+3] == 't' && haystackChars[index+4] == 'y' && haystackChars[index+5] == 'l' && haystackChars[index+6] == 'e') {
                        if (haystackChars[index+7] != '>' && !isWhiteSpace(haystackChars[index+7])) {
                            // remain in the style
                        } else {
                            // leaving the style
                            style = false;
                        }
                    }
                } else if (inBody && !script && !style) {
                    // An even, non-zero markCount means the last range was closed at a tag, so a
                    // new range opens at this character.
                    if (markCount != 0 && (markCount % 2) == 0) {
                        // content resumes after a tag inside a partial match, mark its start
                        marks[markCount++] = index;
                    }

                    // A needle space takes up all following haystack whitespace, even none, and
                    // costs one needle character.
                    if (needleChars[matchLength] == ' ') {
                        // matching a space segment
                        if (firstSpaceIdx == -1) {
                            // A space segment is only remembered when the previous haystack
                            // character matched the needle character before the space.
                            if (index != 0 && matchLength != 0 && haystackChars[index-1] == needleChars[matchLength-1]) {
                                // remember where the space segment began
                                firstSpaceIdx = index;
                            }
                        }
                        // skip the whitespace and move past the space in the needle
                        while (index < haystackLength && isWhiteSpace(haystackChars[index])) {
                            index++;
                        }

                        matchLength++;
                        continue;
                    }

                    boolean match = (needleChars[matchLength] == haystackChars[index]);
                    matchLength++;

                    // If the next needle character lands on the same index where the space segment
                    // started, no whitespace was skipped, so "ab" does not match the needle "a b".
                    if (firstSpaceIdx != -1) {
                        // a space in the needle must have consumed at least one whitespace character
                        if (index == firstSpaceIdx) {
                            match = false;
                        }
                        firstSpaceIdx = -1;
                    }
                    if (match) {
                        if (markCount == 0) {
                            // The first matched character opens the first range.
                            marks[markCount++] = index;
                        }
                        if (matchLength == needleChars.length) {
                            // Index moves past the last matched character, so the next call
                            // resumes after this match and the final range end is exclusive.
                            index++;
                            markCount++;
                            marks[markCount-1] = index;
                            
                            // Each result entry is an int pair {start, end} in haystack offsets,
                            // end exclusive; a match crossing tags yields several pairs.
                            result = new ArrayList(markCount/2);
                            for (int i = 0; i < markCount; i += 2) {
                                int[]     range = new int[2];
                                range[0] = marks[i];
                                // Equal to marks[i+1].
                                range[1] = marks[i] + (marks[i+1] - marks[i]);
                                result.add(range);
                            }
                            
                            matchLength = 0;
                            markCount = 0;
                                
                            return result;
                        }
                    } else {
                        // On a mismatch the scan continues at the next character rather than
                        // retrying from the one after the match start, so overlapping starts such
                        // as "aab" against needle "ab" can be missed.
                        matchLength = 0;
                        markCount = 0;
                    }
                }
                break;
            case STATE_INTAG:
                if (haystackChars[index] == '>') {
                    state = STATE_LOOKING;
                } else if (haystackChars[index] == '"' || haystackChars[index] == '\'' || haystackChars[index] == '`') {
                    state = STATE_INSTR;
                    quote = haystackChars[index];
                }
                break;
            case STATE_INSTR:
                if (haystackChars[index] == quote) {
                    state = STATE_INTAG;
                }
                break;
            case STATE_INCOMMENT:
                if (index+2 < haystackLength && haystackChars[index] == '-' && haystackChars[index+1] == '-' && haystackChars[index+2] == '>') {
                    // Moves onto the '>' of "-->" so the shared increment below steps past it.
                    index += 2; // we'll further increment at the bottom of the loop
                    state = STATE_LOOKING;
                }
                break;
            }
            index++;
        }
        return null;
    }
    
    /**
     * Checks the half-open range [start, end).
     */
    private boolean isWhiteSpaceFrom(int start, int end) {
        for (int i = start; i < end; i++) {
            if (!isWhiteSpace(haystackChars[i])) {
                return false;
            }
        }
        return true;
    }
    
    private boolean isWhiteSpace(char ch) {
        return (ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n');
    }

    protected Object init() {
        return this;
    }

}
