/*
 * Drives one short-lived visual effect chosen by the mode field: 3 is rising text, 4 a one-shot
 * animation, and 1 and 2 a point moving toward a fixed target. update sets mode back to 0 when the
 * effect ends. Callers start an effect with showText, showSprite or startEffect, then call update
 * and render each frame.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class SpriteEffect {
  private final byte kind;
  public byte mode;
  GameScreen game;
  private AnimationLoader resources;
  private int x;
  private int y;
  private int id;
  private int seqCount;
  private short frame;
  private short tick;
  private int totalTicks;
  private String text;
  private int width;
  private byte timer;
  private byte duration;
  private int startX;
  private int startY;

  public SpriteEffect(AnimationLoader resources, GameScreen game) {
    kind = 2;
    this.game = game;
    mode = 0;
    this.resources = resources;
  }

  /**
   * The text lasts six updates and rises 2 pixels per update, 12 pixels in all.
   */
  public void showText(String msg, int posX, int posY, int maxWidth, boolean flag) {
    mode = 3;
    text = msg;
    x = posX;
    y = posY;
    width = maxWidth;
    timer = duration = 6;
  }

  /**
   * Resolves the type and action to an animation through the loader, and keeps its frame count so
   * update knows when to stop.
   */
  public void showSprite(short type, int action, int posX, int posY) {
    mode = 4;
    id = resources.typeIndex(type);
    seqCount = resources.actionIndex(id, action);
    totalTicks = resources.frameCount(id, seqCount);
    frame = tick = 0;
    x = posX;
    y = posY;
  }

  /**
   * A type other than 1 or 2 leaves the mode unchanged, but the position, frame and five-update
   * timer are still reset.
   */
  public void startEffect(short type, int posX, int posY) {
    if (type == 1) {
      mode = 1;
    } else if (type == 2) {
      mode = 2;
    }
    frame = tick = 0;
    x = posX;
    y = posY;
    startX = posX;
    startY = posY;
    timer = duration = 5;
  }

  public void update() {
    if (mode == 3) {
      if (timer == 0) {
        mode = 0;
      } else {
        y -= 2;
        timer -= 1;
      }
    } else if (mode == 4) {
      tick += 1;
      frame = resources.findFrameByTime(id, seqCount, tick);
      if (frame >= totalTicks - 1) {
        mode = 0;
      }
    } else {
      timer -= 1;
      if (timer == 0) {
        mode = 0;
      } else if (mode == 2) {
        // Move a quarter step per tick towards the fixed target point
        x = startX + ((duration - timer) * (68 - startX) >> 2);
        y = startY + ((duration - timer) * (18 - startY) >> 2);
      } else if (mode == 1) {
        // With a startX of 150, the first update gives 150 + (1 * 16 >> 2) = 154 and the fourth
        // gives 150 + (4 * 16 >> 2) = 166, the target. The fifth update ends the effect.
        x = startX + ((duration - timer) * (166 - startX) >> 2);
        y = startY + ((duration - timer) * (18 - startY) >> 2);
      }
    }
  }

  /**
   * Subtracts the origin to turn world positions into screen positions. An animation placed at
   * exactly (0, 0) is drawn there without that shift.
   */
  public void render(Graphics g, int originX, int originY) {
    if (mode == 3) {
      g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      g.setClip(0, 0, 176, 208);
      GraphicsUtil.drawOutlinedString(g, text, x - originX, y - originY, 33, 16777215, width);
    } else {
      if (mode == 4) {
        if (x == 0 && y == 0) {
          resources.drawFrame(g, x, y, id, seqCount, frame);
        } else {
          resources.drawFrame(g, x - originX, y - originY, id, seqCount, frame);
        }
      } else if (mode == 1) {
        g.setClip(x, y, 16, 16);
      } else if (mode == 2) {}
    }
  }
}
