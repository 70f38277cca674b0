package ralrenia.writer;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * <h1>ImageWriter</h1>
 * Image writer class to write images
 */
public class ImageWriter {
    /** Output stream for writing */
    private OutputStream _writer;
    /** Image for writing */
    private Bitmap _image;
    /** Image width */
    private short _width;
    /** Image height */
    private short _height;
    /** Length of one image row in bytes */
    private short _rowLengthInBytes;
    /** Bits per pixel */
    private short _bitsPerPixel;
    /** Image palette */
    private List<Integer> _palette;
    /** Palette colors number */
    private short _paletteColors;
    /** Image transparency */
    private short _transparency;

    /**
     * Constructs a {@code ImageWriter} with provided values
     *
     * @param stream output stream for writing
     */
    public ImageWriter(OutputStream stream) {
        _writer = stream;
        _palette = new ArrayList<Integer>();
    }

    /**
     * Write image
     *
     * @param bitmap image for writing
     * @throws IOException is thrown if something wrong happened with file
     */
    public void write(Bitmap bitmap) throws IOException {
        _image = bitmap;
        _width = (short)bitmap.getWidth();
        _height = (short)bitmap.getHeight();

        boolean isTransparency = isTransparency();

        if (!isTransparency)
            _writer.write(new byte[] {'B', 'M', 0x08, 0x00});
        else
            _writer.write(new byte[] {'B', 'M', 0x10, 0x00});

        if (!isTransparency) {
            _bitsPerPixel = 16;
            _transparency = 0;
            _rowLengthInBytes = (short) Math.ceil((float) (_width * _bitsPerPixel) / (float) 8);
            writeHeader();
            writeImage16();
        }
        else {
            _bitsPerPixel = 32;
            _transparency = 0;
            _rowLengthInBytes = (short) Math.ceil((float) (_width * _bitsPerPixel) / (float) 8);
            writeHeader();
            writeImage32();
        }
    }

    /**
     * Write image header
     *
     * @throws IOException is thrown if something wrong happened with file
     */
    private void writeHeader() throws IOException {
        for (short val : new short[] {_width, _height, _rowLengthInBytes, _bitsPerPixel, _paletteColors, _transparency}) {
            byte[] data = ByteBuffer.allocate(2).putShort(val).array();
            for (int i = data.length - 1; i >= 0; i--)
                _writer.write(data[i]);
        }
    }

    /**
     * Write image with 32 bits per pixel
     *
     * @throws IOException is thrown if something wrong happened with file
     */
    private void writeImage32() throws IOException {
        for (int y = 0; y < _height; y++) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream(_rowLengthInBytes);
            BitWriter writer = new BitWriter(stream);

            for (int x = 0; x < _width; x++) {
                int color = _image.getPixel(x, y);
                byte alpha = (byte)(255 - Color.alpha(color));
                writer.writeBits(Color.red(color), 8);
                writer.writeBits(Color.green(color), 8);
                writer.writeBits(Color.blue(color), 8);
                writer.writeBits(alpha, 8);
            }

            writer.flush();
            stream.writeTo(_writer);
        }
    }

    /**
     * Write image with 24 bits per pixel
     *
     * @throws IOException is thrown if something wrong happened with file
     */
    private void writeImage24() throws IOException {
        for (int y = 0; y < _height; y++) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream(_rowLengthInBytes);
            BitWriter writer = new BitWriter(stream);

            for (int x = 0; x < _width; x++) {
                int color = _image.getPixel(x, y);
                writer.writeBits(Color.red(color), 8);
                writer.writeBits(Color.green(color), 8);
                writer.writeBits(Color.blue(color), 8);
            }

            writer.flush();
            stream.writeTo(_writer);
        }
    }

    /**
     * Write image with 16 bits per pixel
     *
     * @throws IOException is thrown if something wrong happened with file
     */
    private void writeImage16() throws IOException {
        for (int y = 0; y < _height; y++) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream(_rowLengthInBytes);
            BitWriter writer = new BitWriter(stream);

            for (int x = 0; x < _width; x++) {
                int color = _image.getPixel(x, y);
                byte red = (byte)(Color.red(color) >> 3 <<3);
                byte green = (byte)(Color.green(color) >> 2 <<2);
                byte blue = (byte)(Color.blue(color) >> 3 <<3);
                byte blueBits = (byte)((blue >> 3) & 0b00011111);
                byte greenHighBits = (byte)((green >> 5) & 0b00000111);
                byte highByte = (byte)(blueBits << 3);
                highByte |= greenHighBits;
                byte lowByte = (byte)(green << 3);
                byte redBits = (byte)((red >> 3) & 0b00011111);
                lowByte |= redBits;
                writer.writeBits(lowByte, 8);
                writer.writeBits(highByte, 8);
            }

            writer.flush();
            stream.writeTo(_writer);
        }
    }

    /**
     * Check if image has transparent pixel
     *
     * @return true if image has transparent pixel, otherwise - false
     */
    private boolean isTransparency() {
        boolean result = false;

        for (int y = 0; y < _height; y++) {
            for (int x = 0; x < _width; x++) {
                int color = _image.getPixel(x, y);
                if (!_palette.contains(color)) {
                    int alpha = Color.alpha(color);
                    if (alpha < 127
                            && _transparency == 0)
                        return true;
                }
            }
        }

        return result;
    }
}
