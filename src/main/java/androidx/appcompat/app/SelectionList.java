package androidx.appcompat.app;

/**
 * A list with its selected index (-1 = none): the items (String[]) and a kind tag (7 =
 * CameraServer's size list).
 */
public final class SelectionList {
    public final int selectedIndex;
    public final Object items;
    public final int kind;

    public SelectionList(int selectedIndex, Object items, int kind) {
        this.selectedIndex = selectedIndex;
        this.items = items;
        this.kind = kind;
    }
}
