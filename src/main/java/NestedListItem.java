/*
 * A list entry made of an optional header row and an optional item list; the list is shown below
 * the header only while expanded. A focus value picks which part gets keys and highlight: 0
 * neither, 1 the header, 2 the list. handleKey routes keys to the focused part, and the parts
 * report back through onResult. There, boundary events move focus between header and list or are
 * passed on to this item's own listener. Scroll needs go outward as over_screen events carrying a
 * pixel offset, and paint stacks the parts top to bottom from baseY.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class NestedListItem extends UiComponent implements ItemListener {
    private Image selectedImage;
    private Image normalImage;
    private ListRow topMenu;
    private ItemList bottomMenu;
    /**
     * True while the list is shown; it only becomes true through expand, so it stays false while
     * expandable is false.
     */
    private boolean expanded;
    /**
     * When false, the item can neither be opened nor closed, and paint draws no pointer arrow.
     */
    private boolean expandable;
    /**
     * 0 means neither part has focus, 1 the header, 2 the list.
     */
    private int focus;
    /**
     * Shared by all instances and loaded again by every constructor; index 0 is drawn while
     * expanded, index 1 while collapsed.
     */
    private static Image[] pointerImages;  //箭头图标

    public NestedListItem(ListRow top, ItemList list, int itemWidth, int itemHeight) {
        if (top != null) {
            // Each part first takes this item's current bounds, which setBounds later replaces.
            // Both parts start hidden and report their events to this item.
            top.setBounds(this.x, this.y, this.width, this.height);
            this.topMenu = top;
            top.setVisible(false);
            top.setListener(this);
        }

        if (list != null) {
            list.setBounds(this.x, this.y, this.width, this.height);
            this.bottomMenu = list;
            list.setVisible(false);
            list.setListener(this);
        }

        this.baseWidth = itemWidth;
        // The starting height is the sum of both parts, without the 2-pixel gap that updateHeight
        // adds when expanded.
        this.baseHeight = (top == null ? 0 : top.baseHeight) + (list == null ? 0 : list.baseHeight);
        // Focus goes to the header when there is one, else to the list, which setFocus accepts
        // only if the list has items; with neither, focus stays 0.
        this.setFocus(top == null ? 2 : 1);
        this.expandable = true;
        this.expand();
        this.setVisible(false);
        pointerImages = new Image[2];
        pointerImages[0] = ImageLoader2.load("/imgs/upPointer");
        pointerImages[1] = ImageLoader2.load("/imgs/downPointer");
    }

    public final void setFocus(int newFocus) {
        // A request for a missing part, an empty list or any other value leaves focus unchanged.
        switch (newFocus) {
            case 1:
                if (this.topMenu != null) {
                    this.focus = newFocus;
                }
                break;
            case 2:
                if (this.bottomMenu != null && this.bottomMenu.items.size() > 0) {
                    this.focus = newFocus;
                }
                break;
            default:
                break;
        }
    }

    public final void setImages(Image selected, Image normal) {
        this.selectedImage = selected;
        this.normalImage = normal;
    }

    public final void setExpandable(boolean expandable) {
        this.expandable = expandable;
    }

    public final void paint(Graphics g) {
        // Drawing is clipped to the overlap of the outer bounds and this item's base rectangle.
        g.setClip(this.x, this.y, this.width, this.height);
        g.clipRect(this.baseX, this.baseY, this.baseWidth, this.baseHeight);
        if (this.expanded) {
            if (this.selectedImage != null) {
                // The expanded frame takes its height from updateHeight, which also stores the new
                // baseHeight.
                ImageLoader2.drawFrame(this.selectedImage, 5, 5, 5, 5, this.baseX, this
                        .baseY, this.baseWidth, this.updateHeight(),
                        g);
            }
        } else if (this.normalImage != null) {
            ImageLoader2.drawFrame(this.normalImage, 5, 5, 5, 5, this.baseX, this
                            .baseY, this.baseWidth,
                    this.topMenu.baseHeight, g);
        }

        int nextY = this.baseY;
        if (this.topMenu != null) {
            this.topMenu.baseY = nextY;
            // Only the focused header of a visible item gets the highlight skin and yellow text,
            // and the header's visibility flag follows the same test.
            if (this.isVisible() && this.focus == 1) {
                this.topMenu.setSkin(Resources.highlightSkin);
                this.topMenu.setTextColor(16776960);
                this.topMenu.setVisible(true);
            } else {
                this.topMenu.setSkin(Resources.normalSkin);
                this.topMenu.setTextColor(16777215);
                this.topMenu.setVisible(false);
            }

            this.topMenu.paint(g);
            if (this.expandable) {
                if (this.expanded) {
                    // Anchor 20 is Graphics.TOP | Graphics.LEFT; the arrow sits 30 pixels in from
                    // the header's right edge, centred vertically.
                    g.drawImage(pointerImages[0], this.topMenu.baseX + this.topMenu
                            .baseWidth - 30, this.topMenu.baseY + (this.topMenu.baseHeight - pointerImages[0].getHeight()) / 2, 20);
                } else {
                    g.drawImage(pointerImages[1], this.topMenu.baseX + this.topMenu
                            .baseWidth - 30, this.topMenu.baseY + (this.topMenu.baseHeight - pointerImages[1].getHeight()) / 2, 20);
                }
            }

            nextY += this.topMenu.baseHeight;
        } else {
            // Without a header, the list starts 5 pixels below the item's top.
            nextY += 5;
        }

        // The list is laid out and painted only while expanded, so a collapsed item shows just its
        // header.
        if (this.expanded && this.bottomMenu != null) {
            this.bottomMenu.baseY = nextY;
            if (this.isVisible() && this.focus == 2) {
                this.bottomMenu.setVisible(true);
            } else {
                this.bottomMenu.setVisible(false);
            }

            this.bottomMenu.paintItems(g);
        }

    }

    /**
     * Recomputes and stores baseHeight: header plus list plus 2 when expanded, the header alone
     * when collapsed. For example, a header of 30 and a list of 90 give 122 expanded or 30
     * collapsed.
     */
    public final int updateHeight() {
        if (this.expanded) {
            this.baseHeight = (this.topMenu == null ? 0 : this.topMenu.baseHeight)
                    + (this.bottomMenu == null ? 0 : this.bottomMenu.baseHeight) + 2;
        } else {
            this.baseHeight = this.topMenu == null ? 0 : this.topMenu.baseHeight;
        }

        return this.baseHeight;
    }

    public final void handleKey(int keyCode) {
        if (this.expanded) {
            // An expanded item routes keys by focus. With focus 0 only two keys do anything, and
            // they become none_prev or none_next for this item's listener.
            switch (this.focus) {
                case 1:
                    if (this.topMenu != null) {
                        this.topMenu.handleKey(keyCode);
                        return;
                    }
                    break;
                case 2:
                    if (this.bottomMenu != null) {
                        this.bottomMenu.onKey(keyCode);
                        return;
                    }
                    break;
                default:
                    if (keyCode == -1) {
                        this.fireEvent("none_prev", null);
                        return;
                    }

                    if (keyCode == -2) {
                        this.fireEvent("none_next", null);
                        return;
                    }

                    return;
            }
        } else {
            // A collapsed item passes every key to its header, and one key also opens it when it
            // is expandable.
            if (this.topMenu != null) {
                this.topMenu.handleKey(keyCode);
            }

            if (keyCode == -5) {
                this.expand();
            }
        }
    }

    /**
     * Unlike setFocus, this accepts the list without checking that it has items. After switching,
     * it fires over_screen when the focused part lies outside y to y + height, with an offset that
     * includes a margin. For example, y 0, height 200 and a header at 190 of height 30 give 200 -
     * (220 + 5) = -25.
     */
    private void moveFocus(int newFocus) {
        if (newFocus == 1 && this.topMenu != null || newFocus == 2 && this
                .bottomMenu != null) {
            this.focus = newFocus;
            switch (this.focus) {
                case 1:
                    if (this.topMenu != null) {
                        if (this.topMenu.baseY + this.topMenu
                                .baseHeight > this.y + this.height) {
                            this.fireEvent("over_screen",
                                    new Integer(this.y + this.height - (this.topMenu.baseY + this.topMenu.baseHeight + 5)));
                        } else if (this.topMenu.baseY < this.y) {
                            this.fireEvent("over_screen",
                                    new Integer(this.y - this.topMenu.baseY - 5));
                        }
                    }
                    break;
                case 2:
                    this.scrollIntoView();
            }

        }
    }

    /**
     * Checks the list's selected row the same way, using the list's gap as the margin; an absent
     * or empty list fires nothing.
     */
    private void scrollIntoView() {
        if (this.bottomMenu != null && this.bottomMenu.items.size() != 0) {
            UiComponent item = this.bottomMenu.getItem(this.bottomMenu.getSelectedIndex());
            if (item.baseY + item.baseHeight > this.y + this.height) {
                this.fireEvent("over_screen", new Integer(this.y + this.height - (item.baseY + item.baseHeight + this.bottomMenu.gap)));
            } else if (item.baseY < this.y) {
                this.fireEvent("over_screen", new Integer(this.y - item.baseY - this.bottomMenu.gap));
            }
        }

    }

    /**
     * Makes the item visible and focuses the last row of an expanded list, or else the header. It
     * then checks the list's selected row against the visible area.
     */
    public final void focusLast() {
        this.setVisible(true);
        if (this.bottomMenu != null && this.expanded) {
            this.focus = 2;
            this.bottomMenu.setSelectedIndex(this.bottomMenu.items.size() - 1);
            this.bottomMenu.setVisible(true);
            if (this.topMenu != null) {
                this.topMenu.setVisible(false);
            }
        } else if (this.topMenu != null) {
            this.focus = 1;
            this.topMenu.setVisible(true);
        }

        this.scrollIntoView();
    }

    private void expand() {
        if (this.expandable) {
            this.expanded = true;
        }

    }

    /**
     * Header events: none_next enters the list only when expanded with items, and toogle flips
     * expansion under the expandable rule. Other header events go outward with the header as data.
     * List events: none_prev returns to the header if there is one, and over_screen keeps its
     * offset. Other list events go outward with the list as data.
     */
    public final void onResult(UiComponent source, String event, Object data) {
        if (source == this.topMenu) {
            if (event.equals("none_prev")) {
                this.fireEvent("none_prev", null);
            } else if (event.equals("none_next")) {
                if (this.expanded) {
                    if (this.bottomMenu != null && this.bottomMenu.items.size() != 0) {
                        this.moveFocus(2);
                    } else {
                        this.fireEvent("none_next", null);
                    }
                } else {
                    this.fireEvent("none_next", null);
                }
            } else if (event.equals("toogle")) {
                if (this.expanded) {
                    if (this.expandable) {
                        this.expanded = false;
                    }
                } else {
                    this.expand();
                }
            } else {
                this.fireEvent(event, this.topMenu);
            }
        } else if (source == this.bottomMenu) {
            if (event.equals("none_prev")) {
                if (this.topMenu != null) {
                    this.moveFocus(1);
                } else {
                    this.fireEvent("none_prev", null);
                }
            } else if (event.equals("none_next")) {
                this.fireEvent("none_next", null);
            } else if (event.equals("over_screen")) {
                this.fireEvent(event, data);
            } else {
                this.fireEvent(event, this.bottomMenu);
            }
        }

    }

    /**
     * Only the list has a sub-index; any other focus gives 0.
     */
    public final int getSubIndex() {
        switch (this.focus) {
            case 2:
                return this.bottomMenu.getSelectedIndex();
            default:
                return 0;
        }
    }

    /**
     * Acts only while the list has focus, passing the index to the list unchanged.
     */
    public final void setSubIndex(int index) {
        switch (this.focus) {
            case 1:
                break;
            case 2:
                this.bottomMenu.setSelectedIndex(index);
                break;
            default:
                break;
        }

    }

    /**
     * Returns the header, the list's selected row, or null when neither part has focus.
     */
    public final ListRow getFocusedItem() {
        switch (this.focus) {
            case 1:
                return this.topMenu;
            case 2:
                return this.bottomMenu.getItem(this.bottomMenu.getSelectedIndex());
            default:
                return null;
        }
    }

    /**
     * After the base class stores the bounds, both parts get exactly the same ones.
     */
    public final void setBounds(int newX, int newY, int newWidth, int newHeight) {
        super.setBounds(newX, newY, newWidth, newHeight);
        if (this.topMenu != null) {
            this.topMenu.setBounds(newX, newY, newWidth, newHeight);
        }

        if (this.bottomMenu != null) {
            this.bottomMenu.setBounds(newX, newY, newWidth, newHeight);
        }

    }

    public final int getFocus() {
        return this.focus;
    }
}
