import javax.microedition.lcdui.Image;

public final class ImageBar {

    public int maxWidth;
    public int value;
    public int maxValue;
    public int posX;
    public int posY;
    public int offset;
    public boolean focused;

    public Image leftImage;
    public Image middleImage;
    public Image rightImage;
    public Image fillImage;
    public boolean visible;

    public ImageBar() {
        maxWidth = 220;
        value = 50;
        maxValue = 100;
        offset = 0;
        focused = false;

        leftImage = null;
        middleImage = null;
        rightImage = null;
        fillImage = null;
        visible = true;
    }

    /**
     * Zero or below hides the bar. Otherwise the third argument is value * maxWidth / maxValue,
     * e.g. 50 * 220 / 100 = 110. Each call rescales the current fillImage, which must be non-null,
     * and maxValue must not be 0.
     */
    public final void setValue(int value) {
        this.value = value;
        if (value <= 0) {
            visible = false;
            return;
        } else {
            fillImage = ImageLoader2.scaleImage(fillImage, fillImage
                    .getWidth(), (value * maxWidth) / maxValue, 0);
            visible = true;
        }
    }
}
