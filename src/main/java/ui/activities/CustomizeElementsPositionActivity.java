/*
 * Shows a scaled-up preview of a band watch face so the user can drag four element groups (time,
 * date, steps, distance) to new spots, then returns their positions to the caller. onCreate reads
 * filename, visibility flags, font sizes and positions from the launching Intent. It then finds
 * the views, draws the background and the sample digit images, and places each group with a
 * ConstraintSet built on the preview layout. One touch listener per group moves the group during a
 * drag and clamps it to the preview bounds when the finger lifts. Save divides the final
 * coordinates by the scale ratio and returns them as the activity result; reset moves the groups
 * to fixed default spots.
 */
package ui.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Toast;

import com.elmebex.mimhr.R;

import java.io.File;
import java.io.FileInputStream;

public class CustomizeElementsPositionActivity extends AppCompatActivity {
    /**
     * Band screen size in band units; the drop clamps in the touch listener use these as the right
     * and bottom limits before scaling to preview pixels.
     */
    private static final int MIBAND_HEIGHT = 240;
    private static final int MIBAND_WIDTH = 120;

    /**
     * Factor between band units and preview pixels: positions and font sizes from the Intent are
     * multiplied by it when drawn, and preview coordinates are divided by it on save, so a 4-pixel
     * step in the preview is one band unit.
     */
    private static final int SCALE_RATIO = 4;

    /**
     * Group codes passed to reloadView and onTouchListener to pick which element group a call acts
     * on.
     */
    private static final int TIME = 0;
    private static final int DATE = 1;
    private static final int STEPS = 2;
    private static final int DISTANCE = 3;

    /**
     * Image views for the single glyphs of each group; reloadView fills them with sample bitmaps
     * and sizes them from the group's font size.
     */
    private ImageView minuteOnes;
    private ImageView minuteTens;
    private ImageView hourTens;
    private ImageView hourOnes;
    private ImageView monthTens;
    private ImageView monthOnes;
    private ImageView dayTens;
    private ImageView dayOnes;
    private ImageView dateSlash;
    private ImageView steps1;
    private ImageView steps2;
    private ImageView steps3;
    private ImageView steps4;
    private ImageView steps5;
    private ImageView distance1;
    private ImageView distance2;
    private ImageView distance3;
    private ImageView distance4;
    private ImageView distance5;
    private ImageView distance6;

    /**
     * Path of the background image passed in by the caller; null or empty leaves the layout's
     * default background.
     */
    private String filename;

    /**
     * Offset between the raw pointer position and the dragged view's margins, recorded on
     * ACTION_DOWN and reused on each ACTION_MOVE; all four listeners share these fields, so only
     * one drag is tracked at a time.
     */
    private int xDelta;
    private int yDelta;

    /**
     * The ConstraintLayout that holds the background and the four groups; it is typed as ViewGroup
     * and cast wherever a ConstraintSet is cloned or applied.
     */
    private ViewGroup mainLayout;
    private ScrollView positionScrollview;
    private ConstraintLayout distance;
    private ConstraintLayout steps;
    private ConstraintLayout date;
    private ConstraintLayout time;
    ConstraintLayout main;


    /**
     * Glyph size per group as {width, height} in band units; index 0 and 1 are read by reloadView
     * and by the drop clamps, so a group that is visible or dragged needs its array present.
     */
    private int[] dateFontSize;
    private int[] timeFontSize;
    private int[] stepsFontSize;
    private int[] distanceFontSize;

    /**
     * Starting position per group as {x, y} in band units; setElementsPosition reads both indexes
     * of all four arrays, so every position extra must be supplied even for hidden groups.
     */
    private int[] datePosition;
    private int[] timePosition;
    private int[] stepsPosition;
    private int[] distancePosition;


    /**
     * Whether each group is shown; a hidden group keeps its layout visibility and its images are
     * never loaded.
     */
    private boolean timeVisibility;
    private boolean dateVisibility;
    private boolean stepsVisibility;
    private boolean distanceVisibility;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Intent data must be read before initViewElements, because the init steps read filename,
        // the visibility flags and the font sizes.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customize_elements_position);

        resolveIntentData();

        initViewElements();
    }

    /**
     * Finds the shared views, draws the background, wires the buttons, loads each group and
     * finally applies the stored positions; setElementsPosition goes last so its ConstraintSet
     * clone includes the fully set up layout.
     */
    private void initViewElements() {
        mainLayout = findViewById(R.id.preview);
        positionScrollview = findViewById(R.id.positionScrollview);
        // Starts with the scroll view allowed to intercept touches; a drag turns this off on
        // ACTION_DOWN and back on at ACTION_UP.
        positionScrollview.requestDisallowInterceptTouchEvent(false);
        main=findViewById(R.id.main);
        initBackground();

        initSaveButton();
        initResetButton();

        initTimeElements();
        initDateElements();
        initStepsElements();
        initDistanceElements();

        setElementsPosition();
    }

    /**
     * Missing boolean extras fall back to hidden for time, date and steps but to shown for
     * distance; missing array extras leave the field null.
     */
    private void resolveIntentData() {
        filename = getIntent().getStringExtra("filename");

        timeVisibility = getIntent().getBooleanExtra("time_visibility", false);
        dateVisibility = getIntent().getBooleanExtra("date_visibility", false);
        stepsVisibility = getIntent().getBooleanExtra("steps_visibility", false);
        distanceVisibility = getIntent().getBooleanExtra("distance_visibility", true);

        timeFontSize = getIntent().getIntArrayExtra("time_font_size");
        dateFontSize = getIntent().getIntArrayExtra("date_font_size");
        stepsFontSize = getIntent().getIntArrayExtra("steps_font_size");
        distanceFontSize = getIntent().getIntArrayExtra("distance_font_size");

        timePosition = getIntent().getIntArrayExtra("time_position");
        datePosition = getIntent().getIntArrayExtra("date_position");
        stepsPosition = getIntent().getIntArrayExtra("steps_position");
        distancePosition = getIntent().getIntArrayExtra("distance_position");
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initTimeElements() {
        hourTens = findViewById(R.id.hourTens);
        hourOnes = findViewById(R.id.hourOnes);
        minuteTens = findViewById(R.id.minuteTens);
        minuteOnes = findViewById(R.id.minuteOnes);
        time = findViewById(R.id.time);
        // The listener is attached even while the group is hidden, so its type code is fixed from
        // the start.
        time.setOnTouchListener(onTouchListener(TIME));
        if (timeVisibility) {
            time.setVisibility(View.VISIBLE);
            reloadView(TIME);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initDateElements() {
        monthTens = findViewById(R.id.monthTens);
        monthOnes = findViewById(R.id.monthOnes);
        dayTens = findViewById(R.id.dayTens);
        dayOnes = findViewById(R.id.dayOnes);
        dateSlash = findViewById(R.id.dateSlash);
        date = findViewById(R.id.date);
        date.setOnTouchListener(onTouchListener(DATE));
        if (dateVisibility) {
            date.setVisibility(View.VISIBLE);
            reloadView(DATE);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initStepsElements() {
        steps1 = findViewById(R.id.steps1);
        steps2 = findViewById(R.id.steps2);
        steps3 = findViewById(R.id.steps3);
        steps4 = findViewById(R.id.steps4);
        steps5 = findViewById(R.id.steps5);
        steps = findViewById(R.id.steps);
        steps.setOnTouchListener(onTouchListener(STEPS));
        if (stepsVisibility) {
            steps.setVisibility(View.VISIBLE);
            reloadView(STEPS);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initDistanceElements() {
        distance1 = findViewById(R.id.distance1);
        distance2 = findViewById(R.id.distance2);
        distance3 = findViewById(R.id.distance3);
        distance4 = findViewById(R.id.distance4);
        distance5 = findViewById(R.id.distance5);
        distance6 = findViewById(R.id.distance6);
        distance = findViewById(R.id.distance);
        distance.setOnTouchListener(onTouchListener(DISTANCE));
        if (distanceVisibility) {
            distance.setVisibility(View.VISIBLE);
            reloadView(DISTANCE);
        }
    }

    /**
     * Loads the chosen picture as the preview background; any failure, such as a missing file,
     * only prints the stack trace and leaves the background as the layout defines it.
     */
    private void initBackground() {
        if (filename != null && !filename.equals("")) {

            ImageView background = findViewById(R.id.background);
            try {
                FileInputStream is = new FileInputStream(new File(filename));
                Bitmap bmp = BitmapFactory.decodeStream(is);
                is.close();
                // Black fills the area around the bitmap when the image does not cover the whole
                // view.
                background.setBackgroundColor(Color.BLACK);
                background.setImageBitmap(bmp);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Save returns the groups' current preview coordinates converted back to band units and closes
     * the screen with RESULT_OK.
     */
    private void initSaveButton() {
        Button saveButton = findViewById(R.id.button2);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getApplicationContext(), "saved", Toast.LENGTH_LONG).show();

                Intent resultIntent = new Intent();
                // The int cast truncates, so an x of 313 preview pixels divided by 4 is saved as
                // 78; all four groups are saved, hidden ones included, at their current placement.
                resultIntent.putExtra("time_position", new int[]{(int) (time.getX() / SCALE_RATIO), (int) (time.getY() / SCALE_RATIO)});
                resultIntent.putExtra("date_position", new int[]{(int) (date.getX() / SCALE_RATIO), (int) (date.getY() / SCALE_RATIO)});
                resultIntent.putExtra("steps_position", new int[]{(int) (steps.getX() / SCALE_RATIO), (int) (steps.getY() / SCALE_RATIO)});
                resultIntent.putExtra("distance_position", new int[]{(int) (distance.getX() / SCALE_RATIO), (int) (distance.getY() / SCALE_RATIO)});
                setResult(RESULT_OK, resultIntent);
                finish();
            }
        });
    }

    /**
     * Reset only moves the groups to defaults; it does not change the Intent data or the result,
     * so nothing is returned until Save.
     */
    private void initResetButton() {
        Button resetButton = findViewById(R.id.button3);
        resetButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                resetElementsPosition();
            }
        });
    }

    /**
     * Fills one group's glyph views with sample bitmaps from the app's private watchface folder
     * and sizes each view to the group's font size times SCALE_RATIO. BitmapFactory.decodeFile
     * returns null for a file that is absent or cannot be decoded, and setting a null bitmap
     * leaves that glyph empty. The TIME case uses three files, with both minute views sharing one
     * image.
     */
    private void reloadView(int type) {
        switch (type) {
            case TIME: {
                File file1 = new File(getApplicationContext().getFilesDir() + "/watchface".concat("/") + "0001.png");
                File file2 = new File(getApplicationContext().getFilesDir() + "/watchface".concat("/") + "0002.png");
                File file3 = new File(getApplicationContext().getFilesDir() + "/watchface".concat("/") + "0003.png");

                Bitmap background1 = BitmapFactory.decodeFile(file1.getAbsolutePath());
                Bitmap background2 = BitmapFactory.decodeFile(file2.getAbsolutePath());
                Bitmap background3 = BitmapFactory.decodeFile(file3.getAbsolutePath());

                // With timeFontSize {10, 20}, each time glyph becomes 40 by 80 preview pixels.
                int w = timeFontSize[0] * SCALE_RATIO;
                int h = timeFontSize[1] * SCALE_RATIO;

                hourTens.setImageBitmap(background2);
                hourTens.getLayoutParams().height = h;
                hourTens.getLayoutParams().width = w;
                // requestLayout is needed because the layout params are changed in place rather
                // than set again, so the new size would not otherwise be measured.
                hourTens.requestLayout();

                hourOnes.setImageBitmap(background3);
                hourOnes.getLayoutParams().height = h;
                hourOnes.getLayoutParams().width = w;
                hourOnes.requestLayout();

                minuteTens.setImageBitmap(background1);
                minuteTens.getLayoutParams().height = h;
                minuteTens.getLayoutParams().width = w;
                minuteTens.requestLayout();

                minuteOnes.setImageBitmap(background1);
                minuteOnes.getLayoutParams().height = h;
                minuteOnes.getLayoutParams().width = w;
                minuteOnes.requestLayout();
                break;
            }
            // Date uses four files: month tens and day tens share the first image and the slash
            // view gets the fourth, all sized to the same width.
            case DATE: {
                File file1 = new File(getApplicationContext().getFilesDir() + "/watchface".concat("/") + "0011.png");
                File file2 = new File(getApplicationContext().getFilesDir() + "/watchface".concat("/") + "0012.png");
                File file3 = new File(getApplicationContext().getFilesDir() + "/watchface".concat("/") + "0013.png");
                File file4 = new File(getApplicationContext().getFilesDir() + "/watchface".concat("/") + "0021.png");

                Bitmap backgroundM1 = BitmapFactory.decodeFile(file1.getAbsolutePath());
                Bitmap backgroundM2 = BitmapFactory.decodeFile(file2.getAbsolutePath());
                Bitmap backgroundM3 = BitmapFactory.decodeFile(file3.getAbsolutePath());
                Bitmap backgroundM4 = BitmapFactory.decodeFile(file4.getAbsolutePath());

                int w = dateFontSize[0] * SCALE_RATIO;
                int h = dateFontSize[1] * SCALE_RATIO;

                monthTens.setImageBitmap(backgroundM1);
                monthTens.getLayoutParams().height = h;
                monthTens.getLayoutParams().width = w;
                monthTens.requestLayout();

                monthOnes.setImageBitmap(backgroundM2);
                monthOnes.getLayoutParams().height = h;
                monthOnes.getLayoutParams().width = w;
                monthOnes.requestLayout();

                dayTens.setImageBitmap(backgroundM1);
                dayTens.getLayoutParams().height = h;
                dayTens.getLayoutParams().width = w;
                dayTens.requestLayout();

                dayOnes.setImageBitmap(backgroundM3);
                dayOnes.getLayoutParams().height = h;
                dayOnes.getLayoutParams().width = w;
                dayOnes.requestLayout();

                dateSlash.setImageBitmap(backgroundM4);
                dateSlash.getLayoutParams().height = h;
                dateSlash.getLayoutParams().width = w;
                dateSlash.requestLayout();
                break;
            }
            // Steps shows five glyphs from two images, the first view using the second file and
            // the other four sharing the first.
            case STEPS: {
                File file1 = new File(getApplicationContext().getFilesDir() + "/watchface".concat("/") + "0022.png");
                File file2 = new File(getApplicationContext().getFilesDir() + "/watchface".concat("/") + "0023.png");

                Bitmap backgroundS1 = BitmapFactory.decodeFile(file1.getAbsolutePath());
                Bitmap backgroundS2 = BitmapFactory.decodeFile(file2.getAbsolutePath());

                int w = stepsFontSize[0] * SCALE_RATIO;
                int h = stepsFontSize[1] * SCALE_RATIO;

                steps1.setImageBitmap(backgroundS2);
                steps1.getLayoutParams().height = h;
                steps1.getLayoutParams().width = w;
                steps1.requestLayout();

                steps2.setImageBitmap(backgroundS1);
                steps2.getLayoutParams().height = h;
                steps2.getLayoutParams().width = w;
                steps2.requestLayout();

                steps3.setImageBitmap(backgroundS1);
                steps3.getLayoutParams().height = h;
                steps3.getLayoutParams().width = w;
                steps3.requestLayout();

                steps4.setImageBitmap(backgroundS1);
                steps4.getLayoutParams().height = h;
                steps4.getLayoutParams().width = w;
                steps4.requestLayout();

                steps5.setImageBitmap(backgroundS1);
                steps5.getLayoutParams().height = h;
                steps5.getLayoutParams().width = w;
                steps5.requestLayout();

                break;
            }
            // Distance views differ in width: distance3 is half a glyph wide and distance6 three
            // glyphs wide; with distanceFontSize {6, 10} that gives w 24 and h 40, so distance3 is
            // 12 wide and distance6 is 72 wide.
            case DISTANCE: {
                File file1 = new File(getApplicationContext().getFilesDir() + "/watchface".concat("/") + "0032.png");
                File file2 = new File(getApplicationContext().getFilesDir() + "/watchface".concat("/") + "0033.png");
                File file3 = new File(getApplicationContext().getFilesDir() + "/watchface".concat("/") + "0042.png");
                File file4 = new File(getApplicationContext().getFilesDir() + "/watchface".concat("/") + "0043.png");


                Bitmap backgroundM1 = BitmapFactory.decodeFile(file1.getAbsolutePath());
                Bitmap backgroundM2 = BitmapFactory.decodeFile(file2.getAbsolutePath());
                Bitmap backgroundM3 = BitmapFactory.decodeFile(file3.getAbsolutePath());
                Bitmap backgroundM4 = BitmapFactory.decodeFile(file4.getAbsolutePath());

                int w = distanceFontSize[0] * SCALE_RATIO;
                int h = distanceFontSize[1] * SCALE_RATIO;

                distance1.setImageBitmap(backgroundM2);
                distance1.getLayoutParams().height = h;
                distance1.getLayoutParams().width =w;
                distance1.requestLayout();

                distance2.setImageBitmap(backgroundM1);
                distance2.getLayoutParams().height = h;
                distance2.getLayoutParams().width = w;
                distance2.requestLayout();

                distance3.setImageBitmap(backgroundM4);
                distance3.getLayoutParams().height = h;
                distance3.getLayoutParams().width =w/2;
                distance3.requestLayout();

                distance4.setImageBitmap(backgroundM1);
                distance4.getLayoutParams().height = h;
                distance4.getLayoutParams().width = w;
                distance4.requestLayout();

                distance5.setImageBitmap(backgroundM1);
                distance5.getLayoutParams().height = h;
                distance5.getLayoutParams().width = w;
                distance5.requestLayout();

                distance6.setImageBitmap(backgroundM3);
                distance6.getLayoutParams().height = h;
                distance6.getLayoutParams().width = 3*w;
                distance6.requestLayout();
                break;

            }
        }
    }

    /**
     * Builds a drag handler for one group: the group follows the finger by margin changes while
     * moving, and on release its place is written as constraint margins from the background,
     * clamped to the band area. It returns true for every event so the view keeps receiving the
     * MOVE and UP events of the gesture.
     */
    private View.OnTouchListener onTouchListener(final Integer type) {
        return new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Raw screen coordinates are used so the offset stays correct while the view
                // itself moves under the finger.
                final int x = (int) event.getRawX();
                final int y = (int) event.getRawY();
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        // Stops the surrounding scroll view from taking the gesture, so a vertical
                        // drag moves the element instead of scrolling.
                        positionScrollview.requestDisallowInterceptTouchEvent(true);

                        final ConstraintLayout.LayoutParams lParams = (ConstraintLayout.LayoutParams) view.getLayoutParams();
                        // Stores the pointer's distance from the current margins; ACTION_MOVE
                        // subtracts it so the element keeps its grab point instead of jumping its
                        // corner to the finger.
                        xDelta = x - lParams.leftMargin;
                        yDelta = y - lParams.topMargin;

                        break;
                    case MotionEvent.ACTION_UP:
                        // The clone copies every existing constraint of the preview, so only the
                        // two anchors reset below change when the set is applied.
                        ConstraintSet constraintSet = new ConstraintSet();
                        constraintSet.clone((ConstraintLayout) mainLayout);

                        // Clamp the dropped element inside the band preview
                        switch (type){
                            // Each group limits x to the band width minus the group's width in
                            // band units and y to the band height minus one glyph height, then
                            // scales to pixels. With timeFontSize {10, 20}: x limit is (120 - 2 -
                            // 40) * 4 = 312 and y limit is (240 - 20) * 4 = 880, so a drop at x
                            // 400 snaps to 312 while a drop at x 200 stays at 200.
                            case TIME:
                                if(view.getX()>(MIBAND_WIDTH-2-timeFontSize[0]*4)*SCALE_RATIO)
                                    constraintSet.connect(R.id.time, ConstraintSet.START, R.id.background, ConstraintSet.START, (MIBAND_WIDTH-2-timeFontSize[0]*4)*SCALE_RATIO);
                                else
                                constraintSet.connect(R.id.time, ConstraintSet.START, R.id.background, ConstraintSet.START, (int) view.getX());

                                if(view.getY()>(MIBAND_HEIGHT- timeFontSize[1])*SCALE_RATIO)
                                    constraintSet.connect(R.id.time, ConstraintSet.TOP, R.id.background, ConstraintSet.TOP, (MIBAND_HEIGHT-timeFontSize[1])*SCALE_RATIO);
                                else
                                    constraintSet.connect(R.id.time, ConstraintSet.TOP, R.id.background, ConstraintSet.TOP, (int) view.getY());

                                break;
                            case DATE:
                                // Date width is taken as five glyphs; with dateFontSize {8, 16}
                                // the x limit is (120 - 40) * 4 = 320.
                                if(view.getX()>(MIBAND_WIDTH-dateFontSize[0]*5)*SCALE_RATIO)
                                    constraintSet.connect(R.id.date, ConstraintSet.START, R.id.background, ConstraintSet.START, (MIBAND_WIDTH-dateFontSize[0]*5)*SCALE_RATIO);
                                else
                                    constraintSet.connect(R.id.date, ConstraintSet.START, R.id.background, ConstraintSet.START, (int) view.getX());

                                if(view.getY()>(MIBAND_HEIGHT- dateFontSize[1])*SCALE_RATIO)
                                    constraintSet.connect(R.id.date, ConstraintSet.TOP, R.id.background, ConstraintSet.TOP, (MIBAND_HEIGHT-dateFontSize[1])*SCALE_RATIO);
                                else
                                    constraintSet.connect(R.id.date, ConstraintSet.TOP, R.id.background, ConstraintSet.TOP, (int) view.getY());
                                break;
                            case STEPS:
                                // Steps width is five glyphs plus 8 band units; with stepsFontSize
                                // {8, 16} the x limit is (120 - 8 - 40) * 4 = 288.
                                if(view.getX()>(MIBAND_WIDTH-8-stepsFontSize[0]*5)*SCALE_RATIO)
                                    constraintSet.connect(R.id.steps, ConstraintSet.START, R.id.background, ConstraintSet.START, (MIBAND_WIDTH-8-stepsFontSize[0]*5)*SCALE_RATIO);
                                else
                                    constraintSet.connect(R.id.steps, ConstraintSet.START, R.id.background, ConstraintSet.START, (int) view.getX());

                                if(view.getY()>(MIBAND_HEIGHT- stepsFontSize[1])*SCALE_RATIO)
                                    constraintSet.connect(R.id.steps, ConstraintSet.TOP, R.id.background, ConstraintSet.TOP, (MIBAND_HEIGHT-stepsFontSize[1])*SCALE_RATIO);
                                else
                                    constraintSet.connect(R.id.steps, ConstraintSet.TOP, R.id.background, ConstraintSet.TOP, (int) view.getY());
                                break;
                            case DISTANCE:
                                // Distance width is eight glyphs plus 10 band units; with
                                // distanceFontSize {6, 10} the x limit is (120 - 10 - 48) * 4 =
                                // 248 and the y limit is (240 - 10) * 4 = 920.
                                if(view.getX()>(MIBAND_WIDTH-10-distanceFontSize[0]*8)*SCALE_RATIO)
                                    constraintSet.connect(R.id.distance, ConstraintSet.START, R.id.background, ConstraintSet.START, (MIBAND_WIDTH-10-distanceFontSize[0]*8)*SCALE_RATIO);
                                else
                                    constraintSet.connect(R.id.distance, ConstraintSet.START, R.id.background, ConstraintSet.START, (int) view.getX());

                                if(view.getY()>(MIBAND_HEIGHT- distanceFontSize[1])*SCALE_RATIO)
                                    constraintSet.connect(R.id.distance, ConstraintSet.TOP, R.id.background, ConstraintSet.TOP, (MIBAND_HEIGHT-distanceFontSize[1])*SCALE_RATIO);
                                else
                                    constraintSet.connect(R.id.distance, ConstraintSet.TOP, R.id.background, ConstraintSet.TOP, (int) view.getY());

                                break;
                        }

                        // These checks run after the switch on purpose: connect on the same anchor
                        // replaces the earlier margin, so a negative drop is pinned to 0 instead
                        // of keeping the negative value set above.
                        if(view.getX()<0){
                            constraintSet.connect(view.getId(), ConstraintSet.START, R.id.background, ConstraintSet.START, 0);
                        }

                        if(view.getY()<0){
                            constraintSet.connect(view.getId(), ConstraintSet.TOP, R.id.background, ConstraintSet.TOP, 0);
                        }

                        // Applying rewrites the layout params from the set, replacing the margins
                        // changed during ACTION_MOVE with the clamped values.
                        constraintSet.applyTo((ConstraintLayout)mainLayout);

                        // Hands touch interception back to the scroll view once the drag is
                        // finished.
                        positionScrollview.requestDisallowInterceptTouchEvent(false);
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Moves the element by rewriting its left and top margins from the raw
                        // pointer minus the saved offset; right and bottom are zeroed so only the
                        // start and top margins decide where it sits.
                        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) view.getLayoutParams();
                        layoutParams.leftMargin = x - xDelta;
                        layoutParams.topMargin = y - yDelta;
                        layoutParams.rightMargin = 0;
                        layoutParams.bottomMargin = 0;
                        view.setLayoutParams(layoutParams);
                        break;
                }

                // Both the moved view and the preview are redrawn after each event so the
                // element's new spot is visible at once.
                view.invalidate();
                mainLayout.invalidate();
                return true;
            }
        };
    }

    /**
     * Places each group from the Intent positions, scaling band units to preview pixels; a time
     * position of {6, 20} becomes 24 and 80 pixels from the background's start and top.
     */
    private void setElementsPosition() {
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone((ConstraintLayout) mainLayout);

        constraintSet.connect(R.id.time, ConstraintSet.START, R.id.background, ConstraintSet.START, timePosition[0]* SCALE_RATIO);
        constraintSet.connect(R.id.time, ConstraintSet.TOP, R.id.background, ConstraintSet.TOP, timePosition[1]*SCALE_RATIO);

        constraintSet.connect(R.id.date, ConstraintSet.START, R.id.background, ConstraintSet.START, datePosition[0]*SCALE_RATIO);
        constraintSet.connect(R.id.date, ConstraintSet.TOP, R.id.background, ConstraintSet.TOP, datePosition[1]*SCALE_RATIO);

        constraintSet.connect(R.id.steps, ConstraintSet.START, R.id.background, ConstraintSet.START, stepsPosition[0]*SCALE_RATIO);
        constraintSet.connect(R.id.steps, ConstraintSet.TOP, R.id.background, ConstraintSet.TOP, stepsPosition[1]*SCALE_RATIO);

        constraintSet.connect(R.id.distance, ConstraintSet.START, R.id.background, ConstraintSet.START, distancePosition[0]*SCALE_RATIO);
        constraintSet.connect(R.id.distance, ConstraintSet.TOP, R.id.background, ConstraintSet.TOP, distancePosition[1]*SCALE_RATIO);

        constraintSet.applyTo((ConstraintLayout)mainLayout);
    }

    /**
     * Moves the groups to fixed default spots given in band units: time at (6, 20), date at (60,
     * 69), steps at the top left corner and distance at (0, 100), each multiplied by SCALE_RATIO
     * before use.
     */
    private void resetElementsPosition() {
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone((ConstraintLayout) mainLayout);

        constraintSet.connect(R.id.time, ConstraintSet.START, R.id.background, ConstraintSet.START, 6*SCALE_RATIO);
        constraintSet.connect(R.id.time, ConstraintSet.TOP, R.id.background, ConstraintSet.TOP, 20*SCALE_RATIO);

        constraintSet.connect(R.id.date, ConstraintSet.START, R.id.background, ConstraintSet.START, 60*SCALE_RATIO);
        constraintSet.connect(R.id.date, ConstraintSet.TOP, R.id.background, ConstraintSet.TOP,69*SCALE_RATIO);

        constraintSet.connect(R.id.steps, ConstraintSet.START, R.id.background, ConstraintSet.START, 0);
        constraintSet.connect(R.id.steps, ConstraintSet.TOP, R.id.background, ConstraintSet.TOP, 0);

        constraintSet.connect(R.id.distance, ConstraintSet.START, R.id.background, ConstraintSet.START, 0);
        constraintSet.connect(R.id.distance, ConstraintSet.TOP, R.id.background, ConstraintSet.TOP, 100*SCALE_RATIO);
        // Applying rewrites the margins of all four groups at once; nothing is returned to the
        // caller until Save is pressed.
        constraintSet.applyTo((ConstraintLayout)mainLayout);
    }


}
