package com.rallafen.weather.forecast.weather.weather.customview;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A text in a thin typeface, as the large temperature of the weather news card.
 */
public class TextViewIos extends TextView {

    public TextViewIos(Context context) {
        this(context, null);
    }

    public TextViewIos(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(Typeface.create("sans-serif-thin", Typeface.NORMAL));
    }
}
