/*
 * Animates 21 vertical bars, each with a grey cap. Column i keeps its cap height in bars[i][0] and
 * its bar height in bars[i][1], held between per-column floor and ceiling tables divided by scale.
 * advance updates them on every second call, paint draws them upward from baseline y, and
 * setAnimating switches between random motion and caps falling to zero.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class BarAnimation
{

    public BarAnimation(int i, int j)
    {
        heightsA = new int[] {
            70, 60, 55, 50, 45, 40, 30, 25, 20, 20, 
            23, 25, 27, 30, 35, 35, 30, 25, 23, 20, 
            20
        };
        heightsB = new int[] {
            15, 13, 13, 11, 11, 10, 8, 6, 4, 4, 
            5, 7, 9, 10, 12, 12, 10, 9, 7, 5, 
            5
        };
        barWidth = 2;
        velocity = new int[21];
        bars = new int[21][2];
        falling = new boolean[21];
        animating = false;
        pendingFrames = 0;
        paused = false;
        step = 1;
        width = i;
        if(width < 200)
            scale = 2;
        else
            scale = 1;
        // Fits 21 slots of barWidth plus a 2-pixel gap into width minus 10; width 240 gives 230 /
        // 21 - 1 = 9.
        barWidth = (width - 10) / 21 - 1;
        random = new Random(System.currentTimeMillis());
    }

    public final void reset()
    {
        for(int i = 0; i < 21; i++)
            bars[i][0] = bars[i][1] = heightsA[i] / scale;

    }

    protected final void paint(Graphics g, int x, int y)
    {
        for(int i = 0; i < 21; i++)
        {
            if(animating)
            {
                g.setColor(0xffffff);
                // The white bar body is drawn only while animating, but the cap is drawn in every
                // state so it can keep falling after animation stops.
                g.fillRect(6 + i * (barWidth + 2), y - bars[i][1], barWidth, bars[i][1]);
            }
            g.setColor(0xcccccc);
            g.fillRect(6 + i * (barWidth + 2), y - bars[i][0] - 2, barWidth, 2);
        }

    }

    public final void advance()
    {
        // Acts only when frame was odd before the increment, which halves the update rate.
        if(frame++ % 2 != 1)
            return;
        if(animating)
        {
            // A bar that jumped on the previous pass always takes the else branch, so no bar jumps
            // twice in a row.
            for(int i = 0; i < 21; i++)
                if(!falling[i] && randomBetween(random, 2, 0) == 1)
                {
                    bars[i][1] = randomBetween(random, heightsA[i] / scale, bars[i][0]);
                    bars[i][0] = bars[i][1];
                    velocity[i] = 0;
                    falling[i] = true;
                } else
                {
                    bars[i][1] = randomBetween(random, bars[i][0], heightsB[i] / scale);
                    bars[i][0] = Math.max(bars[i][1], bars[i][0] - velocity[i]);
                    velocity[i] += 3;
                    falling[i] = false;
                }

            int j = 0;
            for(int l = 0; l < 21; l++)
                if(!falling[l])
                    j++;

            // With more than 10 settled bars, a 1-in-19 chance (values 1 to 19) resets every
            // column, with k of 0 or 1 lowering all caps by 10.
            if(j > 10 && randomBetween(random, 20, 1) == 8)
            {
                int k = randomBetween(random, 2, 0);
                for(int i1 = 0; i1 < 21; i1++)
                {
                    bars[i1][0] = heightsA[i1] / scale - k * 10;
                    velocity[i1] = 0;
                    bars[i1][1] = randomBetween(random, bars[i1][0], heightsB[i1] / scale);
                    falling[i1] = true;
                }

            }
        } else
        {
            for(int j1 = 0; j1 < 21; j1++)
            {
                // Caps drop with a velocity that grows by 6 per pass until they reach 0.
                bars[j1][0] = Math.max(0, bars[j1][0] - velocity[j1]);
                velocity[j1] += 6;
            }

        }
    }

    private static int randomBetween(Random random, int max, int min)
    {
        // Returns a value in [min, max - 1], so (random, 2, 0) gives 0 or 1; when max <= min the
        // modulus is 1 and min comes back.
        return min + (random.nextInt() >>> 1) % Math.max(1, max - min);
    }

    public final void setAnimating(boolean flag)
    {
        if(animating == flag)
            return;
        if(!flag)
        {
            animating = false;
            for(int i = 0; i < 21; i++)
                velocity[i] = 0;

        } else
        {
            animating = true;
            reset();
        }
    }

    private int width;

    private int heightsA[];
    private int heightsB[];
    private int barWidth;
    private int velocity[];
    private int bars[][];
    private boolean falling[];
    private Random random;
    private boolean animating;
    private int pendingFrames;
    private int frame;
    private int scale;
    private boolean paused;
    private int step;
}
