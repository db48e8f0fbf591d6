package unnamed;

/**
 * A screen's menu: its title, the item texts and their types (1 and 2 are rows, 8 a half-row gap).
 */
public class MenuModel {

    public String title;
    public String[] items;
    public byte[] itemTypes;
    public int selected;

    public MenuModel(String title, String[] items) {
        this.title = title;
        this.items = items;
        itemTypes = new byte[items.length];
        for (int i = 0; i < items.length; i++) {
            itemTypes[i] = 1;
        }
    }

    /** Number of items that are rows, the ones that can be chosen. */
    public int getOptionCount() {
        int n = 0;
        for (int i = 0; i < itemTypes.length; i++) {
            if (itemTypes[i] == 1 || itemTypes[i] == 2) {
                n++;
            }
        }
        return n;
    }

    /** Moves the selection one row up (-1) or down (1), over gaps, stopping at the ends. */
    public void move(int step) {
        for (int i = selected + step; i >= 0 && i < items.length; i += step) {
            if (itemTypes[i] == 1 || itemTypes[i] == 2) {
                selected = i;
                return;
            }
        }
    }
}
