package ralrenia.writer;

import java.io.IOException;
import java.io.OutputStream;

/**
 * <h1>BitWriter</h1>
 * Class to write bits in bytes, used in writing watchface to binary file
 */
public class BitWriter {
    /** Writing stream */
    private OutputStream _stream;
    /** Current byte for writing */
    private byte _currentByte;
    /** Current bit in byte for writing */
    private int _currentBit;
    /** Mask for getting specific number of bits from byte */
    private final byte _masks[] = {(byte) 0x80, (byte) 0xC0, (byte) 0xE0, (byte) 0xF0, (byte) 0xF8, (byte) 0xFC, (byte) 0xFE, (byte) 0xFF};

    /**
     * Constructs a {@code BitWriter} with provided stream
     *
     * @param stream output stream for writing
     */
    public BitWriter(OutputStream stream)
    {
        _stream = stream;
    }

    /**
     * Write one byte
     *
     * @param value byte to write
     * @throws IOException if writing to stream fails
     */
    public void write(byte value) throws IOException
    {
        this.writeBits(value, 8);
    }

    /**
     * Write boolean value
     *
     * @param value boolean value (true = 1, false = 0)
     * @throws IOException if writing to stream fails
     */
    public void write(boolean value) throws IOException
    {
        this.writeBits(value ? 1 : 0, 1);
    }

    /**
     * Write specified bits from binary line to stream
     *
     * @param binaryString binary line
     * @throws IOException if writing to stream fails
     */
    public void writeBits(String binaryString) throws IOException
    {
        int bits = binaryString.length();
        int data = Integer.parseInt(binaryString, 2);
        this.writeBits(data, bits);
    }

    /**
     * Write specified bits from long to stream
     *
     * @param data data to write in long type
     * @param bits bits number to write
     * @throws IOException if writing to stream fails
     */
    public void writeBits(long data, int bits) throws IOException
    {
        while (bits > 0)
        {
            int freeBits = 8 - _currentBit;
            int writeBits = Math.min(freeBits, bits);

            long rawBits = 0;

            if (bits <= 8)
                rawBits = data << (8 - bits);
            else
                rawBits = data >> (bits - 8);

            long curBits = _masks[writeBits - 1] & (rawBits);
            curBits = curBits >> _currentBit;

            _currentByte |= curBits;

            _currentBit += writeBits;
            bits -= writeBits;

            if (_currentBit == 8)
            {
                _stream.write(_currentByte);
                _currentBit = 0;
                _currentByte = 0;
            }
        }
    }

    /**
     * Write one current byte in stream if it is not full, necessary for fractional number of bits to be added
     *
     * @throws IOException if writing to stream fails
     */
    public void flush() throws IOException
    {
        if (_currentBit > 0)
            _stream.write(_currentByte);
    }
}
