package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * What the renderer shows where a mistake would mislead the player: each kind of brick and
 * its damage, and the numbers of the result screens. Drawn into 240x320 images.
 */
public class GameRendererTest {
    @BeforeClass
    public static void startMidlet() throws Exception {
        Driver.start();
    }

    @Test
    public void eachKindOfBrickAndEachDamageLooksDifferent() throws Exception {
        Driver.onUi(() -> {
            // type, colour, hits left: normal in three colours, hard and strong as they take hits, metal, paddle, warp
            int[][] bricks = {{3, 0, 0}, {3, 1, 0}, {3, 2, 0}, {4, 3, 1}, {4, 3, 0}, {5, 4, 3}, {5, 4, 2}, {5, 4, 1}, {2, 5, 0},
                {1, 6, 0}, {6, 7, 0}};
            assertAllDifferent(bricks);
            // the bonus floor's hard and strong bricks show their hits too
            assertAllDifferent(new int[][] {{13, 3, 1}, {13, 3, 0}});
            assertAllDifferent(new int[][] {{14, 4, 3}, {14, 4, 2}, {14, 4, 1}});
        });
    }

    private static void assertAllDifferent(int[][] bricks) throws Exception {
        // drawBrick is private, so it is called through reflection.
        Method draw = GameRenderer.class.getDeclaredMethod("drawBrick", Graphics.class, int.class, int.class, int.class, int.class,
            int.class, boolean.class);
        draw.setAccessible(true);
        int[][] looks = new int[bricks.length][];
        for (int i = 0; i < bricks.length; i++) {
            // A two-cell-wide brick (shape 2) of the row's type and colour, with the row's hits
            // left.
            int v = GameState.withHits(GameState.makeTile(2, bricks[i][0], bricks[i][1], 0, 0, 4, 4), bricks[i][2]);
            Image image = Image.createImage(240, 320);
            // Drawn into an 18x12 box at 20,20; only that box is compared.
            draw.invoke(null, image.getGraphics(), v, 20, 20, 18, 12, false);
            looks[i] = new int[18 * 12];
            image.getRGB(looks[i], 0, 18, 20, 20, 18, 12);
            // Every brick is compared with each one before it, and the message names both.
            for (int j = 0; j < i; j++) {
                assertFalse(Arrays.toString(bricks[i]) + " looks like " + Arrays.toString(bricks[j]), Arrays.equals(looks[i], looks[j]));
            }
        }
    }

    @Test
    public void eachDigitHasItsOwnShapeAndNumbersSitWhereTheyAreAnchored() throws Exception {
        Driver.onUi(() -> {
            SpriteAnimation font = GameRenderer.digits;
            boolean[][] digits = new boolean[10][];
            for (int d = 0; d < 10; d++) {
                // Scale 256 is the plain size; 512 below is checked to draw more than half as tall
                // again.
                Image image = number(font, 20, 20, d, 256, false, false);
                digits[d] = lit(image, 0, 0, 60, 60);
                for (int e = 0; e < d; e++) {
                    assertFalse(d + " looks like " + e, Arrays.equals(digits[d], digits[e]));
                }
            }
            // Every pixel any digit lights is lit in 8 too.
            for (int d = 0; d < 10; d++) {
                for (int p = 0; p < digits[d].length; p++) {
                    assertTrue("8 covers " + d, !digits[d][p] || digits[8][p]);
                }
            }
            // centred on x; an x at the screen's width centres on the screen; right-aligned ends at x; else starts at x
            int[] centred = box(number(font, 120, 100, 52345, 256, false, true));
            // Left plus right is within one of twice x: a box from 100 to 140 is centred on 120.
            assertTrue(Arrays.toString(centred), Math.abs(centred[0] + centred[2] - 2 * 120) <= 1);
            assertTrue(Arrays.equals(centred, box(number(font, 240, 100, 52345, 256, false, true))));
            int[] right = box(number(font, 200, 100, 52345, 256, true, false));
            // Right-aligned at 200, the last lit pixel is 199, just left of x.
            assertEquals(199, right[2]);
            assertEquals(30, box(number(font, 30, 100, 52345, 256, false, false))[0]);
            // scaled up it grows around the same middle line
            int[] big = box(number(font, 120, 100, 52345, 512, false, true));
            assertTrue(big[3] - big[1] > (centred[3] - centred[1]) * 3 / 2);
            // The sums of top and bottom differ by at most 2, so the middle line moves at most one
            // pixel.
            assertTrue(Math.abs(big[1] + big[3] - centred[1] - centred[3]) <= 2);
        });
    }

    private static Image number(SpriteAnimation font, int x, int y, int value, int scale, boolean right, boolean centred) {
        Image image = Image.createImage(240, 320);
        Graphics g = image.getGraphics();
        // Black ground and white ink, so lit means not black.
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0xFFFFFF);
        GameRenderer.drawNumber(g, font, x, y, value, scale, right, centred);
        return image;
    }

    /** Which pixels of the area are lit. */
    private static boolean[] lit(Image image, int x, int y, int w, int h) {
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, x, y, w, h);
        boolean[] on = new boolean[rgb.length];
        for (int i = 0; i < rgb.length; i++) {
            // The alpha byte is masked off; any colour other than black counts as lit.
            on[i] = (rgb[i] & 0xFFFFFF) != 0;
        }
        return on;
    }

    /** The lit pixels' box: left, top, right, bottom. */
    private static int[] box(Image image) {
        boolean[] on = lit(image, 0, 0, 240, 320);
        // Starts inverted so the first lit pixel sets all four; with nothing lit it stays 240,
        // 320, -1, -1.
        int[] b = {240, 320, -1, -1};
        for (int i = 0; i < on.length; i++) {
            if (on[i]) {
                // Row-major in a 240-wide image: index 481 is x 1, y 2.
                int x = i % 240, y = i / 240;
                b[0] = Math.min(b[0], x);
                b[1] = Math.min(b[1], y);
                b[2] = Math.max(b[2], x);
                b[3] = Math.max(b[3], y);
            }
        }
        return b;
    }
}
