package testsupport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads a packed watch face as the band does: a 40-byte header ("HMDIAL\0", 0xFF padding, unknown
 * and parameter table size), the parameter table (id 1: image block offset and count; each other
 * id: its parameters' offset and length), the parameters, the image offset table and the images.
 */
public class PackedWatchFace {
    /** One tagged record: a varint value or, with wire type 2, child records. */
    public static class Node {
        public final int id;
        public long value;
        public final List<Node> children = new ArrayList<>();

        Node(int id) {
            this.id = id;
        }

        public Node child(int... path) {
            Node node = this;
            for (int id : path) {
                Node found = null;
                for (Node c : node.children) {
                    if (c.id == id) {
                        found = c;
                        break;
                    }
                }
                if (found == null) {
                    return null;
                }
                node = found;
            }
            return node;
        }
    }

    public final ByteBuffer data;
    /** The parameter table, one child per element id plus the image entry (id 1). */
    public final Node table;
    private final int parametersStart;
    private final int imagesStart;
    public final int imageCount;

    public PackedWatchFace(byte[] bytes) {
        data = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        byte[] signature = Arrays.copyOf(bytes, 32);
        byte[] expected = new byte[32];
        Arrays.fill(expected, (byte) 0xFF);
        System.arraycopy("HMDIAL\0".getBytes(), 0, expected, 0, 7);
        assertArrayEquals(expected, signature);
        assertEquals(345, data.getInt(32));
        int tableSize = data.getInt(36);
        table = parse(40, 40 + tableSize, new Node(0));
        parametersStart = 40 + tableSize;
        imagesStart = parametersStart + (int) table.child(1, 1).value;
        imageCount = (int) table.child(1, 2).value;
    }

    /** The parameters of one element (2 background, 3 time, 4 activity, 5 date), or null. */
    public Node element(int id) {
        Node entry = table.child(id);
        if (entry == null) {
            return null;
        }
        int start = parametersStart + (int) entry.child(1).value;
        return parse(start, start + (int) entry.child(2).value, new Node(id));
    }

    /** Image i as {width, height, bits per pixel, ARGB pixels...}. */
    public int[] image(int i) {
        int at = imagesStart + imageCount * 4 + data.getInt(imagesStart + i * 4);
        int width = data.getShort(at + 4);
        int height = data.getShort(at + 6);
        int rowLength = data.getShort(at + 8);
        int bits = data.getShort(at + 10);
        assertEquals(bits == 16 ? 8 : 16, data.get(at + 2));
        int[] image = new int[3 + width * height];
        image[0] = width;
        image[1] = height;
        image[2] = bits;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int p = at + 16 + y * rowLength + x * bits / 8;
                int pixel;
                if (bits == 16) {
                    int v = data.getShort(p) & 0xFFFF;
                    pixel = Color.rgb((v & 0x1F) << 3, (v >> 5 & 0x3F) << 2, (v >> 11) << 3);
                } else {
                    pixel = Color.argb(255 - (data.get(p + 3) & 0xFF), data.get(p) & 0xFF, data.get(p + 1) & 0xFF,
                            data.get(p + 2) & 0xFF);
                }
                image[3 + y * width + x] = pixel;
            }
        }
        return image;
    }

    private Node parse(int from, int to, Node parent) {
        int at = from;
        while (at < to) {
            int key = data.get(at++) & 0xFF;
            Node node = new Node(key >> 3);
            long value = 0;
            for (int shift = 0; ; shift += 7) {
                int b = data.get(at++) & 0xFF;
                value |= (long) (b & 0x7F) << shift;
                if (b < 0x80) {
                    break;
                }
            }
            if ((key & 7) == 2) {
                parse(at, at + (int) value, node);
                at += (int) value;
            } else {
                node.value = value;
            }
            parent.children.add(node);
        }
        return parent;
    }
}
