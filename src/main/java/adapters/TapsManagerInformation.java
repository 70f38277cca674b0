/*
 * Plain holder pairing a display title with an icon resource id.
 */
package adapters;

public class TapsManagerInformation {

    public String title;
    public int iconId;
}
