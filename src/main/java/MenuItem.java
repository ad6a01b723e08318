/*
 * A popup menu entry that draws its label. When it has children it also draws a pointer triangle
 * and, once expanded, a column of child items in a bordered box beside it. addChild lays children
 * out in 25-pixel rows relative to the parent and the bar's y, gives them one shared width and
 * background, and copies the parent's listener and menu into them. handleKey either reports a leaf
 * to its listener or moves a wrapping selection among the children. collapse clears expansion down
 * the whole tree.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuItem {
    /**
     * Child items in insertion order; in both layouts of addChild, index 0 is placed lowest on
     * screen.
     */
    private Vector children = new Vector();
    public String text;
    public boolean selected;
    public int x;
    public int y;
    public int width;
    public int height;
    public MenuListener listener;
    public boolean expanded;
    private int selectedIndex; //子菜单已选择位置
    /**
     * Bar that owns this tree; activated leaves and expanded parents clear its expanded flag, and
     * addChild uses its y as the lower limit for rows.
     */
    public MenuBar menu;
    private int maxWidth; //子菜单统一宽度
    public Image background;

    /**
     * 渲染菜单项 if有子菜单则显示子菜单底
     *
     * @param g 绘图上下文
     */
    public final void paint(Graphics g) {
        if (background != null) {
            g.drawImage(this.background, this.x, this.y, Graphics.LEFT | Graphics.TOP);
        }

        if (selected) {
            g.setColor(65280);
        } else {
            g.setColor(16777215);
        }

        // The text is centred in the width minus 7 pixels, which ends where the arrow's left side
        // starts at x + width - 7.
        g.drawString(this.text, this.x + (this.width - 7) / 2, this
                .y + (this.height - Browser.fontHeight) / 2, Graphics.HCENTER | Graphics.TOP);
        if (!this.children.isEmpty()) {
            g.setColor(16777215);
            int arrowX = this.x + this.width - 2;
            int arrowY = this.y + this.height / 2;
            g.fillTriangle(arrowX, arrowY, arrowX - 5, arrowY - 3, arrowX - 5, arrowY + 3);
            if (this.expanded) {
                for (int i = 0; i < this.children.size(); ++i) {
                    ((MenuItem) this.children.elementAt(i)).paint(g);
                }

                g.setColor(13421772);
                // In both layouts of addChild the last child is the topmost row, so the border
                // starts there and spans size * 25 pixels downward.
                g.drawRect(((MenuItem) this.children.lastElement()).x, ((
                                MenuItem) this.children.lastElement()).y, this.maxWidth,
                        this.children.size() * 25);
            }

        }
    }

    public final void handleKey(int keyCode) {
        if (this.children.isEmpty()) {
            // A leaf reports itself to its listener and closes the bar on any of three keys; the
            // cases fall through to an empty default, so nothing else happens.
            switch (keyCode) {
                case -7:
                case -6:
                case -5:
                    if (this.listener != null) {
                        this.listener.onResult(this);
                        this.menu.expanded = false;
                    }
                default:
            }
        } else if (this.expanded) {
            switch (keyCode) {
                case -6:
                case -5:
                    ((MenuItem) this.children.elementAt(this.selectedIndex)).handleKey(keyCode);
                    this.collapse();
                    this.menu.expanded = false;
                    this.menu.showHint = true;
                case -4:
                default:
                    break;
                case -3:
                    if (this.expanded) {
                        this.expanded = false;
                    }
                    break;
                // Selection wraps: from index 0 it moves to the last child, which is index 2 with
                // three children.
                case -2:
                    if (this.selectedIndex > 0) {
                        --this.selectedIndex;
                    } else {
                        this.selectedIndex = this.children.size() - 1;
                    }

                    this.selectChild(this.selectedIndex);
                    break;
                // Moves the other way and wraps from the last index back to 0.
                case -1:
                    if (this.selectedIndex < this.children.size() - 1) {
                        ++this.selectedIndex;
                    } else {
                        this.selectedIndex = 0;
                    }

                    this.selectChild(this.selectedIndex);
            }
        } else {
            switch (keyCode) {
                case -6:
                case -5:
                case -4:
                    // Opening a closed parent selects the last child, the topmost row, before
                    // marking the parent expanded.
                    this.selectedIndex = this.children.size() - 1;
                    this.selectChild(this.selectedIndex);
                    this.expanded = true;
                    break;
                case -3:
                    if (this.expanded) {
                        this.expanded = false;
                    }
                default:
            }
        }

    }

    public final void addChild(MenuItem child) {
        // The child starts just right of its parent. Its y, width and background are set again
        // below, once the whole column is laid out.
        child.x = this.x + this.width;
        child.y = this.y - this.children.size() * 25;

        child.width = 80;
        child.height = 25;
        child.listener = this.listener;
        child.menu = this.menu;
        this.children.addElement(child); //增添新的子菜单

        // 当前项下方还能放下的行数
        int maxRows = (this.menu.y - this.y) / 25;
        int i;
        if (this.children.size() <= maxRows) {
            // When the children fit, the newest child sits level with this item and older ones
            // stack below it; for example, y 100 with three children gives rows at 150, 125 and
            // 100.
            for (i = 0; i < this.children.size(); ++i) {
                ((MenuItem) this.children.elementAt(i)).y = this
                        .y + (this.children.size() - 1 - i) * 25;
            }
        } else {
            // Otherwise the column is anchored on the bar: child 0 sits just above it and each
            // later child one row higher, so bar y 250 puts child 0 at 225.
            for (i = 0; i < this.children.size(); ++i) {
                ((MenuItem) this.children.elementAt(i)).y = this
                        .menu.y - (i + 1) * 25;
            }
        }

        // maxWidth only grows, to the widest child text plus 25 pixels, and every child gets that
        // width.
        if (this.maxWidth < Browser
                .textWidth(child.text) + 25) {
            this.maxWidth = Browser
                    .textWidth(child.text) + 25;
        }

        // One background image is built per call and shared by all children, so it always matches
        // the current maxWidth.
        Image image = ToolbarImages.createSolidImage(this.maxWidth, 25, 1058626, 230);

        for (i = 0; i < this.children.size(); ++i) {
            ((MenuItem) this.children.elementAt(i)).width = this.maxWidth;
            ((MenuItem) this.children.elementAt(i)).background = image;
        }

    }

    private void selectChild(int index) {
        // An out-of-range index changes nothing; otherwise exactly one child ends up selected.
        if (index >= 0 && index < this.children.size()) {
            for (int i = 0; i < this.children.size(); ++i) {
                if (index == i) {
                    ((MenuItem) this.children.elementAt(i)).selected = true;
                } else {
                    ((MenuItem) this.children.elementAt(i)).selected = false;
                }
            }
        }

    }

    /**
     * Clears expansion on this item and, recursively, on every descendant; selection flags are
     * left as they are.
     */
    public final void collapse() {
        if (this.expanded) {
            this.expanded = false;
        }

        if (!this.children.isEmpty()) {
            for (int i = 0; i < this.children.size(); ++i) {
                ((MenuItem) this.children.elementAt(i)).collapse();
            }
        }

    }
}
