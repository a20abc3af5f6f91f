// Stand-in for the app's backend API (a test and development double, not the real server).
package apiserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The files the app downloads, made in code: per lecture and quality an HLS media playlist with
 * a few AES-128 encrypted MPEG-TS chunks and their key; a PDF per attachment; a PNG per image.
 * Everything is derived from the ids, so the same URL always gives the same bytes (the downloader
 * compares lengths to resume).
 */
final class Media {

    /** Chunks per lecture playlist. */
    static final int CHUNKS = 3;
    /** MPEG-TS packets per chunk, before encryption. */
    private static final int PACKETS_PER_CHUNK = 12;

    /** name, height, width, video bitrate, audio bitrate */
    static final Object[][] QUALITIES = {
            {"high", 720, 1280, "1500k", "128k"},
            {"medium", 480, 854, "800k", "96k"},
            {"low", 240, 426, "300k", "64k"},
    };

    private Media() {
    }

    static String lectureFolder(String base, long lectureId, String quality) {
        return base + "media/lectures/" + lectureId + "/" + quality + "/";
    }

    /**
     * The media playlist LectureDownloader parses: a #EXT-X-KEY line whose URI is absolute and
     * last, #EXTINF durations, chunk names relative to the playlist that contain ".ts", and
     * #EXT-X-ENDLIST. The durations add up to the lecture's duration.
     */
    static String playlist(String base, long lectureId, String quality, long durationSeconds) {
        double chunkSeconds = Math.max(1, durationSeconds) / (double) CHUNKS;
        StringBuilder m3u8 = new StringBuilder();
        m3u8.append("#EXTM3U\n");
        m3u8.append("#EXT-X-VERSION:3\n");
        m3u8.append("#EXT-X-TARGETDURATION:").append((long) Math.ceil(chunkSeconds)).append('\n');
        m3u8.append("#EXT-X-MEDIA-SEQUENCE:0\n");
        m3u8.append("#EXT-X-PLAYLIST-TYPE:VOD\n");
        m3u8.append("#EXT-X-KEY:METHOD=AES-128,URI=\"").append(lectureFolder(base, lectureId, quality)).append("key\"\n");
        for (int i = 0; i < CHUNKS; i++) {
            m3u8.append(String.format(Locale.US, "#EXTINF:%.3f,", chunkSeconds)).append('\n');
            m3u8.append("media_").append(i).append(".ts\n");
        }
        m3u8.append("#EXT-X-ENDLIST\n");
        return m3u8.toString();
    }

    /** The 16-byte AES key of a lecture. */
    static byte[] key(long lectureId) {
        byte[] hash = sha256("lecture-key:" + lectureId);
        byte[] key = new byte[16];
        System.arraycopy(hash, 0, key, 0, 16);
        return key;
    }

    /**
     * Chunk number index: MPEG-TS packets (sync byte 0x47, 188 bytes each) encrypted with the
     * lecture's key in AES-128-CBC, PKCS7 padding, the IV being the media sequence number, as
     * HLS does when the key line names no IV.
     */
    static byte[] chunk(long lectureId, String quality, int index) {
        byte[] ts = new byte[PACKETS_PER_CHUNK * 188];
        byte[] seed = sha256(lectureId + "/" + quality + "/" + index);
        for (int p = 0; p < PACKETS_PER_CHUNK; p++) {
            int at = p * 188;
            ts[at] = 0x47;
            ts[at + 1] = (byte) (p == 0 ? 0x41 : 0x01); // payload unit start on the first packet, PID 0x100
            ts[at + 2] = 0x00;
            ts[at + 3] = (byte) (0x10 | (p & 0x0F)); // payload only, continuity counter
            for (int i = 4; i < 188; i++) {
                ts[at + i] = (byte) (seed[(i + p) % seed.length] ^ i);
            }
        }
        try {
            byte[] iv = new byte[16];
            iv[15] = (byte) index;
            iv[14] = (byte) (index >> 8);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key(lectureId), "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(ts);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Bytes a chunk of this quality has, for the fileSize of a stream. */
    static long streamSize() {
        // PKCS7 always adds 1..16 bytes; 12 packets are 2256 bytes, padded to 2272.
        return (long) CHUNKS * (((PACKETS_PER_CHUNK * 188) / 16 + 1) * 16);
    }

    /**
     * A one-page PDF showing the title, with a correct cross-reference table.
     */
    static byte[] pdf(String title) {
        String text = title.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
        String content = "BT /F1 18 Tf 72 720 Td (" + text + ") Tj ET";
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R"
                        + " /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
        };
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = pdf.length();
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append('\n');
        pdf.append("0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format(Locale.US, "%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\n");
        pdf.append("startxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.US_ASCII);
    }

    /**
     * A 32x32 PNG in one colour picked from the name, so different images look different.
     */
    static byte[] png(String name) {
        byte[] hash = sha256(name);
        int size = 32;
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            for (int y = 0; y < size; y++) {
                raw.write(0); // filter: none
                for (int x = 0; x < size; x++) {
                    raw.write(hash[0]);
                    raw.write(hash[1]);
                    raw.write(hash[2]);
                }
            }
            Deflater deflater = new Deflater();
            deflater.setInput(raw.toByteArray());
            deflater.finish();
            ByteArrayOutputStream compressed = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            while (!deflater.finished()) {
                compressed.write(buffer, 0, deflater.deflate(buffer));
            }
            deflater.end();

            ByteArrayOutputStream png = new ByteArrayOutputStream();
            png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream headerData = new DataOutputStream(header);
            headerData.writeInt(size);
            headerData.writeInt(size);
            headerData.write(new byte[]{8, 2, 0, 0, 0}); // 8 bits, RGB, deflate, no filter, no interlace
            pngChunk(png, "IHDR", header.toByteArray());
            pngChunk(png, "IDAT", compressed.toByteArray());
            pngChunk(png, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void pngChunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream stream = new DataOutputStream(out);
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        stream.writeInt(data.length);
        stream.write(typeBytes);
        stream.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        stream.writeInt((int) crc.getValue());
    }

    static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String sha256Hex(String text) {
        StringBuilder hex = new StringBuilder();
        for (byte b : sha256(text)) {
            hex.append(String.format("%02x", b & 0xFF));
        }
        return hex.toString();
    }
}
