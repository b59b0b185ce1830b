// Stands in for the host (Minecraft) type NbtIo, written from the mod's calls.
package net.minecraft.nbt;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Saves a compound to a gzip file of the stand-in's own binary form: a magic word, then each tag as
 * its kind id and value. Compounds list (id, name, value) entries ended by a 0 id; lists give the
 * element kind and count first; strings are a length and UTF-8 bytes.
 */
public final class NbtIo {
    private static final int MAGIC = 0x424E4254; // "BNBT"

    private NbtIo() {
    }

    public static void writeCompressed(CompoundTag tag, Path path) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(Files.newOutputStream(path)))) {
            // Minecraft writes the root's kind id and an empty name here instead of a magic word,
            // so neither side can load a file saved by the other.
            out.writeInt(MAGIC);
            writePayload(tag, out);
        }
    }

    public static CompoundTag readCompressed(Path path, NbtAccounter accounter) throws IOException {
        // Minecraft's accounter charges each tag an estimated in-memory size and also limits
        // nesting depth; here only the decompressed bytes read are counted, and depth is never
        // checked.
        try (DataInputStream in = new DataInputStream(new Counting(new GZIPInputStream(Files.newInputStream(path)), accounter))) {
            if (in.readInt() != MAGIC) {
                throw new IOException("Not a saved tag file: " + path);
            }
            return (CompoundTag) readPayload(Tag.TAG_COMPOUND, in);
        }
    }

    private static void writePayload(Tag tag, DataOutputStream out) throws IOException {
        switch (tag.getId()) {
            case Tag.TAG_BYTE -> out.writeByte(((ByteTag) tag).value());
            case Tag.TAG_INT -> out.writeInt(((IntTag) tag).value());
            case Tag.TAG_LONG -> out.writeLong(((LongTag) tag).value());
            case Tag.TAG_STRING -> writeString(((StringTag) tag).value(), out);
            case Tag.TAG_BYTE_ARRAY -> {
                byte[] data = ((ByteArrayTag) tag).data;
                out.writeInt(data.length);
                out.write(data);
            }
            case Tag.TAG_INT_ARRAY -> {
                int[] data = ((IntArrayTag) tag).data;
                out.writeInt(data.length);
                for (int value : data) {
                    out.writeInt(value);
                }
            }
            case Tag.TAG_LIST -> {
                ListTag list = (ListTag) tag;
                out.writeByte(list.getElementType());
                out.writeInt(list.size());
                for (Tag element : list.elements) {
                    writePayload(element, out);
                }
            }
            case Tag.TAG_COMPOUND -> {
                for (Map.Entry<String, Tag> entry : ((CompoundTag) tag).tags.entrySet()) {
                    out.writeByte(entry.getValue().getId());
                    writeString(entry.getKey(), out);
                    writePayload(entry.getValue(), out);
                }
                out.writeByte(Tag.TAG_END);
            }
            default -> throw new IOException("Unknown tag kind " + tag.getId());
        }
    }

    private static Tag readPayload(int id, DataInputStream in) throws IOException {
        switch (id) {
            case Tag.TAG_BYTE:
                return new ByteTag(in.readByte());
            case Tag.TAG_INT:
                return new IntTag(in.readInt());
            case Tag.TAG_LONG:
                return new LongTag(in.readLong());
            case Tag.TAG_STRING:
                return new StringTag(readString(in));
            case Tag.TAG_BYTE_ARRAY: {
                byte[] data = new byte[readLength(in)];
                in.readFully(data);
                return new ByteArrayTag(data);
            }
            case Tag.TAG_INT_ARRAY: {
                int[] data = new int[readLength(in)];
                for (int i = 0; i < data.length; i++) {
                    data[i] = in.readInt();
                }
                return new IntArrayTag(data);
            }
            case Tag.TAG_LIST: {
                int elementType = in.readByte();
                int size = readLength(in);
                ListTag list = new ListTag();
                for (int i = 0; i < size; i++) {
                    list.add(readPayload(elementType, in));
                }
                return list;
            }
            case Tag.TAG_COMPOUND: {
                CompoundTag compound = new CompoundTag();
                for (int childId = in.readByte(); childId != Tag.TAG_END; childId = in.readByte()) {
                    String name = readString(in);
                    compound.tags.put(name, readPayload(childId, in));
                }
                return compound;
            }
            default:
                throw new IOException("Unknown tag kind " + id);
        }
    }

    /**
     * Minecraft writes strings with DataOutput.writeUTF, which uses a two-byte length and modified
     * UTF-8 and so refuses strings over 65535 encoded bytes; this stub accepts them.
     */
    private static void writeString(String value, DataOutputStream out) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private static String readString(DataInputStream in) throws IOException {
        byte[] bytes = new byte[readLength(in)];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static int readLength(DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length < 0) {
            throw new IOException("Negative length " + length);
        }
        return length;
    }

    /**
     * Hands every byte read to the accounter, so an oversized file stops the read.
     */
    private static final class Counting extends FilterInputStream {
        private final NbtAccounter accounter;

        Counting(InputStream in, NbtAccounter accounter) {
            super(in);
            this.accounter = accounter;
        }

        @Override
        public int read() throws IOException {
            int value = super.read();
            if (value >= 0) {
                accounter.accountBytes(1);
            }
            return value;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            int count = super.read(buffer, offset, length);
            if (count > 0) {
                accounter.accountBytes(count);
            }
            return count;
        }
    }
}
