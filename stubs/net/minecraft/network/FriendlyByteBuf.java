// Stand-in for Minecraft's FriendlyByteBuf: a growing byte buffer with the string codec the mod uses.
package net.minecraft.network;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class FriendlyByteBuf {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private byte[] in;
    private int pos;

    /** Writes a VarInt byte length, then the UTF-8 bytes. */
    public FriendlyByteBuf m_130070_(String s) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        int len = bytes.length;
        while ((len & ~0x7F) != 0) {
            out.write((len & 0x7F) | 0x80);
            len >>>= 7;
        }
        out.write(len);
        out.write(bytes, 0, bytes.length);
        return this;
    }

    /** Reads a string written by m_130070_, refusing one longer than max. */
    public String m_130136_(int max) {
        if (in == null) in = out.toByteArray();
        int len = 0;
        for (int shift = 0; ; shift += 7) {
            byte b = in[pos++];
            len |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) break;
        }
        if (len > max * 3) throw new IllegalStateException("Encoded string is " + len + " bytes, max " + max * 3);
        String s = new String(in, pos, len, StandardCharsets.UTF_8);
        pos += len;
        if (s.length() > max) throw new IllegalStateException("String is " + s.length() + " chars, max " + max);
        return s;
    }
}
