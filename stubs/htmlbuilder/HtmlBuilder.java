package htmlbuilder;

import android.text.TextUtils;

/**
 * Stand-in for the small HTML-builder library that the weather news card uses (it is not served
 * by a registry): builds HTML text with font tags for Html.fromHtml. Only what the app calls.
 */
public class HtmlBuilder {

    private final StringBuilder html = new StringBuilder();

    /** Opens a font tag; give it a color and its text, then close it. */
    public Font font() {
        html.append("<font");
        return new Font();
    }

    /** Adds text, with HTML's special characters escaped. */
    public HtmlBuilder append(String text) {
        html.append(TextUtils.htmlEncode(text));
        return this;
    }

    /** Opens an underline tag around the rest of the text. */
    public HtmlBuilder underline() {
        html.append("<u>");
        return this;
    }

    @Override
    public String toString() {
        return html.toString();
    }

    public class Font {

        public Font color(int color) {
            html.append(String.format(" color=\"#%06X\"", color & 0xFFFFFF));
            return this;
        }

        public Font text(String text) {
            html.append('>').append(TextUtils.htmlEncode(text));
            return this;
        }

        public HtmlBuilder close() {
            html.append("</font>");
            return HtmlBuilder.this;
        }
    }
}
