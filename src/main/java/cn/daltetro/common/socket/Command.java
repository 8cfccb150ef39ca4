/*
 * Encodes and decodes host commands as big-endian frames. pack computes the total length first,
 * then writes the header and each length-prefixed argument. from reverses that, checking every
 * declared length against the buffer before copying. Arguments are kept as byte arrays in
 * insertion order, so index 0 is the first one added or decoded.
 */
package cn.daltetro.common.socket;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 主机通信命令。帧格式（大端）：
 * short 标记 0x0801，int 帧总长度（从偏移 0 算起），short 命令号，short 参数个数，
 * 然后每个参数为 int 长度加其字节。
 */
public class Command {
    public static final short MARKER = 0x0801;
    // 标记、总长度、命令号、参数个数
    public static final int HEADER_LENGTH = 10;

    private short mCmd;
    private List<byte[]> mArguments;

    /**
     * argCount only sets the list's initial capacity; the command holds whatever arguments are
     * later added. A negative value makes the ArrayList constructor throw
     * IllegalArgumentException.
     */
    public Command(short cmd, int argCount) {
        mCmd = cmd;
        mArguments = new ArrayList<>(argCount);
    }

    /**
     * Returns this so calls can be chained; pack needs every argument to be non-null.
     */
    public Command addArgument(byte[] argument) {
        mArguments.add(argument);
        return this;
    }

    /**
     * 第 index 个参数，没有这个参数时返回 null
     */
    public byte[] getArgument(int index) {
        return index < mArguments.size() ? mArguments.get(index) : null;
    }

    public short getCmd() {
        return mCmd;
    }

    public int getArgumentNumber() {
        return mArguments.size();
    }

    public byte[] pack() {
        // The length covers the whole frame including the header: no arguments give 10, and one
        // 3-byte argument gives 10 + 4 + 3 = 17, which is written right after the marker.
        int length = HEADER_LENGTH;
        for (byte[] argument : mArguments) {
            length += 4 + argument.length;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(length);
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeShort(MARKER);
            out.writeInt(length);
            out.writeShort(mCmd);
            out.writeShort(mArguments.size());
            for (byte[] argument : mArguments) {
                out.writeInt(argument.length);
                out.write(argument);
            }
        } catch (IOException e) {
            // DataOutputStream declares IOException, but writes to a ByteArrayOutputStream do not
            // raise it, so it is rethrown unchecked.
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    /**
     * 从一整帧解出命令；帧不完整时抛出 IllegalArgumentException。
     */
    public static Command from(byte[] buf) {
        // The length at offset 2 must lie between the header size and buf.length. Bytes past it
        // are ignored, so buf may hold trailing data.
        int length = getInteger(buf, 2);
        if (length < HEADER_LENGTH || length > buf.length) {
            throw new IllegalArgumentException("bad frame length " + length);
        }
        // The count is read as a signed short: a value of 0x8000 or more is negative, so the
        // ArrayList constructor throws IllegalArgumentException, the same failure the method
        // documents.
        int count = getShort(buf, 8);
        Command cmd = new Command(getShort(buf, 6), count);
        int offset = HEADER_LENGTH;
        for (int i = 0; i < count; i++) {
            // When fewer than 4 bytes remain before the frame end, size is set to -1 so the check
            // below rejects it. A length prefix with the top bit set also reads negative and is
            // rejected. Example: frame length 17, offset 10, size 3 gives 10 + 4 + 3 = 17, which
            // is accepted, and offset becomes 17.
            int size = offset + 4 <= length ? getInteger(buf, offset) : -1;
            if (size < 0 || offset + 4 + size > length) {
                throw new IllegalArgumentException("bad argument " + i);
            }
            byte[] argument = new byte[size];
            System.arraycopy(buf, offset + 4, argument, 0, size);
            cmd.addArgument(argument);
            offset += 4 + size;
        }
        return cmd;
    }

    /**
     * Example: bytes 0x08 0x01 give 0x0801; bytes 0xFF 0xFF give -1 because of the short cast.
     */
    public static short getShort(byte[] buf, int offset) {
        return (short) (((buf[offset] & 0xFF) << 8) | (buf[offset + 1] & 0xFF));
    }

    /**
     * Example: bytes 00 00 00 11 give 17; a first byte of 0x80 or above makes the result negative.
     */
    public static int getInteger(byte[] buf, int offset) {
        return ((buf[offset] & 0xFF) << 24) | ((buf[offset + 1] & 0xFF) << 16)
                | ((buf[offset + 2] & 0xFF) << 8) | (buf[offset + 3] & 0xFF);
    }
}
