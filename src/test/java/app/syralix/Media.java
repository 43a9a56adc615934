/*
 * Builds a Matroska byte array for player tests. el() wraps any parts in an element with a
 * big-endian id and an eight-byte size. mkv() assembles head, info, one text track, cue points,
 * and a single cluster with one block group per cue string. All integers are written as eight-byte
 * values so element lengths do not depend on their values.
 */
package app.syralix;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/** Writes a small Matroska file with one SubRip text track: cue i runs from i s to i s + 0.8 s. */
final class Media {
    private Media() {}

    static byte[] mkv(long durationMs, String... cues) {
        // The duration is written as an eight-byte big-endian double holding durationMs as passed:
        // 3000 gives 3000.0.
        byte[] info = el(0x1549A966, el(0x2AD7B1, uint(1_000_000)), el(0x4489, ByteBuffer.allocate(8).putDouble(durationMs).array()));
        byte[] tracks = el(0x1654AE6B, el(0xAE, el(0xD7, uint(1)), el(0x73C5, uint(1)), el(0x83, uint(0x11)),
                el(0x86, "S_TEXT/UTF8".getBytes(StandardCharsets.US_ASCII)), el(0x22B59C, "nld".getBytes(StandardCharsets.US_ASCII))));
        // The first cues(0) only measures the cue element. Its length is the same for any
        // position, because uint always writes 8 bytes. The second call can therefore store the
        // true offset of the cluster: info, tracks and cues are its only predecessors inside the
        // outer element's body.
        byte[] cuesEl = cues(0);
        cuesEl = cues(info.length + tracks.length + cuesEl.length);
        ByteArrayOutputStream blocks = new ByteArrayOutputStream();
        blocks.writeBytes(el(0xE7, uint(0)));
        for (int i = 0; i < cues.length; i++) {
            byte[] text = cues[i].getBytes(StandardCharsets.UTF_8);
            // Each block holds four header bytes, then the text. Its relative time i * 1000 is
            // stored as a signed short, so starts up to cue 32 (32000) fit. A 33rd cue would wrap
            // negative.
            ByteBuffer b = ByteBuffer.allocate(4 + text.length).put((byte) 0x81).putShort((short) (i * 1000)).put((byte) 0).put(text);
            // Each block group carries the duration 800, which ends cue i 0.8 s after its start,
            // as the class comment states.
            blocks.writeBytes(el(0xA0, el(0xA1, b.array()), el(0x9B, uint(800))));
        }
        byte[] head = el(0x1A45DFA3, el(0x4282, "matroska".getBytes(StandardCharsets.US_ASCII)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(head);
        out.writeBytes(el(0x18538067, info, tracks, cuesEl, el(0x1F43B675, blocks.toByteArray())));
        return out.toByteArray();
    }

    private static byte[] cues(long clusterPosition) {
        return el(0x1C53BB6B, el(0xBB, el(0xB3, uint(0)), el(0xB7, el(0xF7, uint(1)), el(0xF1, uint(clusterPosition)))));
    }

    private static byte[] uint(long v) {
        // Always eight bytes regardless of v, which keeps every element's length fixed.
        return ByteBuffer.allocate(8).putLong(v).array();
    }

    /** An EBML element: its id, an 8-byte size, then the parts. */
    private static byte[] el(int id, byte[]... parts) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] p : parts) body.writeBytes(p);
        // The number of bytes the id needs: for 0xAE, 32 - 24 leading zeros = 8 bits, (8 + 7) / 8
        // = 1. For 0x1A45DFA3, 29 bits give 4.
        int idLen = (32 - Integer.numberOfLeadingZeros(id) + 7) / 8;
        ByteBuffer b = ByteBuffer.allocate(idLen + 8 + body.size());
        for (int i = idLen - 1; i >= 0; i--) b.put((byte) (id >>> (8 * i)));
        // The size is the byte 0x01 followed by the low seven bytes of the big-endian long, the
        // eight-byte form of EBML's variable-length size. Bodies must therefore stay below 2^56
        // bytes.
        b.put((byte) 0x01).put(ByteBuffer.allocate(8).putLong(body.size()).array(), 1, 7).put(body.toByteArray());
        return b.array();
    }
}
