package com.rallafen.weather.forecast.weather.widget_guide;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One step of the widget guide: its text and picture. Parcelable so a page can take it as its
 * argument.
 */
public class WidgetGuideStep implements Parcelable {
    public static final Creator<WidgetGuideStep> CREATOR = new Creator<WidgetGuideStep>() {
        @Override
        public WidgetGuideStep createFromParcel(Parcel in) {
            return new WidgetGuideStep(in.readString(), in.readInt());
        }

        @Override
        public WidgetGuideStep[] newArray(int size) {
            return new WidgetGuideStep[size];
        }
    };
    final String description;
    final int imageRes;

    public WidgetGuideStep(String description, int imageRes) {
        this.description = description;
        this.imageRes = imageRes;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(description);
        dest.writeInt(imageRes);
    }
}
