/*
 * Immutable pairing of a display name with a Typeface, one choice in the font spinner.
 */
package ba.app.belikebill;

import android.graphics.Typeface;

public class FontDescriptor {

    private final String name;
    private final Typeface font;

    public FontDescriptor(String name, Typeface font) {
        this.name = name;
        this.font = font;
    }

    public String getName() {
        return name;
    }

    public Typeface getFont() {
        return font;
    }
}
