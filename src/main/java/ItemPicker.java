/*
 * Lays out a column of MenuItem rows as touch regions and turns the engine's per-region touch
 * states into item changes and Handler calls. Items are added with addItem, then layout must run
 * once to fix row rectangles and register them with engine. When rows overflow the span and arrow
 * images exist, it sets up a wrapping window of visibleCount rows starting at firstVisible, with
 * previous and next arrows. Each frame update reads engine.extraHistory, steps item cursors,
 * repaints pressed rows at once and notifies the listener; paint redraws only dirty rows and
 * arrows.
 */
import java.util.Vector;

final class ItemPicker extends MenuControl {
    /**
     * While items are added this is the next global index to hand out; each item takes count
     * indices, so with counts 2, 10 and 1 the items start at 0, 2 and 12.
     */
    private int cursor = 0;
    private int centerX;
    private int span;
    /**
     * Height the picker occupies after layout; screens read it to size the frame around the menu.
     */
    int totalHeight;
    private int prevArrowIndex;
    private int nextArrowIndex;
    private int gap;
    private boolean splitRows;
    private boolean hasArrows;
    private boolean nextPressed;
    private boolean prevPressed;
    private boolean prevDirty;
    private boolean nextDirty;
    private FontFitter font;
    private int itemCount;
    private int visibleCount;
    private int firstVisible;
    /**
     * First id returned when the row regions were registered; row i reads extraHistory at this
     * offset plus i, or plus 2i and 2i + 1 for split rows.
     */
    private int touchBase;
    private Vector items = new Vector();
    private Rect[] itemBounds;
    private int[] arrowIds;
    private Handler listener;

    /**
     * The arrowIds array holds four arrow image ids: previous normal and pressed, then next normal
     * and pressed.
     */
    public ItemPicker(int id, int x, int top, int bottom, FontFitter font, int[] arrowIds, int gap, Handler listener) {
        super(id);
      
        menu = new Rect();
        menu.top = top;
        menu.bottom = bottom;
        centerX = x;
        span = bottom - top;
        this.font = font;
        this.arrowIds = arrowIds;
        this.gap = gap;
        this.listener = listener;
    }

    public final void addItem(MenuItem item) {
        item.owner = this;
        item.index = cursor;
        item.width = 0;
        // Width adds only every second image, the normal looks at even ids, so a four-image item
        // is as wide as its left and right halves together.
        for (int i = 0; i < item.imageIds.length; i += 2) {
            item.width += canvas.getImageWidth(item.imageIds[i]);
        }
        item.height = canvas.getImageHeight(item.imageIds[0]);
        // Labels are cut to the first wrapped line of 14/16 of the item width; a 160-pixel item
        // allows 140 pixels of text.
        int w = (item.width * 14) >> 4;
        for (int i = 0; i < item.labels.length; i++) {
            item.labels[i] = item.labels[i].wrapText(w, item.owner.font)[0];
        }
        cursor += item.count;
        items.addElement(item);
        itemCount++;
        // One two-state item switches every row to a left and right half.
        splitRows |= item.twoState;
        item.markDirty();
    }

    public final void layout(int index) {
        // Every row is sized from the first item, so layout needs at least one item added.
        MenuItem item = (MenuItem) items.elementAt(0);
        int w = item.width;
        int h = item.height;
        span = Math.max(span, h);
        menu.left  = centerX - (w >> 1);
        menu.right = menu.left + w;
        visibleCount = itemCount;
        int step;
        int fullHeight;
        if (itemCount > 1) {
            // Rows spread evenly over the span but never closer than item height plus 2. Example:
            // span 300, height 60, three items give step max(120, 62) = 120 and full height 300;
            // with span 100 the step is 62 and full height 184, which overflows.
            step = Math.max((span - h) / (itemCount - 1), h + 2);
            fullHeight = totalHeight = h + step * (itemCount - 1);
        } else {
            step = 0;
            fullHeight = totalHeight = h;
        }
        int arrowW = 0;
        int arrowH = 0;
        // Too many items to fit: show a scrolling window with arrows above and below
        if ((itemCount > 1) && (fullHeight > span) && (arrowIds != null)) {
            nextDirty = true;
            prevDirty = nextDirty;
            hasArrows = nextDirty;
            arrowW = canvas.getImageWidth(arrowIds[0]);
            arrowH = canvas.getImageHeight(arrowIds[0]);
            totalHeight = span;
            // The window loses room for an arrow and a gap above and below. Continuing the example
            // with arrow height 10 and gap 5, h = 70 and the count drops by (184 - 70 - 1) / 62 +
            // 1 = 2, leaving one row, which the branch below centres by moving menu.top down (70 -
            // 60) / 2 = 5.
            h = span - ((gap + arrowH) << 1);
            if (step > 0) {
                visibleCount -= ((fullHeight - h - 1) / step) + 1;
            }
            menu.top += gap + arrowH;
            if (visibleCount > 1) {
                step = (h - item.height) / (visibleCount - 1);
            } else {
                visibleCount = 1;
                menu.top += (h - item.height) >> 1;
                h = item.height;
            }
            menu.bottom = menu.top + h;
            // Places the requested index mid-window, clamped so the window never starts before
            // item 0 or runs past the last item.
            firstVisible = Math.min(Math.max(index - (visibleCount >> 1), 0), itemCount - visibleCount);
        } else {
            menu.bottom = menu.top + totalHeight;
        }

        int count = visibleCount;
        if (splitRows) {
            count += count;
        }
        if (hasArrows) {
            count += 2;
        }
        // One rectangle per visible row, two per row when split, plus two for the arrows; region
        // ids are the array position plus 19.
        itemBounds = new Rect[count];
        int[] regionIds = new int[count];
        int k = 0;
        // Loops until visibleCount rows are built; split rows put the left half from menu.left to
        // centerX and the right half from centerX to menu.right.
        for (int y = menu.top;; y += step) {
            if (!splitRows) {
                itemBounds[k] = new Rect(menu.left, y, menu.right, y + item.height);
                regionIds[k] = k + 19;
                if (++k >= visibleCount) {
                    break;
                }
            } else {
                itemBounds[k] = new Rect(menu.left, y, centerX, y + item.height);
                regionIds[k] = k + 19;
                k++;
                itemBounds[k] = new Rect(centerX, y, menu.right, y + item.height);
                regionIds[k] = k + 19;
                k++;
                if ((k >> 1) >= visibleCount) {
                    break;
                }
            }
        }
        if (hasArrows) {
            prevArrowIndex = k;
            // The previous arrow sits directly above the window and the next arrow sits a gap
            // below it, its touch box as tall as its image.
            itemBounds[k] = new Rect(centerX - (arrowW >> 1), (menu.top - arrowH) - gap, centerX + (arrowW >> 1), menu.top);
            regionIds[k] = k + 19;
            k++;
            nextArrowIndex = k;
            itemBounds[k] = new Rect(centerX - (arrowW >> 1), menu.bottom + gap, centerX + (arrowW >> 1), menu.bottom + gap + arrowH);
            regionIds[k] = k + 19;
        }
        cursor = index;
        touchBase = engine.registerTouchRegions(regionIds, itemBounds);
    }

    public final void update() {
        if (active) {
            for (int i = 0; i < visibleCount; i++) {
                MenuItem item = (MenuItem) items.elementAt((i + firstVisible) % itemCount);
                // Touch state: 1 = pressed, 2 = released
                if (splitRows) {
                    // The left half steps the cursor back, wrapping from 0 to count - 1 when
                    // wrapAround is set and stopping at 0 otherwise, so the listener gets the
                    // index of the newly shown label.
                    switch (engine.extraHistory[touchBase + i + i]) {
                        case 1: {
                            item.press();
                            if (item.twoState) {
                                if (item.wrapAround) {
                                    item.cursor = (item.cursor - 1 + item.count) % item.count;
                                } else if (item.cursor > 0) {
                                    item.cursor--;
                                }
                                item.leftDown = true;
                            }
                            paintItem(i, item);
                            // Paints and flushes before calling the listener so the pressed look
                            // is on screen before the handler runs; a true return stops handling
                            // for this frame.
                            Canvas.flushGraphics();
                            if (listener.onPress(this, item.getIndex())) {
                                return;
                            }
                        } break;
                        case 2: {
                            item.markDirty();
                            item.leftDown = false;
                            // Releasing one half leaves the item pressed while the other half is
                            // still held.
                            item.pressed = item.rightDown;
                            paintItem(i, item);
                            Canvas.flushGraphics();
                            if (listener.onRelease(this, item.getIndex())) {
                                return;
                            }
                        } break;
                    }
                    switch (engine.extraHistory[touchBase + i + i + 1]) {
                        case 1: {
                            item.press();
                            if (item.twoState) {
                                if (item.wrapAround) {
                                    // The right half steps forward, wrapping to 0 or stopping at
                                    // the last label.
                                    item.cursor = (item.cursor + 1) % item.count;
                                } else if (item.cursor < item.count - 1) {
                                    item.cursor++;
                                }
                                item.rightDown = true;
                            }
                            paintItem(i, item);
                            Canvas.flushGraphics();
                            if (listener.onPress(this, item.getIndex())) {
                                return;
                            }
                        } break;
                        case 2: {
                            item.markDirty();
                            item.rightDown = false;
                            item.pressed = item.leftDown;
                            paintItem(i, item);
                            Canvas.flushGraphics();
                            if (listener.onRelease(this, item.getIndex())) {
                                return;
                            }
                        } break;
                    }
                } else {
                    switch (engine.extraHistory[touchBase + i]) {
                        case 1: {
                            item.press();
                            paintItem(i, item);
                            Canvas.flushGraphics();
                            if (listener.onPress(this, item.getIndex())) {
                                return;
                            }
                        } break;
                        case 2: {
                            item.markDirty();
                            item.rightDown = false;
                            item.leftDown = false;
                            item.pressed = false;
                            paintItem(i, item);
                            Canvas.flushGraphics();
                            if (listener.onRelease(this, item.getIndex())) {
                                return;
                            }
                        } break;
                    }
                }
            }
            if (hasArrows) {
                switch (engine.extraHistory[prevArrowIndex]) {
                    case 1: {
                        prevPressed = true;
                        prevDirty = true;
                        dirty = true;
                        // Adding itemCount before subtracting keeps the result non-negative, so
                        // scrolling back from row 0 wraps to the last item.
                        firstVisible = (firstVisible + itemCount - 1) % itemCount;
                        invalidate();
                        listener.onScroll();
                        MenuItem item = (MenuItem) items.elementAt(firstVisible);
                        listener.onScrolledTo(item.getIndex());
                    } break;
                    case 2: {
                        prevPressed = false;
                        prevDirty = true;
                        dirty = true;
                    } break;
                }
                switch (engine.extraHistory[nextArrowIndex]) {
                    case 1: {
                        nextPressed = true;
                        nextDirty = true;
                        dirty = true;
                        // A next-arrow press returns at once after notifying the listener.
                        firstVisible = (firstVisible + 1) % itemCount;
                        invalidate();
                        listener.onScroll();
                        MenuItem item = (MenuItem) items.elementAt(firstVisible);
                        listener.onScrolledTo(item.getIndex());
                    } return;
                    case 2: {
                        nextPressed = false;
                        nextDirty = true;
                        dirty = true;
                    } break;
                }
            }
        }
    }

    /**
     * Marks every visible item dirty so the next paint repaints all of them.
     */
    public final void invalidate() {
        for (int i = 0; i < visibleCount; i++) {
            ((MenuItem) items.elementAt((i + firstVisible) % itemCount)).markDirty();
        }
    }

    private void paintItem(int index, MenuItem item) {
        canvas.setFont(font);
        if (splitRows) {
            // Split rows pass the item's two rectangles, at 2i and 2i + 1.
            item.paint(itemBounds[index + index], itemBounds[index + index + 1]);
        } else {
            item.paint(itemBounds[index], null);
        }
    }

    public final void paint() {
        if (active && dirty) {
            for (int i = 0; i < visibleCount; i++) {
                paintItem(i, (MenuItem) items.elementAt((i + firstVisible) % itemCount));
            }
            if (hasArrows) {
                if (prevDirty) {
                    // Arrow images follow the constructor's order: 0 or 1 for previous, 2 or 3 for
                    // next, the higher one while pressed.
                    int k = 0;
                    if (prevPressed) {
                        k++;
                    }
                    canvas.drawImage(arrowIds[k], itemBounds[prevArrowIndex].left, itemBounds[prevArrowIndex].top);
                    prevDirty = false;
                }
                if (nextDirty) {
                    int k = 2;
                    if (nextPressed) {
                        k++;
                    }
                    canvas.drawImage(arrowIds[k], itemBounds[nextArrowIndex].left, itemBounds[nextArrowIndex].top);
                    nextDirty = false;
                }
            }
            // Clearing dirty here means nothing repaints until an item's markDirty or an arrow
            // event sets it again.
            dirty = false;
        }
    }
}
