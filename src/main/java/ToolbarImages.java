/*
 * Builds solid translucent images once at class load and tiles the small one over the area below a
 * 25-pixel title bar, restoring the caller's clip afterwards.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ToolbarImages {
  private static Image tile;
  public static Image titleBar;// 标题栏

  static {
    tile = createSolidImage(16, 16, 0, 180);
    titleBar = createSolidImage(240, 25, 75586, 240);
  }

  // 创建纯色图片
  public static Image createSolidImage(int width, int height, int color, int alpha) {
    Image image = Image.createImage(width, height);

    int[] pixels = new int[width * height];
    image.getRGB(pixels, 0, width, 0, 0, width, height);
    // Keeps the 24 RGB bits and puts alpha in the top byte, so color 0 with alpha 180 becomes
    // 0xB4000000.
    color &= 16777215;
    color |= alpha << 24;
    for (int i = 0; i < pixels.length; i++) pixels[i] = color;
    return Image.createRGBImage(pixels, width, height, true);
  }

  // 铺背景（从标题栏下方开始）
  public static void drawTiledBackground(int x,
      int y,
      int width,
      int height,
      Graphics g) {
    int i = g.getClipX();
    int j = g.getClipY();
    int k = g.getClipWidth();
    int m = g.getClipHeight();
    g.setClip(0, 25, width, height);
    height -= 25;
    // One extra row and column cover any remainder and the clip trims the overflow; width 240
    // gives 16 columns.
    int rows = height / 16 + 1;
    int cols = width / 16 + 1;
    for (int row = 0; row < rows; row++)
      for (int col = 0; col < cols; col++)
        g.drawImage(tile, 0 + (col << 4), 25 + (row << 4), Graphics.LEFT | Graphics.TOP);
    g.setClip(i, j, k, m);
  }
}
