/*
 * Two list modes that the app-list adapters read to choose row controls and gestures.
 */
package adapters;

public enum AppListType {
    SELECT,
    DETAILS;
}
