/*
 * Immutable pairing of a drawable resource id with a title, one entry of the navigation drawer's
 * list.
 */
package ba.app.belikebill;

public class DrawerImage {

    private final int resId;
    private final String title;

    public DrawerImage(int resId, String title) {
        this.resId = resId;
        this.title = title;
    }

    public int getResId() {
        return resId;
    }

    public String getTitle() {
        return title;
    }
}
