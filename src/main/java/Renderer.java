import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Renderer {

    private static Graphics graphics = null;
    private static int anchorFlags = Graphics.TOP | Graphics.LEFT;
    private static final CacheEntry tempHolder = new CacheEntry();
    private static int savedClipX;
    private static int savedClipY;
    private static int savedClipWidth;
    private static int savedClipHeight;
    public static BitmapEntry font = null;

    public static Graphics setGraphics(Graphics g) {
        Graphics previous = graphics;
        graphics = g;
        return previous;
    }

    public static Graphics getGraphics() {
        return graphics;
    }

    public static void drawImage(CacheEntry entry, int x, int y) {
        graphics.drawImage((Image) entry.data, x, y, anchorFlags);
    }

    private static void drawImageTile(Image image, int x, int y, int width, int height, int posX, int posY) {
        tempHolder.data = image;
        drawTransformedImage(tempHolder, x, y, width, height, 0, posX, posY);
        tempHolder.data = null;
    }

    // Draws a w*h region of the image at (x, y) to (posX, posY); modes 1-7 mirror and
    // rotate it pixel by pixel through the clip.
    public static void drawTransformedImage(CacheEntry entry, int x, int y, int w, int h, int mode, int posX, int posY) {
        Image image = (Image) entry.data;
        switch (mode) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                savedClipX = graphics.getClipX();
                savedClipY = graphics.getClipY();
                savedClipWidth = graphics.getClipWidth();
                savedClipHeight = graphics.getClipHeight();
                if (posX >= savedClipX + savedClipWidth
                        || posY >= savedClipY + savedClipHeight
                        || savedClipX >= posX + (mode < 4 ? w : h)
                        || savedClipY >= posY + (mode < 4 ? h : w)) {
                    return;
                }
                break;
            default:
                break;
        }
        int clipX = 0;
        int clipY = 0;
        int clipW = 0;
        int clipH = 0;
        switch (mode) {
            case 0:
            case 1:
            case 2:
            case 3:
                graphics.clipRect(posX, posY, w, h);
                clipX = graphics.getClipX();
                clipY = graphics.getClipY();
                clipW = graphics.getClipWidth();
                clipH = graphics.getClipHeight();
                break;
            case 4:
            case 5:
            case 6:
            case 7:
                graphics.clipRect(posX, posY, h, w);
                clipX = graphics.getClipX();
                clipY = graphics.getClipY();
                clipW = graphics.getClipWidth();
                clipH = graphics.getClipHeight();
                break;
            default:
                break;
        }
        switch (mode) {
            case 0:
                graphics.drawImage(image, posX - x, posY - y, anchorFlags);
                break;
            case 1: {
                int dx = posX - x;
                int dy = posY - y - h + 1;
                int limit = clipY + clipH;
                int cursor = clipY;
                for (int k = clipY - posY; k < h && cursor < limit; cursor++) {
                    graphics.clipRect(posX, cursor, w, 1);
                    graphics.drawImage(image, dx, dy + (k << 1), anchorFlags);
                    graphics.setClip(clipX, clipY, clipW, clipH);
                    k++;
                }
                break;
            }
            case 2: {
                int dx = posX - x - w + 1;
                int dy = posY - y;
                int limit = clipX + clipW;
                int cursor = clipX;
                for (int k = clipX - posX; k < w && cursor < limit; cursor++) {
                    graphics.clipRect(cursor, posY, 1, h);
                    graphics.drawImage(image, dx + (k << 1), dy, anchorFlags);
                    graphics.setClip(clipX, clipY, clipW, clipH);
                    k++;
                }
                break;
            }
            case 3: {
                int dx = posX - x - w + 1;
                int dy = posY - y - h + 1;
                int limitX = clipX + clipW;
                int limitY = clipY + clipH;
                int cursorX = clipX;
                for (int col = clipX - posX; col < w && cursorX < limitX; cursorX++) {
                    int px = dx + (col << 1);
                    int cursorY = clipY;
                    for (int row = clipY - posY; row < h && cursorY < limitY; cursorY++) {
                        graphics.clipRect(cursorX, cursorY, 1, 1);
                        graphics.drawImage(image, px, dy + (row << 1), anchorFlags);
                        graphics.setClip(clipX, clipY, clipW, clipH);
                        row++;
                    }
                    col++;
                }
                break;
            }
            case 4: {
                int dx = posX - x;
                int dy = posY - y;
                int limitX = clipX + clipW;
                int limitY = clipY + clipH;
                int cursorY = clipY;
                for (int k = clipY - posY; k < w && cursorY < limitY; cursorY++) {
                    int px = dx - k;
                    int py = dy + k;
                    int cursorX = clipX;
                    for (int guard = clipX - posX; guard < h && cursorX < limitX; cursorX++) {
                        graphics.clipRect(cursorX, cursorY, 1, 1);
                        graphics.drawImage(image, px++, py--, anchorFlags);
                        graphics.setClip(clipX, clipY, clipW, clipH);
                        guard++;
                    }
                    k++;
                }
                break;
            }
            case 5: {
                int dx = posX - x;
                int dy = posY - y - h + 1;
                int limitX = clipX + clipW;
                int limitY = clipY + clipH;
                int cursorY = clipY;
                for (int k = clipY - posY; k < w && cursorY < limitY; cursorY++) {
                    int px = dx - k;
                    int py = dy + k;
                    int cursorX = clipX;
                    for (int guard = clipX - posX; guard < h && cursorX < limitX; cursorX++) {
                        graphics.clipRect(cursorX, cursorY, 1, 1);
                        graphics.drawImage(image, px++, py++, anchorFlags);
                        graphics.setClip(clipX, clipY, clipW, clipH);
                        guard++;
                    }
                    k++;
                }
                break;
            }
            case 6: {
                int dx = posX - x - w + 1;
                int dy = posY - y;
                int limitX = clipX + clipW;
                int limitY = clipY + clipH;
                int cursorY = clipY;
                for (int k = clipY - posY; k < w && cursorY < limitY; cursorY++) {
                    int px = dx + k;
                    int py = dy + k;
                    int cursorX = clipX;
                    for (int guard = clipX - posX; guard < h && cursorX < limitX; cursorX++) {
                        graphics.clipRect(cursorX, cursorY, 1, 1);
                        graphics.drawImage(image, px++, py--, anchorFlags);
                        graphics.setClip(clipX, clipY, clipW, clipH);
                        guard++;
                    }
                    k++;
                }
                break;
            }
            case 7: {
                int dx = posX - x - w + 1;
                int dy = posY - y - h + 1;
                int limitX = clipX + clipW;
                int limitY = clipY + clipH;
                int cursorY = clipY;
                for (int k = clipY - posY; k < w && cursorY < limitY; cursorY++) {
                    int px = dx + k;
                    int py = dy + k;
                    int cursorX = clipX;
                    for (int guard = clipX - posX; guard < h && cursorX < limitX; cursorX++) {
                        graphics.clipRect(cursorX, cursorY, 1, 1);
                        graphics.drawImage(image, px++, py++, anchorFlags);
                        graphics.setClip(clipX, clipY, clipW, clipH);
                        guard++;
                    }
                    k++;
                }
                break;
            }
            default:
                break;
        }
        switch (mode) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
                break;
            default:
                break;
        }
    }

    // Stores a big-endian checksum of the payload (length at bytes 35-36, data from 41) right after it.
    public static final void writeChecksum(byte[] bytes, int offset) {
        int len = ((bytes[35] & 255) << 8) + (bytes[36] & 255);
        int checksum = Checksum.updateCrc(1269336405, bytes, 41, len);
        len += 41;
        bytes[len++] = (byte) (checksum >> 24);
        bytes[len++] = (byte) (checksum >> 16);
        bytes[len++] = (byte) (checksum >> 8);
        bytes[len] = (byte) checksum;
    }

    // Builds an 8-pixel-wide dithered gradient strip between two colours.
    public static Image createGradientImage(int size, int startColor, int endColor, boolean vertical) {
        if (size < 1) {
            size = 1;
        }
        Image image;
        if (vertical) {
            image = Image.createImage(8, size);
        } else {
            image = Image.createImage(size, 8);
        }
        if (image == null) {
            return null;
        }
        Graphics graphics = image.getGraphics();
        int r1 = startColor & 0xf80000;
        int r2 = endColor & 0xf80000;
        int g1 = (startColor << 8) & 0xf80000;
        int g2 = (endColor << 8) & 0xf80000;
        int b1 = (startColor << 16) & 0xf80000;
        int b2 = (endColor << 16) & 0xf80000;
        int dr = (r2 - r1) / size;
        int dg = (g2 - g1) / size;
        int db = (b2 - b1) / size;
        int step = 0;
        while (step < size) {
            int color;
            int altColor = color = (r1 >> 16) << 16 | (g1 >> 16) << 8 | (b1 >> 16);
            if ((step & 1) == 0) {
                color += 263172;
            } else {
                altColor += 263172;
            }
            if (vertical) {
                graphics.setColor(color);
                graphics.fillRect(0, step, 8, 1);
                graphics.setColor(altColor);
                graphics.fillRect(1, step, 1, 1);
                graphics.fillRect(3, step, 1, 1);
                graphics.fillRect(5, step, 1, 1);
                graphics.fillRect(7, step, 1, 1);
            } else {
                graphics.setColor(color);
                graphics.fillRect(step, 0, 1, 8);
                graphics.setColor(altColor);
                graphics.fillRect(step, 1, 1, 1);
                graphics.fillRect(step, 3, 1, 1);
                graphics.fillRect(step, 5, 1, 1);
                graphics.fillRect(step, 7, 1, 1);
            }
            step++;
            r1 += dr;
            g1 += dg;
            b1 += db;
        }
        return image;
    }

    public static int measureText(char[] text, int offset, int length) {
        return font.stringWidth(text, offset, length);
    }

    public static int getLineHeight() {
        return font.lineHeight;
    }

    public static void drawText(char[] text, int offset, int length, int x, int y) {
        if (length <= 0) {
            return;
        }
        BitmapEntry bitmap = font;
        int lineY = y;
        int penX = x;
        int index = offset;
        int startX = penX;
        for (int remaining = length; remaining > 0; remaining--) {
            char c;
            switch (c = text[index]) {
                case '\u0003':
                    c = ' ';
                    break;
                case '\n':
                    penX = startX;
                    lineY += bitmap.lineHeight;
                    break;
                case '\u00ad':
                    // a soft hyphen is only shown at the end of a line
                    if (remaining != 1 && text[index + 1] != '\n') {
                        break;
                    }
                    c = '-';
                    break;
                default:
                    break;
            }
            int code = c & 255;
            byte width;
            if ((width = bitmap.charWidths[code + 256]) != 0) {
                byte height;
                if ((height = bitmap.charWidths[code + 512]) > 0) {
                    byte offsetY = bitmap.charWidths[code];
                    byte srcX = bitmap.charWidths[code + 768];
                    int srcY = bitmap.charWidths[code + 1024] & 255;
                    Image image;
                    drawImageTile(image = bitmap.glyphs[code >> bitmap.shift], srcX, srcY, width, height, penX, lineY + offsetY);
                    if (bitmap.extraSpacing) {
                        penX++;
                        drawImageTile(image, srcX, srcY, width, height, penX, lineY + offsetY);
                    }
                }
                penX += width + 1;
            }
            index++;
        }
    }
}
