package ralrenia;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Start of a packed watch face file: the "HMDIAL" signature padded with 0xFF to 32 bytes, then
 * two little-endian 32-bit values, the unknown field and the size of the parameter table that
 * follows the header.
 */
public class Header {
    private static final byte[] SIGNATURE = {'H', 'M', 'D', 'I', 'A', 'L', 0};
    private static final int SIGNATURE_AREA_LENGTH = 32;
    private static final int HEADER_LENGTH = SIGNATURE_AREA_LENGTH + 8;

    private int unknown;
    private int parametersSize;

    public void setUnknown(int unknown) {
        this.unknown = unknown;
    }

    public void setParametersSize(int parametersSize) {
        this.parametersSize = parametersSize;
    }

    public void writeTo(OutputStream stream) throws IOException {
        byte[] header = new byte[HEADER_LENGTH];
        Arrays.fill(header, 0, SIGNATURE_AREA_LENGTH, (byte) 0xFF);
        System.arraycopy(SIGNATURE, 0, header, 0, SIGNATURE.length);
        ByteBuffer.wrap(header, SIGNATURE_AREA_LENGTH, 8).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(unknown)
                .putInt(parametersSize);
        stream.write(header);
    }
}
