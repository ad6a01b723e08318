import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Jar images for the skin: loading, colour themes, frames and tiled regions. */
public class ImageLoader2 {
    // colour factors per theme (SettingsScreen colorNames), kept as {red, blue, 3 * green}, the order
    // SettingsScreen.scaleImages reads them in; 7 = the skin's own colours
    public static float[][] scales = {
        {0.6f, 1.0f, 2.55f}, {0.8f, 0.8f, 2.4f}, {0.85f, 1.0f, 1.95f}, {0.5f, 0.5f, 3.0f},
        {1.0f, 0.25f, 1.95f}, {1.0f, 0.35f, 1.05f}, {1.0f, 0.8f, 1.8f}, {1.0f, 1.0f, 3.0f}};
    private static int theme = 7;

    public static void setTheme(int index) {
        theme = index;
    }

    // the image as stored in the jar; a path without extension means ".png"
    public static Image loadImage(String path) {
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        if (path.indexOf('.', path.lastIndexOf('/')) < 0) {
            path = path + ".png";
        }
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            System.out.println("no image " + path);
            return null;
        }
    }

    // the image in the current colour theme
    public static Image load(String path) {
        Image image = loadImage(path);
        if (theme >= 0 && theme < 7) {
            image = tint(image, scales[theme][0], scales[theme][2] / 3.0f, scales[theme][1]);
        }
        return image;
    }

    public static Background loadTile(String path) {
        return new Background(loadImage(path));
    }

    // recolours by brightness: each channel = brightest channel * factor
    public static Image tint(Image image, float r, float g, float b) {
        if (image == null) {
            return null;
        }
        int w = image.getWidth();
        int h = image.getHeight();
        int[] px = new int[w * h];
        image.getRGB(px, 0, w, 0, 0, w, h);
        for (int i = 0; i < px.length; i++) {
            int p = px[i];
            int v = Math.max(Math.max((p >> 16) & 255, (p >> 8) & 255), p & 255);
            px[i] = (p & 0xff000000) | (channel(v, r) << 16) | (channel(v, g) << 8) | channel(v, b);
        }
        return Image.createRGBImage(px, w, h, true);
    }

    private static int channel(int v, float f) {
        return Math.min(255, (int) (v * f));
    }

    // stretches the image along one axis (0 horizontal, 1 vertical) from length to newLength
    public static Image scaleImage(Image image, int length, int newLength, int axis) {
        int w = image.getWidth();
        int h = image.getHeight();
        int nw = axis == 0 ? newLength : w;
        int nh = axis == 0 ? h : newLength;
        if (nw <= 0 || nh <= 0 || length <= 0) {
            return image;
        }
        int[] src = new int[w * h];
        image.getRGB(src, 0, w, 0, 0, w, h);
        int[] dst = new int[nw * nh];
        for (int y = 0; y < nh; y++) {
            for (int x = 0; x < nw; x++) {
                int sx = axis == 0 ? Math.min(w - 1, x * length / newLength) : x;
                int sy = axis == 0 ? y : Math.min(h - 1, y * length / newLength);
                dst[y * nw + x] = src[sy * w + sx];
            }
        }
        return Image.createRGBImage(dst, nw, nh, true);
    }

    // draws the image as a frame: corners kept, edges and middle repeated to fill w x h
    public static void drawFrame(Image image, int left, int top, int right, int bottom, int x, int y, int w, int h, Graphics g) {
        if (image == null) {
            return;
        }
        int iw = image.getWidth();
        int ih = image.getHeight();
        int[] sx = {0, left, iw - right};
        int[] sw = {left, iw - left - right, right};
        int[] dx = {x, x + left, x + w - right};
        int[] dw = {left, w - left - right, right};
        int[] sy = {0, top, ih - bottom};
        int[] sh = {top, ih - top - bottom, bottom};
        int[] dy = {y, y + top, y + h - bottom};
        int[] dh = {top, h - top - bottom, bottom};
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                drawRegion(g, image, sx[i], sy[j], sw[i], sh[j], 0, 20, dx[i], dy[j], dw[i], dh[j]);
            }
        }
    }

    // repeats the part (sx, sy, w, h) of the image over the area (x, y, areaW, areaH)
    public static void drawRegion(Graphics g, Image image, int sx, int sy, int w, int h, int flags, int anchor,
            int x, int y, int areaW, int areaH) {
        if (image == null) {
            return;
        }
        w = Math.min(w, image.getWidth() - sx);
        h = Math.min(h, image.getHeight() - sy);
        if (w <= 0 || h <= 0 || areaW <= 0 || areaH <= 0) {
            return;
        }
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(x, y, areaW, areaH);
        for (int ty = y; ty < y + areaH; ty += h) {
            for (int tx = x; tx < x + areaW; tx += w) {
                g.drawRegion(image, sx, sy, w, h, 0, tx, ty, anchor);
            }
        }
        g.setClip(cx, cy, cw, ch);
    }
}
