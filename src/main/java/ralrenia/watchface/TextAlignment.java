package ralrenia.watchface;

/**
 * <h1>TextAlignment</h1>
 * Text alignment description
 */
public class TextAlignment {
    /** Align text vertical to top */
    public static final long Top = 0x00000010;
    /** Align text vertical to vertical center */
    public static final long VCenter = 0x00000040;
    /** Align text vertical to bottom */
    public static final long Bottom = 0x00000020;
    /** Align text horizontal to left */
    public static final long Left = 0x00000002;
    /** Align text horizontal to horizontal center */
    public static final long HCenter = 0x00000008;
    /** Align text horizontal to right */
    public static final long Right = 0x00000004;
    /** Align text vertical to top and horizontal to left */
    public static final long TopLeft = Left | Top;
    /** Align text vertical and horizontal to center */
    public static final long Center = HCenter | VCenter;
    /** Align text vertical to vertical center and horizontal to left */
    public static final long CenterLeft = Left | VCenter;
    /** Align text vertical to vertical center and horizontal to right */
    public static final long CenterRight = Right | VCenter;
    /** Align text vertical to bottom and horizontal to left */
    public static final long BottomLeft = Left | Bottom;
    /** Align text vertical to bottom and horizontal to center */
    public static final long BottomCenter = HCenter | Bottom;
    /** Align text vertical to bottom and horizontal to right */
    public static final long BottomRight = Right | Bottom;
    /** Align text vertical to top and horizontal to center */
    public static final long TopCenter = HCenter | Top;
    /** Align text vertical to top and horizontal to right */
    public static final long TopRight = Right | Top;
    /** Text alignment variable */
    private long _alignment;

    /**
     * Constructs a {@code TextAlignment} with provided values
     *
     * @param alignment alignment description
     */
    public TextAlignment(String alignment) {
        switch (alignment) {
            case "Top":
                _alignment = Top;
                break;
            case "VCenter":
                _alignment = VCenter;
                break;
            case "Bottom":
                _alignment = Bottom;
                break;
            case "Left":
                _alignment = Left;
                break;
            case "HCenter":
                _alignment = HCenter;
                break;
            case "Right":
                _alignment = Right;
                break;
            case "TopLeft":
                _alignment = TopLeft;
                break;
            case "Center":
                _alignment = Center;
                break;
            case "CenterLeft":
                _alignment = CenterLeft;
                break;
            case "CenterRight":
                _alignment = CenterRight;
                break;
            case "BottomLeft":
                _alignment = BottomLeft;
                break;
            case "BottomCenter":
                _alignment = BottomCenter;
                break;
            case "BottomRight":
                _alignment = BottomRight;
                break;
            case "TopCenter":
                _alignment = TopCenter;
                break;
            case "TopRight":
                _alignment = TopRight;
                break;
        }
    }

    /**
     * Gets text alignment value
     *
     * @return alignment value
     */
    public long getLong() {
        return _alignment;
    }
}
