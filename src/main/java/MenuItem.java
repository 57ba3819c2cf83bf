/**
 * One row of an ItemPicker: a set of labels with a cursor picking the one shown, and image ids in
 * normal and pressed pairs. With exactly four ids it is two-state and draws separate left and
 * right halves, each pressed on its own; otherwise it draws one image. Painting happens only while
 * dirty, and getIndex adds the cursor to the base index the picker assigned.
 */
final class MenuItem extends GameContext {
    ItemPicker owner;
    int index;
    Text[] labels;
    int[] imageIds;
    int count;
    int cursor = 0;
    boolean twoState;
    boolean wrapAround;
    private boolean dirty;
    boolean pressed;
    boolean leftDown;
    boolean rightDown;
    int width;
    int height;

    public MenuItem(Text label, int[] ids) {
        labels = new Text[1];
        labels[0] = label;
        count = 1;
        imageIds = ids;
    }

    public MenuItem(Text[] labels, int[] ids, boolean wrap, int sel) {
        this.labels = labels;
        count = this.labels.length;
        imageIds = ids;
        twoState = imageIds.length == 4;
        wrapAround = wrap;
        cursor = sel;
    }

    public final void paint(final Rect leftRect, final Rect rightRect) {
        if (dirty) {
            if (twoState) {
                int i = 0;
                int j = 2;
                if (leftDown) {
                    i++;
                }
                if (rightDown) {
                    j++;
                }
                // Two-state items need a right rectangle; the picker passes one only for split
                // rows.
                canvas.drawImage(imageIds[i], leftRect.left, leftRect.top);
                canvas.drawImage(imageIds[j], rightRect.left, rightRect.top);
            } else {
                int i = 0;
                if (pressed) {
                    i++;
                }
                canvas.drawImage(imageIds[i], leftRect.left, leftRect.top);
            }
            int x, y;
            if (rightRect != null) {
                // The label is centred across both halves when there are two rectangles, otherwise
                // across the single one.
                x = (leftRect.left + rightRect.right) >> 1;
                y = (leftRect.top + rightRect.bottom) >> 1;
            } else {
                x = (leftRect.left + leftRect.right) >> 1;
                y = (leftRect.top + leftRect.bottom) >> 1;
            }
            canvas.drawTextAligned(labels[cursor], x, y, 4);
            dirty = false;
        }
    }

    public final void press() {
        // markDirty reaches owner, which ItemPicker.addItem sets, so an item must be added before
        // it is pressed or marked.
        this.markDirty();
        pressed = true;
    }

    public final void markDirty() {
        // Marking an item dirty also marks its owner, so the picker's paint pass does not skip it.
        owner.dirty = dirty = true;
    }

    public final int getIndex() {
        return index + cursor;
    }
}
