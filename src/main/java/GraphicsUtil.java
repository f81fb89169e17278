/*
 * Static helpers for a 176x208 screen: a bounded random number, a rectangle overlap test, a
 * pulsing wave effect, a soft-key icon, outlined text and a nine-piece framed background. Two of
 * the helpers read shared GameCanvas state (random and frameCounter). Each drawing helper leaves
 * the Graphics clip changed: full screen after drawWaves, 16x16 after drawSoftKeyIcon, and the
 * target area after drawTiledBackground. Callers that draw afterwards should set their own clip
 * first.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsUtil {

    public static int randomInt(int p_num) {
        // A zero bound returns 0 here, because taking the remainder by zero would throw
        // ArithmeticException.
        if (p_num == 0) {
            return 0;
        }
        // The remainder is smaller in size than p_num, and abs makes it non-negative; for example,
        // nextInt() = -17 with p_num 5 gives -2, which becomes 2.
        return Math.abs(GameCanvas.random.nextInt() % p_num);
    }

    /**
     * Overlap test of two {x, y, width, height} rectangles.
     */
    public static byte collides(int[] p_sprite1, int[] p_sprite2) {

        if (p_sprite1 == null || p_sprite2 == null) {
            return 0;
        }

        // Doubling the difference in x and adding the width difference gives twice the distance
        // between the centres, so no halving is needed; for example, x 0, width 10 against x 8,
        // width 4 gives |-16+6| = 10 < 14, so the boxes overlap on x, while x 10 gives 14 < 14,
        // which is false, so boxes that only touch at an edge do not collide.
        if (Math.abs(((p_sprite1[0] - p_sprite2[0]) << 1) + p_sprite1[2]
            - p_sprite2[2]) < p_sprite1[2] + p_sprite2[2]) {
            if (Math
                .abs(((p_sprite1[1] - p_sprite2[1]) << 1) + p_sprite1[3]
                    - p_sprite2[3]) < p_sprite1[3] + p_sprite2[3]) {
                return 1;
            }

        }

        return 0;

    }

    public static void drawWaves(Graphics p_graphics, int p_x, int p_y,
        int p_type) {
        p_graphics.setClip(0, 0, 176, 208);
        // frameCounter & 7 cycles from 0 to 7, and its distance from 4 runs 4,3,2,1,0,1,2,3, so
        // the grey pulses between 191 (255-64) and 255.
        final int color = 255 - (Math.abs(4 - (GameCanvas.frameCounter & 7)) << 4);
        p_graphics.setColor(color, color, color);
        int i;
        switch (p_type) {
            case 0:
                // With offset d, the loop runs i from d up to 8-d, so it draws 1 line when d is 4
                // and 9 lines when d is 0; type 0 fans out to the right from (p_x, p_y+4), while
                // type 1 fans in to that height. Any other type draws nothing.
                for (i = Math.abs(4 - (GameCanvas.frameCounter & 7)); i < 9 - Math
                    .abs(4 - (GameCanvas.frameCounter & 7)); i++) {
                    p_graphics.drawLine(p_x, p_y + 4, p_x + 10, p_y + i);
                }
                break;
            case 1:
                for (i = Math.abs(4 - (GameCanvas.frameCounter & 7)); i < 9 - Math
                    .abs(4 - (GameCanvas.frameCounter & 7)); i++) {
                    p_graphics.drawLine(p_x, p_y + i, p_x + 10, p_y + 4);
                }
                break;

        }

    }

    public static void drawSoftKeyIcon(Graphics p_graphics, Image p_texture,
        int p_softKey) {
        p_graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        // A result of 1 from KeyUtil.invertFlag puts the icon in the bottom-right corner; any
        // other value puts it bottom-left.
        if (KeyUtil.invertFlag(p_softKey) == 1) {
            p_graphics.setClip(158, 190, 16, 16);
            // The image offset picks a 16-pixel column of the texture behind the clip: on the
            // right, a clip at 158 with the image at 94 shows columns 64-79, and on the left, a
            // clip at 2 with the image at -46 shows columns 48-63.
            p_graphics.drawImage(p_texture, 176 - 82, 190, 0);

        } else {
            p_graphics.setClip(2, 190, 16, 16);
            p_graphics.drawImage(p_texture, 20 - 66, 190, 0);
        }
    }

    /**
     * Four copies offset by 1 pixel form the outline, and the text colour is drawn last so it
     * stays on top.
     */
    public static void drawOutlinedString(Graphics p_graphics, String p_value,
        int p_x, int p_y, int p_flag, int p_textColor, int p_outlineColor) {
        p_graphics.setColor(p_outlineColor);
        p_graphics.drawString(p_value, p_x - 1, p_y, p_flag);
        p_graphics.drawString(p_value, p_x + 1, p_y, p_flag);
        p_graphics.drawString(p_value, p_x, p_y - 1, p_flag);
        p_graphics.drawString(p_value, p_x, p_y + 1, p_flag);

        p_graphics.setColor(p_textColor);
        p_graphics.drawString(p_value, p_x, p_y, p_flag);

    }

    /**
     * Fills the area with 32x32 pieces of the texture: corners, edges and middle.
     */
    public static void drawTiledBackground(Graphics p_graphics,
        Image p_texture, int p_x, int p_y, int p_width, int p_height) {
        final int tileWidth = 32;
        final int tileHeight = 32;

        // Without a texture, the whole screen is filled black, not only the requested area.
        if (p_texture == null) {
            p_graphics.setColor(0);
            p_graphics.fillRect(0, 0, 176, 208);
            return;
        }
        int i0;
        int i1;
        // The texture is read as a 3x3 grid of 32x32 pieces. Drawing offsets of 0, -32 and -64
        // pick the first, middle and last piece, and anchor 20 means TOP|LEFT. The first column
        // and first row always use the first piece.
        for (i0 = 0; i0 < p_width; i0 += tileWidth) {
            for (i1 = 0; i1 < p_height; i1 += tileHeight) {
                if (i0 == 0) {
                    if (i1 == 0) {
                        p_graphics.setClip(p_x + i0, p_y + i1, tileWidth,
                            tileHeight);
                        p_graphics.drawImage(p_texture, p_x + i0, p_y + i1, 20);

                    } else {
                        if (p_height - i1 <= tileHeight) {
                            p_graphics.setClip(p_x + i0, p_y + p_height
                                - tileHeight, tileWidth, tileHeight);
                            p_graphics.drawImage(p_texture, p_x + i0, p_y
                                + p_height - tileHeight - (tileHeight << 1), 20);

                        } else {
                            p_graphics.setClip(p_x + i0, p_y + i1, tileWidth,
                                tileHeight);
                            p_graphics.drawImage(p_texture, p_x + i0, p_y + i1
                                - tileHeight, 20);

                        }

                    }
                } else {
                    // The last column is pinned flush to the right edge, so a width that isn't a
                    // multiple of 32 overlaps the column before it instead of spilling past the
                    // area; for example, width 80 puts the right piece at x+48, which overlaps the
                    // middle tile drawn at x+32.
                    if (p_width - i0 <= tileWidth) {
                        if (i1 == 0) {
                            p_graphics.setClip(p_x + p_width - tileWidth, p_y
                                + i1, tileWidth, tileHeight);
                            p_graphics.drawImage(p_texture, p_x + p_width
                                - tileWidth - (tileWidth << 1), p_y + i1, 20);

                        } else {
                            if (p_height - i1 <= tileHeight) {
                                p_graphics.setClip(p_x + p_width - tileWidth,
                                    p_y + p_height - tileHeight, tileWidth,
                                    tileHeight);
                                p_graphics.drawImage(p_texture, p_x + p_width
                                    - tileWidth - (tileWidth << 1), p_y
                                    + p_height - tileHeight - (tileHeight << 1),
                                    20);

                            } else {
                                p_graphics.setClip(p_x + p_width - tileWidth,
                                    p_y + i1, tileWidth, tileHeight);
                                p_graphics.drawImage(p_texture, p_x + p_width
                                    - tileWidth - (tileWidth << 1), p_y + i1
                                    - tileHeight, 20);

                            }

                        }
                    } else {
                        if (i1 == 0) {
                            p_graphics.setClip(p_x + i0, p_y + i1, tileWidth,
                                tileHeight);
                            p_graphics.drawImage(p_texture, p_x + i0
                                - tileWidth, p_y + i1, 20);

                        } else {
                            if (p_height - i1 <= tileHeight) {
                                p_graphics.setClip(p_x + i0, p_y + p_height
                                    - tileHeight, tileWidth, tileHeight);
                                p_graphics.drawImage(p_texture, p_x + i0
                                    - tileWidth, p_y + p_height - tileHeight
                                    - (tileHeight << 1), 20);

                            } else {
                                p_graphics.setClip(p_x + i0, p_y + i1,
                                    tileWidth, tileHeight);
                                p_graphics.drawImage(p_texture,
                                    p_x + i0 - tileWidth, p_y + i1 - tileHeight,
                                    20);

                            }

                        }

                    }

                }

            }

        }
        // Narrows the clip to the filled area, so the later drawing the caller does stays inside
        // it.
        p_graphics.setClip(p_x, p_y, p_width, p_height);

    }

}
