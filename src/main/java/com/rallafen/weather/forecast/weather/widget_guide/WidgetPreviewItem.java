package com.rallafen.weather.forecast.weather.widget_guide;

/**
 * One card of the widget list: the widget's preview, its name and the picture behind it.
 */
public class WidgetPreviewItem {
    final int previewRes;
    final String name;
    final int backgroundRes;

    public WidgetPreviewItem(int previewRes, String name, int backgroundRes) {
        this.previewRes = previewRes;
        this.name = name;
        this.backgroundRes = backgroundRes;
    }
}
