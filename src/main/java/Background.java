/*
 * Wraps a skin image together with a drawn width and height, which can differ from the image's
 * own, and caches its ARGB pixels on first request. setImage replaces the image and size and drops
 * the cache, so getPixels reads the new image next time.
 */
import javax.microedition.lcdui.Image;

/** A skin image with its drawn size (panels, bars, tiles). */
public final class Background {
    private Image image;
    private int width;
    private int height;
    private int[] pixels;

    public Background(Image image) {
        // A null image gets size 0 x 0, and getPixels then returns null.
        setImage(image, image == null ? 0 : image.getWidth(), image == null ? 0 : image.getHeight());
    }

    public final void setImage(Image image, int width, int height) {
        this.image = image;
        this.width = width;
        this.height = height;
        this.pixels = null;
    }

    public final Image getImage() {
        return image;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    // ARGB pixels, for Graphics.drawRGB with alpha
    public final int[] getPixels() {
        if (pixels == null && image != null) {
            // The buffer uses the image's real size, not the drawn width and height.
            pixels = new int[image.getWidth() * image.getHeight()];
            image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        }
        return pixels;
    }
}
