/*
 * Holds one search highlight: the matched text, which occurrence it is, an id number, and a CSS
 * rgba colour. initWithString sets all four, converting the given colour with
 * transparentCssColorFromColor.
 */
package com.altero.pugpig.ui;

import android.graphics.Color;

import java.util.Locale;

class Highlight {

    protected int occurrence;
    protected int idNumber;
    protected String string;
    protected String cssColor;

    protected Object init(){
        return this;
    }

    protected Highlight initWithString(String string, int color, int occurrence, int idNumber){
        setString(string);
        setCssColor(transparentCssColorFromColor(color));
        setOccurrence(occurrence);
        setIdNumber(idNumber);
        return this;
    }

    void setString(String string){ this.string = string; }
    String string() { return string; }

    void setCssColor(String cssColor){ this.cssColor = cssColor; }
    String cssColor(){ return cssColor; }

    void setOccurrence(int occurrence) { this.occurrence = occurrence; }
    int occurrence() { return occurrence; }

    void setIdNumber(int idNumber) { this.idNumber = idNumber; }
    int idNumber() { return idNumber; }

    //  Generate a css-compatible string which is transparent to 60% opacity,
    //  lightening the rgb components of the provided color to compensate.

    static String transparentCssColorFromColor(int color){

        float base = 0.6f;

        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);

        // Each channel's distance from white is divided by 0.6 and capped at 255, so at 60%
        // opacity over white it looks like the input: red 200 gives 255 - 91 = 164, while red 100
        // gives 258, capped to 255, giving 0. The input alpha is ignored.
        red   = 255 - Math.min((int)((255 - red) / base), 255);
        green = 255 - Math.min((int)((255 - green) / base), 255);
        blue  = 255 - Math.min((int)((255 - blue) / base), 255);

        // Locale.US keeps a dot as the decimal separator; the alpha is printed as "0.600000".
        return String.format(Locale.US, "rgba(%d,%d,%d,%f)", red, green, blue, base);

    }
}
