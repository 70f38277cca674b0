/*
 * Builds a tree of id/value nodes from the watchface model objects and turns it into bytes. The
 * layout is like the Protocol Buffers wire format, but each key is kept to one byte. Each
 * model-object constructor sets a fixed id and adds children with fixed child ids, so the tree's
 * shape follows the model's nesting. Serialisation starts at the root's write: each node emits its
 * key byte and then either a varint value or a varint length followed by its children's bytes.
 * Every write returns the number of bytes it produced.
 */
package ralrenia;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import ralrenia.watchface.Activity;
import ralrenia.watchface.Background;
import ralrenia.watchface.Date;
import ralrenia.watchface.Distance;
import ralrenia.watchface.Hours;
import ralrenia.watchface.Image;
import ralrenia.watchface.Minutes;
import ralrenia.watchface.MonthAndDay;
import ralrenia.watchface.OneLine;
import ralrenia.watchface.Ones;
import ralrenia.watchface.Steps;
import ralrenia.watchface.Tens;
import ralrenia.watchface.TextAlignment;
import ralrenia.watchface.Time;

public class Parameter {
    /**
     * Top-level node ids; the constructors below use Background, Time, Activity and Date for their
     * nodes.
     */
    public static final int Status = 8;

    public static final int Time = 3;
    public static final int Background = 2;
    public static final int Activity = 4;
    public static final int Date = 5;
    public static final int Weather = 6;
    public static final int StepsProgress = 7;
    public static final int Battery = 9;
    public static final int AnalogDialFace = 10;
    public static final int Unknown14 = 14;

    /**
     * A node whose list is not empty is written as a nested list, and its _value is then ignored.
     */
    private ArrayList<Parameter> _children = new ArrayList<Parameter>();
    /**
     * Defaults to 1, which the Image and Number constructors keep because they never set _id.
     */
    private int _id = 1;
    private long _value = 0;

    public Parameter(int id, long value) {
        _id = id;
        _value = value;
    }

    /**
     * Stored as 1 or 0, so it is written as a single varint byte.
     */
    public Parameter(int id, boolean value) {
        _id = id;
        _value = value ? 1 : 0;
    }

    /**
     * Keeps the given list itself, so later changes to that list change what this node writes.
     */
    public Parameter(int id, ArrayList<Parameter> children) {
        _id = id;
        _children = children;
    }

    /**
     * The single child comes from the Image constructor and so carries id 1.
     */
    public Parameter(Background background) {
        _children.add(new Parameter(background.getImage()));

        _id = Background;
        _value = 0;
    }

    /**
     * Hours become child 1 and minutes child 2, matching the ids their own constructors set.
     */
    public Parameter(Time time) {
        _children.add(new Parameter(time.getHours()));
        _children.add(new Parameter(time.getMinutes()));

        _id = Time;
        _value = 0;
    }

    public Parameter(Hours hours) {
        _children.add(new Parameter(hours.getTens()));
        _children.add(new Parameter(hours.getOnes()));

        _id = 1;
        _value = 0;
    }

    public Parameter(Minutes minutes) {
        _children.add(new Parameter(minutes.getTens()));
        _children.add(new Parameter(minutes.getOnes()));

        _id = 2;
        _value = 0;
    }

    public Parameter(Date date) {
        _children.add(new Parameter(date.getMonthAndDay()));

        _id = Date;
        _value = 0;
    }

    /**
     * The OneLine child gets id 2; the month and day flags follow as boolean leaves with ids 3 and
     * 4.
     */
    public Parameter(MonthAndDay monthAndDay) {
        _children.add(new Parameter(monthAndDay.getOneLine()));
        _children.add(new Parameter(3, monthAndDay.getTwoDigitsMonth()));
        _children.add(new Parameter(4, monthAndDay.getTwoDigitsDay()));

        _id = 1;
        _value = 0;
    }

    public Parameter(OneLine oneLine) {
        _children.add(new Parameter(oneLine.getNumber()));
        _children.add(new Parameter(2, oneLine.getDelimiterImageIndex()));

        _id = 2;
        _value = 0;
    }

    /**
     * The number child keeps id 1, and the suffix and decimal-point indexes get ids 2 and 3. The
     * node itself uses id 5 inside its Activity parent.
     */
    public Parameter(Distance distance) {
        _children.add(new Parameter(distance.getNumber()));
        _children.add(new Parameter(2, distance.getSuffixImageIndex()));
        _children.add(new Parameter(3, distance.getDecimalPointImageIndex()));

        _id = Date;
        _value = 0;
    }

    /**
     * Position, image index and image count become leaves 1 to 4, and the node takes id 2 to sit
     * after Tens (id 1) in Hours or Minutes.
     */
    public Parameter(Ones ones) {
        _children.add(new Parameter(1, ones.getX()));
        _children.add(new Parameter(2, ones.getY()));
        _children.add(new Parameter(3, ones.getImageIndex()));
        _children.add(new Parameter(4, ones.getImagesCount()));

        _id = 2;
        _value = 0;
    }

    public Parameter(Tens tens) {
        _children.add(new Parameter(1, tens.getX()));
        _children.add(new Parameter(2, tens.getY()));
        _children.add(new Parameter(3, tens.getImageIndex()));
        _children.add(new Parameter(4, tens.getImagesCount()));

        _id = 1;
        _value = 0;
    }

    public Parameter(Steps steps) {
        _children.add(new Parameter(steps.getStep()));

        _id = 1;
        _value = 0;
    }

    /**
     * Children depend on two flags in the "watchface" preferences, and both flags default to
     * false. With neither set, the node has no children and is written as a leaf: key (4 << 3) + 0
     * = 32, then the value byte 0.
     */
    public Parameter(Activity activity, Context context) {
        _id = Activity;
        _value = 0;

        SharedPreferences preferences = context.getSharedPreferences("watchface", Context.MODE_PRIVATE);

        if (preferences.getBoolean("steps", false))
            _children.add(new Parameter(activity.getSteps()));
        if (preferences.getBoolean("distance", false))
            _children.add(new Parameter(activity.getDistance()));
    }

    public Parameter(Image image)
    {

        _children.add(new Parameter(1, image.getX()));
        _children.add(new Parameter(2, image.getY()));
        _children.add(new Parameter(3, image.getImageIndex()));
    }

    /**
     * The bounding box takes ids 1 to 4, the alignment (turned into a long by TextAlignment) id 5,
     * and spacing, image index and count ids 6 to 8.
     */
    public Parameter(ralrenia.watchface.Number number)
    {
        _children.add(new Parameter(1, number.getTopLeftX()));
        _children.add(new Parameter(2, number.getTopLeftY()));
        _children.add(new Parameter(3, number.getBottomRightX()));
        _children.add(new Parameter(4, number.getBottomRightY()));
        _children.add(new Parameter(5, new TextAlignment(number.getAlignment()).getLong()));
        _children.add(new Parameter(6, number.getSpacing()));
        _children.add(new Parameter(7, number.getImageIndex()));
        _children.add(new Parameter(8, number.getImagesCount()));
    }

    public boolean hasChildren() {
        return !_children.isEmpty();
    }

    public ArrayList<Parameter> getChildren() {
        return _children;
    }

    public int getId() {
        return _id;
    }

    public long getValue() {
        return _value;
    }

    /**
     * Entry point for a whole tree; the returned count includes every key, length and value byte
     * below the root.
     */
    public long write(OutputStream outputStream) throws IOException {
        return write(outputStream, 0);
    }

    public long write(OutputStream outputStream, int indent) throws IOException {
        long result = 0;

        // Key byte: id in the upper bits, 2 marks a nested list of children
        int wireType = ((hasChildren()) ? 2 : 0);
        // For example, a Time node with children gets (3 << 3) + 2 = 26, and a leaf with id 4 gets
        // 32.
        int key = (_id << 3) + wireType;

        // Only the low 8 bits are written, so an id must be at most 31 to fit the one-byte key
        // intact.
        byte keyByte = (byte)(key & 255);
        outputStream.write(keyByte);
        // The key byte is counted here; writeList and writeValue count only what follows it.
        result++;
        if (hasChildren()) {
            result += writeList(outputStream, indent + 1);
        } else {
            result += writeValue(outputStream, _value, indent);
        }

        return result;
    }

    // Writes the value as a varint, 7 bits per byte, low bits first
    public long writeValue(OutputStream outputStream, long value, int indent) throws IOException {
        int count = 0;

        // For example, 300 (0x12C) first writes 0x2C | 0x80 = 0xAC, then shifts to 2 and writes
        // 0x02, returning 2.
        while (value >= 0x80) {
            byte currentByte = (byte)(((value & 0x7F) | 0x80) & 255);
            outputStream.write(currentByte);
            value >>= 7;
            count++;
        }
        byte lastByte = (byte)(value & 0x7F & 255);
        outputStream.write(lastByte);
        count++;

        return count;
    }

    public long writeList(OutputStream outputStream, int indent) throws IOException {
        // Children are encoded into a buffer first because their total length must be written
        // before them and is only known after encoding.
        ByteArrayOutputStream innerOutputStream = new ByteArrayOutputStream();
        for (Parameter currentChild : _children) {
            currentChild.write(innerOutputStream, indent);
        }

        // The length prefix is a varint of the buffered byte count.
        long result = writeValue(outputStream, innerOutputStream.size(), indent);

        innerOutputStream.writeTo(outputStream);

        // The result is the prefix bytes plus the children's bytes, and the caller adds one for
        // the key.
        result += innerOutputStream.size();

        return result;
    }

}
