// Stand-in support code (not from the product): the media the real servers would host — album,
// artist, banner and category images, the login server's captcha picture and tone previews.
// Everything is generated: plain placeholder PNGs and silent MP3s.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Generates placeholder PNGs (one solid colour with one lighter circle), captcha PNGs (dark digits
 * on a light background) and silent MPEG-1 Layer III previews, without java.awt.
 */
final class Media {

    /** Background colours of the placeholders, chosen by the image name. */
    private static final int[] PALETTE = {
            0x1E88E5, 0xE53935, 0x43A047, 0xFB8C00, 0x8E24AA, 0x00897B, 0x6D4C41, 0x3949AB
    };

    /** 5x7 bitmaps of the digits 0-9, one row per string. */
    private static final String[][] DIGITS = {
            {"01110", "10001", "10011", "10101", "11001", "10001", "01110"},
            {"00100", "01100", "00100", "00100", "00100", "00100", "01110"},
            {"01110", "10001", "00001", "00010", "00100", "01000", "11111"},
            {"11110", "00001", "00001", "01110", "00001", "00001", "11110"},
            {"00010", "00110", "01010", "10010", "11111", "00010", "00010"},
            {"11111", "10000", "11110", "00001", "00001", "10001", "01110"},
            {"00110", "01000", "10000", "11110", "10001", "10001", "01110"},
            {"11111", "00001", "00010", "00100", "01000", "01000", "01000"},
            {"01110", "10001", "10001", "01110", "10001", "10001", "01110"},
            {"01110", "10001", "10001", "01111", "00001", "00010", "01100"}
    };

    /** 128 kbit/s, 44.1 kHz, joint stereo, no CRC, no padding: 417 bytes per frame. */
    private static final byte[] MP3_FRAME_HEADER = {(byte) 0xFF, (byte) 0xFB, (byte) 0x90, (byte) 0x64};
    private static final int MP3_FRAME_BYTES = 417;
    private static final double MP3_FRAME_SECONDS = 1152.0 / 44100.0;

    private Media() {
    }

    /** A width x height placeholder: a colour picked from the name, with a lighter centred circle. */
    static byte[] placeholderPng(String name, int width, int height) {
        int background = PALETTE[(name.hashCode() & 0x7fffffff) % PALETTE.length];
        int circle = lighten(background);
        int[] pixels = new int[width * height];
        double cx = width / 2.0;
        double cy = height / 2.0;
        double r = Math.min(width, height) / 3.0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                double dx = x + 0.5 - cx;
                double dy = y + 0.5 - cy;
                pixels[y * width + x] = dx * dx + dy * dy <= r * r ? circle : background;
            }
        }
        return png(width, height, pixels);
    }

    /** The digits of text drawn dark on a light background, each digit 5x7 cells of 4 pixels. */
    static byte[] captchaPng(String text) {
        int scale = 4;
        int pad = 8;
        int width = pad * 2 + text.length() * 6 * scale;
        int height = pad * 2 + 7 * scale;
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = 0xF2F2F2;
        }
        for (int c = 0; c < text.length(); c++) {
            String[] glyph = DIGITS[text.charAt(c) - '0'];
            int left = pad + c * 6 * scale;
            int top = pad + (c % 2 == 0 ? -2 : 2);
            for (int gy = 0; gy < 7; gy++) {
                for (int gx = 0; gx < 5; gx++) {
                    if (glyph[gy].charAt(gx) != '1') {
                        continue;
                    }
                    for (int py = 0; py < scale; py++) {
                        for (int px = 0; px < scale; px++) {
                            int x = left + gx * scale + px;
                            int y = top + gy * scale + py;
                            if (y >= 0 && y < height) {
                                pixels[y * width + x] = 0x263238;
                            }
                        }
                    }
                }
            }
        }
        return png(width, height, pixels);
    }

    /** A silent MP3 of about the given length: frames of the fixed header followed by zero bytes. */
    static byte[] silentMp3(int seconds) {
        int frames = Math.max(1, (int) Math.round(seconds / MP3_FRAME_SECONDS));
        byte[] mp3 = new byte[frames * MP3_FRAME_BYTES];
        for (int f = 0; f < frames; f++) {
            System.arraycopy(MP3_FRAME_HEADER, 0, mp3, f * MP3_FRAME_BYTES, MP3_FRAME_HEADER.length);
        }
        return mp3;
    }

    /**
     * Length in whole seconds of an MPEG-1 Layer III file, from the bit rate of its first frame
     * header and the byte count; 0 when no frame header is found.
     */
    static int mp3Seconds(byte[] data) {
        int[] kbps = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0};
        int start = 0;
        if (data.length > 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3') {
            start = 10 + ((data[6] & 0x7f) << 21 | (data[7] & 0x7f) << 14 | (data[8] & 0x7f) << 7 | (data[9] & 0x7f));
        }
        for (int i = start; i + 2 < data.length; i++) {
            if ((data[i] & 0xff) == 0xff && (data[i + 1] & 0xfe) == 0xfa) {
                int rate = kbps[(data[i + 2] >> 4) & 0x0f];
                if (rate > 0) {
                    return (int) ((data.length - i) * 8L / (rate * 1000L));
                }
            }
        }
        return 0;
    }

    private static int lighten(int rgb) {
        int r = (rgb >> 16) & 0xff;
        int g = (rgb >> 8) & 0xff;
        int b = rgb & 0xff;
        return ((r + (255 - r) / 2) << 16) | ((g + (255 - g) / 2) << 8) | (b + (255 - b) / 2);
    }

    /** Encodes RGB pixels as an 8-bit truecolour PNG. */
    private static byte[] png(int width, int height, int[] pixels) {
        byte[] raw = new byte[height * (1 + width * 3)];
        int i = 0;
        for (int y = 0; y < height; y++) {
            raw[i++] = 0;
            for (int x = 0; x < width; x++) {
                int p = pixels[y * width + x];
                raw[i++] = (byte) (p >> 16);
                raw[i++] = (byte) (p >> 8);
                raw[i++] = (byte) p;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!deflater.finished()) {
            compressed.write(buf, 0, deflater.deflate(buf));
        }
        deflater.end();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(out);
            data.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream h = new DataOutputStream(ihdr);
            h.writeInt(width);
            h.writeInt(height);
            h.write(new byte[] {8, 2, 0, 0, 0});
            chunk(data, "IHDR", ihdr.toByteArray());
            chunk(data, "IDAT", compressed.toByteArray());
            chunk(data, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(DataOutputStream out, String type, byte[] content) throws IOException {
        byte[] typeBytes = type.getBytes("US-ASCII");
        out.writeInt(content.length);
        out.write(typeBytes);
        out.write(content);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(content);
        out.writeInt((int) crc.getValue());
    }
}
