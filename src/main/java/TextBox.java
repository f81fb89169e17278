/*
 * Wraps a string into lines and pages that fit a fixed box, and draws one page, optionally sliding
 * to another. setText scans the text once, breaking on width, on "/n" and on "/p". It records each
 * line's first and last character index in charBounds and each page's first row in lineStarts.
 * breakLine is its helper for ending a line and, when the rows fill the box, a page. paint only
 * reads those arrays, so any change of font or size goes through relayout, which redoes the wrap.
 * Rows sit the font height plus 2 pixels apart.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextBox {
    private String text;
    private int length;
    /**
     * Change these through setSize so the wrap is redone; assigning them directly leaves the
     * layout stale.
     */
    int width;
    int height;
    private Font font;
    private int rowCount;
    private int maxLineWidth;
    private int pageCount;
    /**
     * Entry p is the first row of page p, so page p holds rows lineStarts[p] up to lineStarts[p +
     * 1] - 1.
     */
    private int[] lineStarts;
    /**
     * Row r spans text indices charBounds[2r] to charBounds[2r + 1], both inclusive; paint adds 1
     * to the end for substring.
     */
    private int[] charBounds;
    /**
     * Scan state shared by setText and breakLine during one layout.
     */
    private int lineWidth;
    private int wordLength;
    private int wordWidth;
    private int charIndex;
    private int lineRows;
    private int totalRows;
    private int boundIndex;
    private int lineIndex;

    public TextBox() {
        // The font must be set before setSize, since relayout reads its height; text is still
        // null, so no wrap happens yet.
        this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        this.setSize(176, 208);
    }

    public void release() {
        this.text = null;
        this.lineStarts = null;
        this.charBounds = null;
    }

    private void relayout() {
        // Below 24 by 22 the old line width and row count are kept. Example: width 176 and height
        // 208 with a font height of 16 give lines up to 172 wide and 208 / 18 = 11 rows.
        if (this.width >= 24 && this.height >= 22) {
            this.maxLineWidth = this.width - 4;
            this.rowCount = this.height / (this.font.getHeight() + 2);
            if (this.text != null) {
                this.setText(this.text);
            }
        } else {
            System.out.println("TextBox create failed: size too small.");
        }

    }

    // Ends the current line; skip is 1 when the break comes from a "/n" marker so it is left out of the line.
    private void breakLine(int skip) {
        ++this.lineRows;
        this.lineWidth = 0;
        // With skip 0 the line ends at charIndex; with skip 1 the cursor sits on the n of "/n", so
        // the line ends before the slash. Either way the next line starts after charIndex.
        this.charBounds[++this.boundIndex] = this.charIndex - (skip << 1);
        this.charBounds[++this.boundIndex] = this.charIndex + 1;
        // A full page records the running row total as the next page's first row, so page 1 of an
        // 11-row box starts at row 11.
        if (this.lineRows == this.rowCount) {
            ++this.pageCount;
            this.totalRows += this.lineRows;
            this.lineStarts[++this.lineIndex] = this.totalRows;
            this.lineRows = 0;
        }

    }

    /**
     * Wraps text into lines and pages, storing for each line a start and end index in charBounds
     * and for each page its first row in lineStarts. Empty text leaves length 0, which paint
     * skips, and one page with no rows.
     */
    public void setText(String newText) {
        this.text = newText;
        this.length = newText.length();
        if (this.length == 0) {
            this.pageCount = 0;
            this.lineStarts = new int[2];
        } else {
            // Sized from the text length; each stored line takes two entries of charBounds.
            this.lineStarts = new int[this.length + 1];
            this.charBounds = new int[this.length << 1];
            this.charIndex = 0;
            this.wordLength = 0;
            this.wordWidth = 0;
            this.lineWidth = 0;
            this.lineRows = 0;
            this.totalRows = 0;
            this.boundIndex = 0;
            this.lineIndex = 0;
            this.lineStarts[this.lineIndex] = 0;
            this.charBounds[this.boundIndex] = 0;
            this.pageCount = 0;

            while (true) {
                while (true) {
                    // Handles one character per pass unless a word is taken whole. Letters are the
                    // characters from A to z in char order, which also takes in the six marks
                    // between Z and a.
                    while (this.charIndex < this.length) {
                        String ch = newText.substring(this.charIndex, this.charIndex + 1);
                        int i;
                        String next;
                        if (ch.compareTo("A") >= 0 && ch.compareTo("z") <= 0) {
                            this.wordLength = 1;

                            while (this.charIndex + this.wordLength < this.length && newText.substring(this.charIndex + this.wordLength, this.charIndex + this.wordLength + 1).compareTo("A") >= 0 && newText.substring(this.charIndex + this.wordLength, this.charIndex + this.wordLength + 1).compareTo("z") <= 0) {
                                ++this.wordLength;
                            }

                            this.wordWidth = this.font.substringWidth(newText, this.charIndex, this.wordLength);
                            // A word wider than a whole line is split character by character,
                            // breaking wherever the next character would not fit.
                            if (this.wordWidth > this.maxLineWidth) {
                                for(i = 0; i < this.wordLength; ++i) {
                                    next = newText.substring(this.charIndex, this.charIndex + 1);
                                    this.wordWidth = this.font.stringWidth(next);
                                    if (this.lineWidth + this.wordWidth > this.maxLineWidth) {
                                        // The break goes before this character, which opens the
                                        // next line.
                                        --this.charIndex;
                                        this.breakLine(0);
                                        ++this.charIndex;
                                        this.lineWidth = this.wordWidth;
                                    } else {
                                        this.lineWidth += this.wordWidth;
                                    }

                                    ++this.charIndex;
                                }
                            } else if (this.lineWidth + this.wordWidth > this.maxLineWidth) {
                                --this.charIndex;
                                this.breakLine(0);
                                this.charIndex += this.wordLength;
                                this.lineWidth = this.wordWidth;
                            } else {
                                this.charIndex += this.wordLength;
                                this.lineWidth += this.wordWidth;
                            }
                        } else if (ch.equals("/")) {
                            // "/n" breaks the line, "/p" breaks the page
                            ++this.charIndex;
                            if (this.charIndex < this.length) {
                                next = newText.substring(this.charIndex, this.charIndex + 1);
                                if (next.equals("n")) {
                                    // A "/n" or "/p" at the very end is dropped: the cursor steps
                                    // back to the slash and the scan stops, so for "ab/n" the last
                                    // line ends at index 1.
                                    if (this.charIndex == this.length - 1) {
                                        --this.charIndex;
                                        break;
                                    }

                                    this.breakLine(1);
                                } else if (next.equals("p")) {
                                    if (this.charIndex == this.length - 1) {
                                        --this.charIndex;
                                        break;
                                    }

                                    // Like breakLine(1), but the page ends here however few rows
                                    // it has.
                                    ++this.lineRows;
                                    this.lineWidth = 0;
                                    this.charBounds[++this.boundIndex] = this.charIndex - 2;
                                    this.charBounds[++this.boundIndex] = this.charIndex + 1;
                                    ++this.pageCount;
                                    this.totalRows += this.lineRows;
                                    this.lineStarts[++this.lineIndex] = this.totalRows;
                                    this.lineRows = 0;
                                } else {
                                    // For any other character after a slash, the slash is measured
                                    // as an ordinary character, and the cursor then moves on to
                                    // the following character, which the next pass handles.
                                    --this.charIndex;
                                    this.lineWidth += this.font.stringWidth("/");
                                    if (this.lineWidth >= this.maxLineWidth) {
                                        if (this.lineWidth > this.maxLineWidth) {
                                            --this.charIndex;
                                        }

                                        this.breakLine(0);
                                    }
                                }

                                ++this.charIndex;
                            }
                        } else {
                            this.lineWidth += this.font.stringWidth(ch);
                            // Reaching the width exactly keeps the character on this line. Passing
                            // it steps the cursor back, so the line ends before the character and
                            // the next line starts with it and measures it again.
                            if (this.lineWidth >= this.maxLineWidth) {
                                if (this.lineWidth > this.maxLineWidth) {
                                    --this.charIndex;
                                }

                                this.breakLine(0);
                            }

                            ++this.charIndex;
                        }
                    }

                    // Closes the last, partly filled line and its page. For example, 13 rows in an
                    // 11-row box end with a second page of 2 rows, giving lineStarts 0, 11, 13.
                    if (this.lineRows != 0 || this.lineWidth != 0) {
                        ++this.pageCount;
                        this.totalRows += this.lineRows + 1;
                        // The last line ends at the character before the cursor, which here is the
                        // text length unless a trailing marker was dropped.
                        this.charBounds[++this.boundIndex] = this.charIndex - 1;
                        this.lineStarts[++this.lineIndex] = this.totalRows;
                    }

                    return;
                }
            }
        }
    }

    /**
     * Changing the font rewraps the current text, since both line widths and rows per page depend
     * on it.
     */
    public void setFont(Font font) {
        this.font = font;
        this.relayout();
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        this.relayout();
    }

    /**
     * At least 1, so empty text still reports one page.
     */
    public int getPageCount() {
        return Math.max(1, this.pageCount);
    }

    public int getPageHeight(int page) {
        // Pixel height of a page's rows; in the empty-text layout every entry is 0, so page 0
        // gives 0.
        return (this.font.getHeight() + 2) * (this.lineStarts[page + 1] - this.lineStarts[page]);
    }

    /**
     * For the vertical directions 0 and 2 this is the leftover strip below the last full row, e.g.
     * 208 % 18 = 10; horizontal slides need none.
     */
    public int getVerticalOffset(int direction) {
        switch(direction) {
            case 0:
            case 2:
                return this.height % (this.font.getHeight() + 2);
            case 1:
            case 3:
            default:
                return 0;
        }
    }

    /**
     * Draws page and, while nextPage is a valid page, also slides it in: step out of steps sets
     * how far page has moved, and nextPage follows from the opposite edge. Direction 0 moves up, 1
     * right, 2 down and 3 left. A negative outlineColor draws plain text; otherwise
     * drawOutlinedString uses both colours. centered places the rows in the vertical middle of the
     * box instead of from the top. steps must not be 0 while sliding.
     */
    public void paint(Graphics graphics, int x, int y, int color, int outlineColor, int page, int nextPage, int step, int steps, int direction, boolean clip, boolean centered) {
        if (this.text != null) {
            if (this.length != 0) {
                // A page at or past pageCount prints a message and draws nothing.
                if (page >= this.pageCount) {
                    System.out.println("TextBox page over flow:" + (page + 1) + "/" + this.pageCount);
                } else {
                    graphics.setColor(color);
                    graphics.setFont(this.font);
                    if (clip) {
                        // The clip is one pixel wider on each side than the box and stays in place
                        // after paint returns.
                        graphics.setClip(x - 1, y, this.width + 2, this.height);
                    }

                    int offsetX = 0;
                    int offsetY = 0;
                    int nextOffsetX = 0;
                    int nextOffsetY = 0;

                    int line;
                    // Rows are always drawn at the horizontal middle of the box, x + width / 2.
                    for(line = 0; line < this.lineStarts[page + 1] - this.lineStarts[page]; ++line) {
                        // An out-of-range nextPage, including -1, draws only page, with no
                        // offsets.
                        if (nextPage > -1 && nextPage < this.pageCount) {
                            // Since step and steps do not change, a step past steps returns on the
                            // first row and draws nothing.
                            if (step > steps) {
                                System.out.println("TextBox index error:" + step + "/" + steps);
                                return;
                            }

                            // Example with height 208, steps 4, step 1 and direction 0: centred
                            // rows move up 52 and the next page sits 156 below. Otherwise the
                            // slide covers the 198 full-row pixels, giving -49 and 149.
                            switch(direction) {
                                case 0:
                                    if (centered) {
                                        offsetY = -(this.height * step / steps);
                                        nextOffsetY = this.height + offsetY;
                                    } else {
                                        offsetY = -((this.height - this.getVerticalOffset(direction)) * step / steps);
                                        nextOffsetY = this.height + offsetY - this.getVerticalOffset(direction);
                                    }
                                    break;
                                case 1:
                                    offsetX = this.width * step / steps;
                                    nextOffsetX = -this.width + offsetX;
                                    break;
                                case 2:
                                    if (centered) {
                                        offsetY = this.height * step / steps;
                                        nextOffsetY = -this.height + offsetY;
                                    } else {
                                        offsetY = (this.height - this.getVerticalOffset(direction)) * step / steps;
                                        nextOffsetY = -this.height + offsetY + this.getVerticalOffset(direction);
                                    }
                                    break;
                                case 3:
                                    offsetX = -(this.width * step / steps);
                                    nextOffsetX = this.width + offsetX;
                                    break;
                                default:
                                    System.out.println("TextBox direct error:" + direction);
                                    return;
                            }

                            // Centred rows start at half the unused height: 3 rows of 18 in a
                            // 208-pixel box start 77 below y.
                            if (outlineColor < 0) {
                                if (centered) {
                                    graphics.drawString(this.text.substring(this.charBounds[line + this.lineStarts[page] << 1], this.charBounds[(line + this.lineStarts[page] << 1) + 1] + 1), x + (this.width >> 1) + offsetX, y + (this.height - (this.lineStarts[page + 1] - this.lineStarts[page]) * (this.font.getHeight() + 2) >> 1) + line * (this.font.getHeight() + 2) + offsetY, 17);
                                } else {
                                    graphics.drawString(this.text.substring(this.charBounds[line + this.lineStarts[page] << 1], this.charBounds[(line + this.lineStarts[page] << 1) + 1] + 1), x + (this.width >> 1) + offsetX, y + line * (this.font.getHeight() + 2) + offsetY, 17);
                                }
                            } else if (centered) {
                                GraphicsUtil.drawOutlinedString(graphics, this.text.substring(this.charBounds[line + this.lineStarts[page] << 1], this.charBounds[(line + this.lineStarts[page] << 1) + 1] + 1), x + (this.width >> 1) + offsetX, y + (this.height - (this.lineStarts[page + 1] - this.lineStarts[page]) * (this.font.getHeight() + 2) >> 1) + line * (this.font.getHeight() + 2) + offsetY, 17, color, outlineColor);
                            } else {
                                GraphicsUtil.drawOutlinedString(graphics, this.text.substring(this.charBounds[line + this.lineStarts[page] << 1], this.charBounds[(line + this.lineStarts[page] << 1) + 1] + 1), x + (this.width >> 1) + offsetX, y + line * (this.font.getHeight() + 2) + offsetY, 17, color, outlineColor);
                            }
                        } else if (outlineColor < 0) {
                            if (centered) {
                                graphics.drawString(this.text.substring(this.charBounds[line + this.lineStarts[page] << 1], this.charBounds[(line + this.lineStarts[page] << 1) + 1] + 1), x + (this.width >> 1), y + (this.height - (this.lineStarts[page + 1] - this.lineStarts[page]) * (this.font.getHeight() + 2) >> 1) + line * (this.font.getHeight() + 2), 17);
                            } else {
                                graphics.drawString(this.text.substring(this.charBounds[line + this.lineStarts[page] << 1], this.charBounds[(line + this.lineStarts[page] << 1) + 1] + 1), x + (this.width >> 1), y + line * (this.font.getHeight() + 2), 17);
                            }
                        } else if (centered) {
                            GraphicsUtil.drawOutlinedString(graphics, this.text.substring(this.charBounds[line + this.lineStarts[page] << 1], this.charBounds[(line + this.lineStarts[page] << 1) + 1] + 1), x + (this.width >> 1), y + (this.height - (this.lineStarts[page + 1] - this.lineStarts[page]) * (this.font.getHeight() + 2) >> 1) + line * (this.font.getHeight() + 2), 17, color, outlineColor);
                        } else {
                            GraphicsUtil.drawOutlinedString(graphics, this.text.substring(this.charBounds[line + this.lineStarts[page] << 1], this.charBounds[(line + this.lineStarts[page] << 1) + 1] + 1), x + (this.width >> 1), y + line * (this.font.getHeight() + 2), 17, color, outlineColor);
                        }
                    }

                    // nextOffsetX and nextOffsetY come from the loop above, which sets them on
                    // each row of the current page.
                    if (nextPage > -1 && nextPage < this.pageCount && step <= steps) {
                        for(line = 0; line < this.lineStarts[nextPage + 1] - this.lineStarts[nextPage]; ++line) {
                            if (outlineColor < 0) {
                                if (centered) {
                                    graphics.drawString(this.text.substring(this.charBounds[line + this.lineStarts[nextPage] << 1], this.charBounds[(line + this.lineStarts[nextPage] << 1) + 1] + 1), x + (this.width >> 1) + nextOffsetX, y + (this.height - (this.lineStarts[nextPage + 1] - this.lineStarts[nextPage]) * (this.font.getHeight() + 2) >> 1) + line * (this.font.getHeight() + 2) + nextOffsetY, 17);
                                } else {
                                    graphics.drawString(this.text.substring(this.charBounds[line + this.lineStarts[nextPage] << 1], this.charBounds[(line + this.lineStarts[nextPage] << 1) + 1] + 1), x + (this.width >> 1) + nextOffsetX, y + line * (this.font.getHeight() + 2) + nextOffsetY, 17);
                                }
                            } else if (centered) {
                                GraphicsUtil.drawOutlinedString(graphics, this.text.substring(this.charBounds[line + this.lineStarts[nextPage] << 1], this.charBounds[(line + this.lineStarts[nextPage] << 1) + 1] + 1), x + (this.width >> 1) + nextOffsetX, y + (this.height - (this.lineStarts[nextPage + 1] - this.lineStarts[nextPage]) * (this.font.getHeight() + 2) >> 1) + line * (this.font.getHeight() + 2) + nextOffsetY, 17, color, outlineColor);
                            } else {
                                GraphicsUtil.drawOutlinedString(graphics, this.text.substring(this.charBounds[line + this.lineStarts[nextPage] << 1], this.charBounds[(line + this.lineStarts[nextPage] << 1) + 1] + 1), x + (this.width >> 1) + nextOffsetX, y + line * (this.font.getHeight() + 2) + nextOffsetY, 17, color, outlineColor);
                            }
                        }
                    }

                    // Before a downward slide starts, the page after page is drawn directly below
                    // the last full row, at height minus the leftover strip, e.g. 198 for a
                    // 208-pixel box with 18-pixel rows.
                    if (step == 0 && !centered && direction == 2 && page + 1 > -1 && page + 1 < this.pageCount) {
                        for(line = 0; line < this.lineStarts[page + 2] - this.lineStarts[page + 1]; ++line) {
                            if (outlineColor < 0) {
                                graphics.drawString(this.text.substring(this.charBounds[line + this.lineStarts[page + 1] << 1], this.charBounds[(line + this.lineStarts[page + 1] << 1) + 1] + 1), x + (this.width >> 1), y + line * (this.font.getHeight() + 2) + this.height + offsetY - this.getVerticalOffset(direction), 17);
                            } else {
                                GraphicsUtil.drawOutlinedString(graphics, this.text.substring(this.charBounds[line + this.lineStarts[page + 1] << 1], this.charBounds[(line + this.lineStarts[page + 1] << 1) + 1] + 1), x + (this.width >> 1), y + line * (this.font.getHeight() + 2) + this.height + offsetY - this.getVerticalOffset(direction), 17, color, outlineColor);
                            }
                        }
                    }

                }
            }
        }
    }
}
