/*
 * Lets the user design a custom watchface from four elements (time, date, steps, distance), each
 * with its own visibility, font, size and colour, plus an optional cropped background and element
 * positions. It previews the result at 1.5 times the band's pixel scale. Each font, size or colour
 * choice is stored in dataArray and starts an asynchronous font request. The request's callback
 * renders digit PNGs into the app's watchface directory under fixed four-digit image numbers, then
 * redraws the preview from those files. On sync, premium users get visibility saved to
 * preferences, a JSON layout built from the visible preview views and saved, a packing event
 * posted on the EventBus, and the update screen opened; the image indices in that JSON must stay
 * in step with the file numbers renderAssets writes.
 */
package ui.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.provider.FontRequest;
import android.support.v4.provider.FontsContractCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;

import com.elmebex.mimhr.MIMHRApplication;
import com.elmebex.mimhr.MainActivity;
import com.elmebex.mimhr.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import miband.UICommunicationService;

import org.greenrobot.eventbus.EventBus;

import ui.activities.CropActivity;
import ui.activities.CustomizeElementsPositionActivity;
import ui.activities.WatchfaceUpdateActivity;

import ralrenia.AssetsGenerator;
import ralrenia.RalreniaManager;
import ralrenia.events.StartPackingWatchfaceEvent;

/**
 * Every piece of state lives in instance fields bound in onViewCreated: listeners, font callbacks
 * and the JSON builders all read the same view fields and dataArray, so a change to one of them is
 * seen by all the others.
 */
public class WatchFaceFragment extends MihrFragment {

    /**
     * Request codes for startActivityForResult; onActivityResult tells the three flows apart only
     * by these, so PICK_IMAGE (1), CROP_IMAGE (2) and CUSTOMIZE_ITEMS_POSITION (3) must stay
     * distinct.
     */
    private static final int CROP_IMAGE = 2;
    private static final int CUSTOMIZE_ITEMS_POSITION = 3;
    /**
     * Settings grid indexed [element][setting]: rows are TIME, DATE, STEPS, DISTANCE and columns
     * VISIBILITY, FONT, FONT_SIZE, FONT_COLOR. Apart from visibility (1 shown, 0 hidden), each
     * cell holds a spinner position that the getters below use as an index into the matching
     * string array; for example dataArray[DATE][FONT_COLOR] = 2 makes the date glyphs red.
     */
    int[][] dataArray = new int[4][4];

    /**
     * Row indices into dataArray, also used as the item argument carried through generateAssets,
     * loadFont, renderAssets and reloadView.
     */
    private static final int TIME = 0;
    private static final int DATE = 1;
    private static final int STEPS = 2;
    private static final int DISTANCE = 3;

    /**
     * Column indices into dataArray.
     */
    private static final int VISIBILITY = 0;
    private static final int FONT = 1;
    private static final int FONT_SIZE = 2;
    private static final int FONT_COLOR = 3;

    /**
     * Thread that processes font requests; onViewCreated creates it, onResume replaces it and
     * onPause quits it, so loadFont must always post through the handler built on the current
     * thread's looper.
     */
    private HandlerThread handlerThread;
    private Handler handler;

    Button changeBackground;

    Button shareConfiguration;

    Button changePositions;

    /**
     * Shows the blank white 0000.png until a cropped background is chosen, then that bitmap.
     */
    ImageView mibandBackground;

    private static final int PICK_IMAGE = 1;
    ConstraintLayout time;

    ConstraintLayout timeHeader;
    ConstraintLayout timeContent;
    ImageView timeExpand;
    ImageView time1;
    ImageView time2;
    ImageView time3;
    ImageView time4;

    ConstraintLayout date;
    ConstraintLayout dateHeader;
    ConstraintLayout dateContent;
    ImageView dateExpand;
    ImageView date1;
    ImageView date2;
    ImageView date3;
    ImageView date4;
    ImageView dateSlash;

    ConstraintLayout steps;
    ConstraintLayout stepsHeader;
    ConstraintLayout stepsContent;
    ImageView stepsExpand;
    ImageView steps1;
    ImageView steps2;
    ImageView steps3;
    ImageView steps4;
    ImageView steps5;

    ConstraintLayout distance;
    ConstraintLayout distanceHeader;
    ConstraintLayout distanceContent;
    ImageView distanceExpand;
    ImageView distance1;
    ImageView distance2;
    ImageView distance3;
    ImageView distance4;
    ImageView distance5;
    ImageView distance6;

    Spinner spinnerTimeFont;
    Spinner spinnerTimeSize;
    Spinner spinnerTimeColor;
    Spinner spinnerDateFont;
    Spinner spinnerDateSize;
    Spinner spinnerDateColor;
    Spinner spinnerStepsFont;
    Spinner spinnerStepsSize;
    Spinner spinnerStepsColor;
    Spinner spinnerDistanceFont;
    Spinner spinnerDistanceSize;
    Spinner spinnerDistanceColor;

    Switch timeSwitch;
    Switch dateSwitch;
    Switch stepsSwitch;
    Switch distanceSwitch;

    Button sync;

    /**
     * Preferences file "watchface", where sync records which of the four elements were visible.
     */
    SharedPreferences prefs;
    /**
     * The app-private watchface directory; renderAssets and reloadView build the same path by
     * string from getFilesDir(), and every file in it is named by its four-digit image index.
     */
    File ralreniaDirectory;
    /**
     * Decoded cropped background, kept across pause so onResume can apply it again for premium
     * users; null until a crop succeeds.
     */
    Bitmap bmp = null;
    /**
     * Set to true whenever a cropped background is shown, and cleared on a premium resume if none
     * is held.
     */
    boolean isBackgroundChanged = false;

    /**
     * First file number for each element's ten digit images 0 to 9: TIME uses 0001 to 0010, DATE
     * 0011 to 0020 with 0021 as the slash, STEPS 0022 to 0031, DISTANCE 0032 to 0041 with 0042 as
     * the KM suffix and 0043 as the decimal point; 0000 is the background. The JSON builders
     * hard-code these same numbers, so the two must change together.
     */
    private static final int PNG_INDEX_TIME = 1;
    private static final int PNG_INDEX_DATE = 11;
    private static final int PNG_INDEX_STEPS = 22;
    private static final int PNG_INDEX_DISTANCE = 32;

    /**
     * Preview pixels per band pixel: a band coordinate of 40 is drawn at 60 in the preview, and a
     * preview X of 60 is written out as 40. Glyph views are also sized at 1.5 times the glyph size
     * so the preview stays in proportion.
     */
    private static final float SCALE_RATIO = 1.5f;

    /**
     * Path of the cropped background file returned by CropActivity; null until a crop has produced
     * one, and only then passed on to the positioning screen.
     */
    String filename;
    /**
     * Layout value handed to StartPackingWatchfaceEvent on sync; it starts at 5, and returning
     * from the positioning screen sets it to 5 again.
     */
    int defaultScreenLayout = 5;

    public WatchFaceFragment() {
    }

    public static WatchFaceFragment newInstance() {
        return new WatchFaceFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates the layout; all lookups and listener wiring wait for onViewCreated, when
        // the view tree exists.
        return inflater.inflate(R.layout.fragment_watch_face, container, false);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Asks for external storage write access without waiting for the answer: the result
        // arrives later and the setup below runs either way. The cast means the fragment must be
        // attached to an Activity context.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == (PackageManager.PERMISSION_DENIED)) {
            ActivityCompat.requestPermissions((Activity) getContext(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        }

        // The leading slash still resolves under getFilesDir(). The directory is created before
        // any asset generation, because FileOutputStream cannot create the PNG files inside a
        // missing directory.
        ralreniaDirectory = new File(getContext().getFilesDir(), "/watchface");
        prefs = getContext().getSharedPreferences("watchface", Context.MODE_PRIVATE);

        if (!ralreniaDirectory.exists()) {
            ralreniaDirectory.mkdirs();
        }

        // The font thread must be running before initMiBandPreview calls generateAssets, since
        // loadFont hands its requests to handler.
        handlerThread = new HandlerThread("FontThread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        mibandBackground = view.findViewById(R.id.miband_background);

        // Order matters here. sync has to be found before the device check at the end disables it.
        // initMiBandPreview binds the preview views before it requests the first fonts, whose
        // callbacks then draw into those views.
        initChangeBackgroundButton(view);
        initChangePositionsButton(view);
        initSyncButton(view);
        initShareButton(view);
        initSpinners(view);
        initSwitches(view);
        initMiBandPreview(view);

        // When UICommunicationService reports that the connected device is not the supported
        // model, a non-cancelable info dialog is shown and sync is disabled. Every other control
        // stays usable, so designs can still be previewed.
        if (!UICommunicationService.getInstance().isMiBand4()) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
            alertDialogBuilder.setTitle(getString(R.string.info));

            alertDialogBuilder.setMessage(getString(R.string.only_mi_band_4_info));

            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            alertDialogBuilder.show();
            sync.setEnabled(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The label is set on every resume, whatever the premium state.
        setPremiumText(getString(R.string.watchface_update_free));
        // Only premium users get the cropped background applied again and the share button
        // re-evaluated; for everyone else both stay as they were when the view was built.
        if (MIMHRApplication.getInstance().isPremium()) {
            if (bmp != null) {
                loadWatchfaceBackground(bmp);
                isBackgroundChanged = true;
            } else {
                isBackgroundChanged = false;
            }
            checkShareButton();
        }
        // onPause quits the thread, so a fresh one is started on every resume; the one from
        // onViewCreated is quit, after its pending requests, and replaced here on the first resume.
        handlerThread.quitSafely();
        handlerThread = new HandlerThread("FontThread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    @Override
    public void onPause() {
        super.onPause();
        // quit, unlike the quitSafely used in onResume, discards messages still queued, so font
        // requests pending at pause are not processed.
        handlerThread.quit();
    }

    /**
     * Builds the spinner listener for one cell of dataArray. The chosen position is stored first,
     * and only then is the element's whole glyph set regenerated from all of its current settings,
     * because the render reads dataArray. For example, a new date size rewrites files 0011 to
     * 0021.
     */
    private AdapterView.OnItemSelectedListener onItemSelectedListener(int item, int option) {
        return new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                WatchFaceFragment.this.dataArray[item][option] = position;
                generateAssets(getContext(), item);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // With nothing selected the cell falls back to position 0, but unlike a real
                // selection no assets are regenerated.
                WatchFaceFragment.this.dataArray[item][option] = 0;
            }
        };
    }

    /**
     * Switch listener for one element: records the checked state in dataArray and flips the
     * element's preview container.
     */
    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener(int item) {
        return new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                WatchFaceFragment.this.dataArray[item][VISIBILITY] = isChecked ? 1 : 0;
                switch (item) {
                    case TIME:
                        // This flips the current visibility rather than applying isChecked, so it
                        // matches the switch only while the container and the switch start out
                        // agreeing. INVISIBLE, unlike GONE, keeps the view's place and its X and
                        // Y, which the positioning screen and the JSON builders read.
                        WatchFaceFragment.this.time.setVisibility(WatchFaceFragment.this.time.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
                        break;
                    case DATE:
                        WatchFaceFragment.this.date.setVisibility(WatchFaceFragment.this.date.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
                        break;
                    case STEPS:
                        WatchFaceFragment.this.steps.setVisibility(WatchFaceFragment.this.steps.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
                        break;
                    case DISTANCE:
                        WatchFaceFragment.this.distance.setVisibility(WatchFaceFragment.this.distance.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
                        break;
                }
            }
        };
    }

    /**
     * Binds the four preview groups, wires their collapsible headers, seeds the initial font
     * sizes, then starts the first glyph renders and writes the blank background.
     */
    private void initMiBandPreview(View view) {
        time = view.findViewById(R.id.time);
        timeHeader = view.findViewById(R.id.timeHeader);
        timeContent = view.findViewById(R.id.timeContent);
        timeExpand = view.findViewById(R.id.timeExpand);
        time1 = view.findViewById(R.id.time1);
        time2 = view.findViewById(R.id.time2);
        time3 = view.findViewById(R.id.time3);
        time4 = view.findViewById(R.id.time4);

        date = view.findViewById(R.id.date);
        dateHeader = view.findViewById(R.id.dateHeader);
        dateContent = view.findViewById(R.id.dateContent);
        dateExpand = view.findViewById(R.id.dateExpand);
        date1 = view.findViewById(R.id.date1);
        date2 = view.findViewById(R.id.date2);
        date3 = view.findViewById(R.id.date3);
        date4 = view.findViewById(R.id.date4);
        dateSlash = view.findViewById(R.id.dateSlash);

        steps = view.findViewById(R.id.steps);
        stepsHeader = view.findViewById(R.id.stepsHeader);
        stepsContent = view.findViewById(R.id.stepsContent);
        stepsExpand = view.findViewById(R.id.stepsExpand);
        steps1 = view.findViewById(R.id.steps1);
        steps2 = view.findViewById(R.id.steps2);
        steps3 = view.findViewById(R.id.steps3);
        steps4 = view.findViewById(R.id.steps4);
        steps5 = view.findViewById(R.id.steps5);

        distance = view.findViewById(R.id.distance);
        distanceHeader = view.findViewById(R.id.distanceHeader);
        distanceContent = view.findViewById(R.id.distanceContent);
        distanceExpand = view.findViewById(R.id.distanceExpand);
        distance1 = view.findViewById(R.id.distance1);
        distance2 = view.findViewById(R.id.distance2);
        distance3 = view.findViewById(R.id.distance3);
        distance4 = view.findViewById(R.id.distance4);
        distance5 = view.findViewById(R.id.distance5);
        distance6 = view.findViewById(R.id.distance6);

        // Each header toggles its settings panel between GONE and VISIBLE and swaps the arrow icon
        // to match; GONE also frees the panel's space in the layout.
        timeHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (timeContent.getVisibility() == View.VISIBLE) {
                    timeContent.setVisibility(View.GONE);
                    timeExpand.setImageResource(R.drawable.expand_more);
                } else {
                    timeContent.setVisibility(View.VISIBLE);
                    timeExpand.setImageResource(R.drawable.expand_less);
                }
            }
        });
        dateHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dateContent.getVisibility() == View.VISIBLE) {
                    dateContent.setVisibility(View.GONE);
                    dateExpand.setImageResource(R.drawable.expand_more);
                } else {
                    dateContent.setVisibility(View.VISIBLE);
                    dateExpand.setImageResource(R.drawable.expand_less);
                }
            }
        });
        stepsHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (stepsContent.getVisibility() == View.VISIBLE) {
                    stepsContent.setVisibility(View.GONE);
                    stepsExpand.setImageResource(R.drawable.expand_more);
                } else {
                    stepsContent.setVisibility(View.VISIBLE);
                    stepsExpand.setImageResource(R.drawable.expand_less);
                }
            }
        });
        distanceHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (distanceContent.getVisibility() == View.VISIBLE) {
                    distanceContent.setVisibility(View.GONE);
                    distanceExpand.setImageResource(R.drawable.expand_more);
                } else {
                    distanceContent.setVisibility(View.VISIBLE);
                    distanceExpand.setImageResource(R.drawable.expand_less);
                }
            }
        });
        // Matches spinnerTimeSize.setSelection(5) in initSpinners, while the other three start at
        // size position 0 like their spinners. The two must agree, or the first render uses a
        // different size from the one the spinner shows.
        dataArray[TIME][FONT_SIZE] = 5;

        dataArray[DATE][FONT_SIZE] = 0;
        dataArray[STEPS][FONT_SIZE] = 0;
        dataArray[DISTANCE][FONT_SIZE] = 0;

        // Each call only starts an asynchronous font request; the PNGs and the preview digits
        // appear once its callback has run renderAssets.
        generateAssets(getContext(), TIME);
        generateAssets(getContext(), DATE);
        generateAssets(getContext(), STEPS);
        generateAssets(getContext(), DISTANCE);

        // Written synchronously, so 0000.png exists before any cropped background is chosen and
        // before the first sync.
        generateBlankBackground();
    }

    private void initChangeBackgroundButton(View view) {
        changeBackground = view.findViewById(R.id.change_background);
        changeBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a system chooser for any image; the picked URI returns to onActivityResult
                // under PICK_IMAGE and is then sent on for cropping.
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(intent, getString(R.string.select_picture)), PICK_IMAGE);
            }
        });
    }

    /**
     * Attaches the four adapters. Time size uses the big size list; the date, steps and distance
     * size spinners share the small list; all font spinners share one adapter and all colour
     * spinners another. Each selection is set before its listener is attached.
     */
    private void initSpinners(View view) {
        spinnerTimeFont = view.findViewById(R.id.spinnerTimeFont);
        spinnerTimeSize = view.findViewById(R.id.spinnerTimeSize);
        spinnerTimeColor = view.findViewById(R.id.spinnerTimeColor);

        spinnerDateFont = view.findViewById(R.id.spinnerDateFont);
        spinnerDateSize = view.findViewById(R.id.spinnerDateSize);
        spinnerDateColor = view.findViewById(R.id.spinnerDateColor);

        spinnerStepsFont = view.findViewById(R.id.spinnerStepsFont);
        spinnerStepsSize = view.findViewById(R.id.spinnerStepsSize);
        spinnerStepsColor = view.findViewById(R.id.spinnerStepsColor);

        spinnerDistanceFont = view.findViewById(R.id.spinnerDistanceFont);
        spinnerDistanceSize = view.findViewById(R.id.spinnerDistanceSize);
        spinnerDistanceColor = view.findViewById(R.id.spinnerDistanceColor);

        // Size entries are "WxH" strings parsed by getFontSize, and the position chosen in each
        // spinner is the index stored in dataArray.
        ArrayAdapter<CharSequence> adapterTimeSize = ArrayAdapter.createFromResource(getContext(),
                R.array.watchface_big_font_size_type_array, R.layout.watchface_spinner_item);

        ArrayAdapter<CharSequence> adapterDateSize = ArrayAdapter.createFromResource(this.getContext(),
                R.array.watchface_small_font_size_type_array, R.layout.watchface_spinner_item);

        ArrayAdapter<CharSequence> adapterFont = ArrayAdapter.createFromResource(this.getContext(),
                R.array.watchface_font_type_array, R.layout.watchface_spinner_item);

        ArrayAdapter<CharSequence> adapterColor = ArrayAdapter.createFromResource(this.getContext(),
                R.array.watchface_font_color_type_array, R.layout.watchface_spinner_item);


        spinnerTimeSize.setAdapter(adapterTimeSize);
        spinnerTimeSize.setSelection(5);
        spinnerTimeSize.setOnItemSelectedListener(onItemSelectedListener(TIME, FONT_SIZE));

        spinnerTimeFont.setAdapter(adapterFont);
        spinnerTimeFont.setSelection(0);
        spinnerTimeFont.setOnItemSelectedListener(onItemSelectedListener(TIME, FONT));

        spinnerTimeColor.setAdapter(adapterColor);
        spinnerTimeColor.setSelection(0);
        spinnerTimeColor.setOnItemSelectedListener(onItemSelectedListener(TIME, FONT_COLOR));

        spinnerDateSize.setAdapter(adapterDateSize);
        spinnerDateSize.setSelection(0);
        spinnerDateSize.setOnItemSelectedListener(onItemSelectedListener(DATE, FONT_SIZE));

        spinnerDateFont.setAdapter(adapterFont);
        spinnerDateFont.setSelection(0);
        spinnerDateFont.setOnItemSelectedListener(onItemSelectedListener(DATE, FONT));

        spinnerDateColor.setAdapter(adapterColor);
        spinnerDateColor.setSelection(0);
        spinnerDateColor.setOnItemSelectedListener(onItemSelectedListener(DATE, FONT_COLOR));

        spinnerStepsSize.setAdapter(adapterDateSize);
        spinnerStepsSize.setSelection(0);
        spinnerStepsSize.setOnItemSelectedListener(onItemSelectedListener(STEPS, FONT_SIZE));

        spinnerStepsFont.setAdapter(adapterFont);
        spinnerStepsFont.setSelection(0);
        spinnerStepsFont.setOnItemSelectedListener(onItemSelectedListener(STEPS, FONT));

        spinnerStepsColor.setAdapter(adapterColor);
        spinnerStepsColor.setSelection(0);
        spinnerStepsColor.setOnItemSelectedListener(onItemSelectedListener(STEPS, FONT_COLOR));

        spinnerDistanceSize.setAdapter(adapterDateSize);
        spinnerDistanceSize.setSelection(0);
        spinnerDistanceSize.setOnItemSelectedListener(onItemSelectedListener(DISTANCE, FONT_SIZE));

        spinnerDistanceFont.setAdapter(adapterFont);
        spinnerDistanceFont.setSelection(0);
        spinnerDistanceFont.setOnItemSelectedListener(onItemSelectedListener(DISTANCE, FONT));

        spinnerDistanceColor.setAdapter(adapterColor);
        spinnerDistanceColor.setSelection(0);
        spinnerDistanceColor.setOnItemSelectedListener(onItemSelectedListener(DISTANCE, FONT_COLOR));
    }

    /**
     * Binds the visibility switches and marks all four elements visible in dataArray. The toggle
     * in onCheckedChangeListener stays consistent only while these flags, the switches and the
     * preview views start out in agreement.
     */
    private void initSwitches(View view) {
        timeSwitch = view.findViewById(R.id.timeSwitch);
        dateSwitch = view.findViewById(R.id.dateSwitch);
        stepsSwitch = view.findViewById(R.id.stepsSwitch);
        distanceSwitch = view.findViewById(R.id.distanceSwitch);
        timeSwitch.setOnCheckedChangeListener(onCheckedChangeListener(TIME));
        dateSwitch.setOnCheckedChangeListener(onCheckedChangeListener(DATE));
        stepsSwitch.setOnCheckedChangeListener(onCheckedChangeListener(STEPS));
        distanceSwitch.setOnCheckedChangeListener(onCheckedChangeListener(DISTANCE));
        dataArray[TIME][VISIBILITY] = 1;
        dataArray[DATE][VISIBILITY] = 1;
        dataArray[STEPS][VISIBILITY] = 1;
        dataArray[DISTANCE][VISIBILITY] = 1;
    }

    /**
     * Sends the current layout to the positioning screen in band coordinates. Each container's
     * preview X and Y is divided by SCALE_RATIO and truncated, so a preview X of 100.0 becomes 66.
     * Visibility comes from dataArray and the glyph size as {width, height}; the edited positions
     * return under CUSTOMIZE_ITEMS_POSITION.
     */
    private void initChangePositionsButton(View view) {
        changePositions = view.findViewById(R.id.change_positions);
        changePositions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), CustomizeElementsPositionActivity.class);
                // The background file is passed only once a crop has produced one; otherwise the
                // extra is left out.
                if(filename != null && !filename.equals(""))
                    intent.putExtra("filename", filename);
                intent.putExtra("time_visibility", dataArray[TIME][VISIBILITY] == 1);
                intent.putExtra("time_position", new int[]{(int) (time.getX() / SCALE_RATIO), (int) (time.getY() / SCALE_RATIO)});
                intent.putExtra("time_font_size", getFontSizeFromArray(TIME));
                intent.putExtra("date_visibility", dataArray[DATE][VISIBILITY] == 1);
                intent.putExtra("date_position", new int[]{(int) (date.getX() / SCALE_RATIO), (int) (date.getY() / SCALE_RATIO)});
                intent.putExtra("date_font_size", getFontSizeFromArray(DATE));
                intent.putExtra("steps_visibility", dataArray[STEPS][VISIBILITY] == 1);
                intent.putExtra("steps_position", new int[]{(int) (steps.getX() / SCALE_RATIO), (int) (steps.getY() / SCALE_RATIO)});
                intent.putExtra("steps_font_size", getFontSizeFromArray(STEPS));
                intent.putExtra("distance_visibility", dataArray[DISTANCE][VISIBILITY] == 1);
                intent.putExtra("distance_position", new int[]{(int) (distance.getX() / SCALE_RATIO), (int) (distance.getY() / SCALE_RATIO)});
                intent.putExtra("distance_font_size", getFontSizeFromArray(DISTANCE));
                startActivityForResult(intent, CUSTOMIZE_ITEMS_POSITION);
            }
        });
    }

    /**
     * Sync: premium users save, pack and move to the update screen; everyone else gets the
     * purchase dialog instead.
     */
    private void initSyncButton(View view) {
        sync = view.findViewById(R.id.sync);
        sync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MIMHRApplication.getInstance().isPremium()) {
                    // Visibility here is read from the preview containers, the same source the
                    // JSON builders use, not from dataArray.
                    prefs.edit().putBoolean("time", time.getVisibility() == View.VISIBLE).apply();
                    prefs.edit().putBoolean("date", date.getVisibility() == View.VISIBLE).apply();
                    prefs.edit().putBoolean("steps", steps.getVisibility() == View.VISIBLE).apply();
                    prefs.edit().putBoolean("distance", distance.getVisibility() == View.VISIBLE).apply();

                    // Built from the views' current positions and visibility, so only elements
                    // whose container is VISIBLE appear in the layout.
                    String json = getFullJsonString();
                    try {
                        // The customized layout, the same value defaultScreenLayout holds.
                        RalreniaManager.getInstance(RalreniaManager.CUSTOMIZED, getContext()).saveJson(json, "watchface-custom.json");
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // pack watchface
                    EventBus.getDefault().post(new StartPackingWatchfaceEvent(defaultScreenLayout));
                    // show the update screen
                    Intent intent = new Intent(getContext(), WatchfaceUpdateActivity.class);
                    // The packing event is posted even if saving the JSON threw, since both
                    // handlers above only print the stack trace; the update screen opens right
                    // after the post.
                    startActivity(intent);
                } else {
                    // Non-premium path: nothing is saved or packed, and the dialog cannot be
                    // dismissed by tapping outside it.
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
                    alertDialogBuilder.setTitle(R.string.this_is_premium_title);
                    alertDialogBuilder.setMessage(R.string.frequency_dialog_premium_message);
                    alertDialogBuilder.setCancelable(false);
                    alertDialogBuilder.setPositiveButton(R.string.get_premium, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Purchase is started through the host activity, so this fragment must
                            // be hosted by MainActivity or the cast fails.
                            dialogInterface.dismiss();
                            ((MainActivity) getContext()).purchase();
                        }
                    });
                    alertDialogBuilder.setNegativeButton(R.string.not_now, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    alertDialogBuilder.show();
                }
            }
        });
    }

    /**
     * Binds the share button and hides it unless a packed file already exists. Sharing itself is
     * premium only, and a non-premium tap does nothing.
     */
    private void initShareButton(View view) {
        shareConfiguration = view.findViewById(R.id.shareConfiguration);
        checkShareButton();
        shareConfiguration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (MIMHRApplication.getInstance().isPremium()) {
                    // Fixed output location in the public Downloads folder; checkShareButton looks
                    // at the same path.
                    String binFilePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/watchface_out.bin";
                    File binFile = new File(binFilePath);
                    shareFile(binFile);
                }
            }
        });
    }

    /**
     * The button is visible only while Downloads/watchface_out.bin exists. This runs when the view
     * is built and, for premium users, on every resume, so a newly packed file brings the button
     * back.
     */
    private void checkShareButton() {
        String binFilePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/watchface_out.bin";
        File binFile = new File(binFilePath);
        if (binFile.exists())
            shareConfiguration.setVisibility(View.VISIBLE);
        else
            shareConfiguration.setVisibility(View.GONE);
    }

    /**
     * Shares the file through a chooser using a content URI from the app's FileProvider authority;
     * FileProvider throws IllegalArgumentException if the file lies outside the paths configured
     * for that authority.
     */
    private void shareFile(File file) {
        Intent intentShareFile = new Intent(Intent.ACTION_SEND);

        // Wildcard MIME type, so any app that accepts a stream may be offered.
        intentShareFile.setType("*/*");

        Uri uri = FileProvider.getUriForFile(getContext(), "com.elmebex.mimhr.provider", file);

        intentShareFile.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(Intent.createChooser(intentShareFile, "Share File"));
    }

    /**
     * Maps a colour spinner position to a colour. Positions 1 to 14 return the fixed colours
     * below, for example 2 gives #FF0000. Position 0 and any unlisted position fall through to
     * black.
     */
    private int getFontColorFromArray(int item) {
        switch (dataArray[item][FONT_COLOR]) {
            case 1:
                return Color.parseColor("#FFFFFF");
            case 2:
                return Color.parseColor("#FF0000");
            case 3:
                return Color.parseColor("#00FF00");
            case 4:
                return Color.parseColor("#0000FF");
            case 5:
                return Color.parseColor("#FFFF00");
            case 6:
                return Color.parseColor("#00FFFF");
            case 7:
                return Color.parseColor("#888888");
            case 8:
                return Color.parseColor("#CCCCCC");
            case 9:
                return Color.parseColor("#444444");
            case 10:
                return Color.parseColor("#FF00FF");
            case 11:
                return Color.parseColor("#8A2BE2");
            case 12:
                return Color.parseColor("#FFA500");
            case 13:
                return Color.parseColor("#FFD700");
            case 14:
                return Color.parseColor("#A52A2A");
        }
        return Color.parseColor("#000000");
    }

    /**
     * TIME reads the big size list and every other element the small list, matching the adapter
     * each size spinner was given.
     */
    private int[] getFontSizeFromArray(int item) {
        if (item == TIME)
            return getFontSize(R.array.watchface_big_font_size_type_array, item);
        else
            return getFontSize(R.array.watchface_small_font_size_type_array, item);
    }

    /**
     * Splits the selected "WxH" entry on "x" into {width, height}, so an entry "24x36" yields {24,
     * 36}. Each entry must hold two integers or parseInt throws, and the stored position must lie
     * inside the array.
     */
    private int[] getFontSize(int watchface_array, int item) {
        int[] fontSize = new int[2];
        String[] sizes = getResources().getStringArray(watchface_array);
        String[] size = sizes[dataArray[item][FONT_SIZE]].split("x");

        fontSize[0] = Integer.parseInt(size[0]);
        fontSize[1] = Integer.parseInt(size[1]);
        return fontSize;
    }

    /**
     * Gives the same result as getFontSizeFromArray(TIME): the big size list indexed by the time
     * size position.
     */
    private int[] getTimeFontSize() {
        int[] fontSize = new int[2];
        String[] sizes = getResources().getStringArray(R.array.watchface_big_font_size_type_array);
        String[] size = sizes[dataArray[TIME][FONT_SIZE]].split("x");

        fontSize[0] = Integer.parseInt(size[0]);
        fontSize[1] = Integer.parseInt(size[1]);
        return fontSize;
    }

    /**
     * Returns the displayed font name, which loadFont uses as-is, both as the provider query and
     * as the fallback family name.
     */
    private String getFontFromArray(int item) {
        String[] fontNames = getResources().getStringArray(R.array.watchface_font_type_array);
        return fontNames[dataArray[item][FONT]];
    }

    /**
     * Used both right after cropping and on a premium resume; a black backing colour is set behind
     * the bitmap.
     */
    private void loadWatchfaceBackground(Bitmap bmp) {
        mibandBackground.setBackgroundColor(Color.BLACK);
        mibandBackground.setImageBitmap(bmp);
    }


    /**
     * Writes one element's glyph PNGs in the chosen colour, size and typeface, then refreshes that
     * element's preview. Digit i goes to file index + i, zero-padded to four digits, so TIME digit
     * 7 becomes 0008.png and DISTANCE digit 3 becomes 0035.png. Existing files are overwritten.
     */
    private void renderAssets(Context context, int item, Typeface typeface) throws IOException {
        int index;
        switch (item) {
            case TIME:
                index = PNG_INDEX_TIME;
                break;
            case DATE:
                index = PNG_INDEX_DATE;
                break;
            case STEPS:
                index = PNG_INDEX_STEPS;
                break;
            case DISTANCE:
                index = PNG_INDEX_DISTANCE;
                break;
            // An unknown item value writes into the time slots.
            default:
                index = PNG_INDEX_TIME;
                break;
        }

        FileOutputStream out;
        String outputString;
        Bitmap outputBitmap;

        int textColor = getFontColorFromArray(item);
        int[] size = getFontSizeFromArray(item);

        // The glyph text is the digit string of i, so file index + i always holds digit i;
        // reloadView and the packed JSON both rely on this.
        for (int i = 0; i < 10; i++) {
            outputString = context.getFilesDir() + "/watchface/" + String.format("%04d", index + i) + ".png";
            out = new FileOutputStream(outputString);

            outputBitmap = AssetsGenerator.textToBitmap(String.valueOf(i), size[0], size[1], textColor, typeface);
            outputBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        }

        // DATE also gets the "/" delimiter at 0021, straight after its ten digits (11 + 10).
        if (item == DATE) {
            outputString = context.getFilesDir() + "/watchface/" + String.format("%04d", 21) + ".png";
            out = new FileOutputStream(outputString);

            outputBitmap = AssetsGenerator.textToBitmap("/", size[0], size[1], textColor, typeface);
            outputBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        }

        // Stuff for distance
        if (item == DISTANCE) {
            // The KM suffix is drawn three glyphs wide and the decimal point half a glyph wide:
            // with a glyph width of 20 they are 60 and 10 pixels. An odd width rounds the point
            // down, so 15 gives 7.
            outputString = context.getFilesDir() + "/watchface/0042.png";
            out = new FileOutputStream(outputString);

            outputBitmap = AssetsGenerator.textToBitmap("KM", size[0] * 3, size[1], textColor, typeface);
            outputBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();


            outputString = context.getFilesDir() + "/watchface/0043.png";
            out = new FileOutputStream(outputString);

            outputBitmap = AssetsGenerator.textToBitmap(".", size[0] / 2, size[1], textColor, typeface);
            outputBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        }
        // Runs only after every stream is closed, so the preview decodes complete files.
        reloadView(item);
    }

    /**
     * Entry point for every regeneration: it only reads the element's font name and hands off to
     * loadFont; the files are written later, inside the font callback.
     */
    private void generateAssets(Context context, int item) {
        // font picked in the spinner for this item
        String font = getFontFromArray(item);
        loadFont(font, context, item);
    }

    private void generateBlankBackground() {
        // Background image 0000, the ImageIndex 0 that getFullJsonString puts in the Background
        // block.
        String outputString = getContext().getFilesDir() + "/watchface/0000.png";
        try {
            FileOutputStream out = new FileOutputStream(outputString);
            // A 120 by 240 pixel bitmap filled white.
            Bitmap blankBackground = Bitmap.createBitmap(120, 240, Bitmap.Config.ARGB_4444);
            Canvas canvas = new Canvas(blankBackground);

            canvas.drawColor(Color.WHITE);

            blankBackground.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        File imgFile = new File(getContext().getFilesDir() + "/watchface/0000.png");

        // Read back from disk for the preview; if the write failed, decodeFile returns null and
        // the preview image is cleared.
        Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
        this.mibandBackground.setImageBitmap(myBitmap);
    }

    /**
     * Redraws the sample values in the preview from the PNGs just written, picking files by digit:
     * TIME shows 1,2,0,0 (files 0002, 0003, 0001, 0001), DATE shows 0,1,0,2 plus slash, STEPS uses
     * 0022 and 0023, DISTANCE shows 1,0 . 0,0 KM. Each view is resized to the glyph size times
     * SCALE_RATIO so the preview matches the band scale.
     */
    private void reloadView(int item) {
        // Each case loads only the digit files its sample value needs. decodeFile returns null for
        // a missing file, which leaves that view empty rather than throwing.
        switch (item) {
            case TIME:
                File imgTimeZero = new File(getContext().getFilesDir() + "/watchface/0001.png");
                File imgTimeOne = new File(getContext().getFilesDir() + "/watchface/0002.png");
                File imgTimeTwo = new File(getContext().getFilesDir() + "/watchface/0003.png");

                Bitmap bitmapTimeZero = BitmapFactory.decodeFile(imgTimeZero.getAbsolutePath());
                Bitmap bitmapTimeOne = BitmapFactory.decodeFile(imgTimeOne.getAbsolutePath());
                Bitmap bitmapTimeTwo = BitmapFactory.decodeFile(imgTimeTwo.getAbsolutePath());

                int[] time_size = getFontSizeFromArray(TIME);

                // The float product is truncated, so a glyph size of 25x40 gives a 37 by 60 view.
                int time_width = (int) (SCALE_RATIO * time_size[0]);
                int time_height = (int) (SCALE_RATIO * time_size[1]);

                this.time1.setImageBitmap(bitmapTimeOne);
                this.time1.getLayoutParams().height = time_height;
                this.time1.getLayoutParams().width = time_width;
                this.time1.requestLayout();

                this.time2.setImageBitmap(bitmapTimeTwo);
                this.time2.getLayoutParams().height = time_height;
                this.time2.getLayoutParams().width = time_width;
                this.time2.requestLayout();

                this.time3.setImageBitmap(bitmapTimeZero);
                this.time3.getLayoutParams().height = time_height;
                this.time3.getLayoutParams().width = time_width;
                this.time3.requestLayout();

                this.time4.setImageBitmap(bitmapTimeZero);
                this.time4.getLayoutParams().height = time_height;
                this.time4.getLayoutParams().width = time_width;
                this.time4.requestLayout();
                break;
            case DATE:
                File imgDateZero = new File(getContext().getFilesDir() + "/watchface/0011.png");
                File imgDateOne = new File(getContext().getFilesDir() + "/watchface/0012.png");
                File imgDateTwo = new File(getContext().getFilesDir() + "/watchface/0013.png");
                File imgSlash = new File(getContext().getFilesDir() + "/watchface/0021.png");

                Bitmap bitmapDateZero = BitmapFactory.decodeFile(imgDateZero.getAbsolutePath());
                Bitmap bitmapDateOne = BitmapFactory.decodeFile(imgDateOne.getAbsolutePath());
                Bitmap bitmapDateTwo = BitmapFactory.decodeFile(imgDateTwo.getAbsolutePath());
                Bitmap bitmapSlash = BitmapFactory.decodeFile(imgSlash.getAbsolutePath());

                int[] date_size = getFontSizeFromArray(DATE);

                int date_width = (int) (SCALE_RATIO * date_size[0]);
                int date_height = (int) (SCALE_RATIO * date_size[1]);

                this.date1.setImageBitmap(bitmapDateZero);
                this.date1.getLayoutParams().height = date_height;
                this.date1.getLayoutParams().width = date_width;
                this.date1.requestLayout();

                this.date2.setImageBitmap(bitmapDateOne);
                this.date2.getLayoutParams().height = date_height;
                this.date2.getLayoutParams().width = date_width;
                this.date2.requestLayout();

                this.date3.setImageBitmap(bitmapDateZero);
                this.date3.getLayoutParams().height = date_height;
                this.date3.getLayoutParams().width = date_width;
                this.date3.requestLayout();

                this.date4.setImageBitmap(bitmapDateTwo);
                this.date4.getLayoutParams().height = date_height;
                this.date4.getLayoutParams().width = date_width;
                this.date4.requestLayout();

                this.dateSlash.setImageBitmap(bitmapSlash);
                this.dateSlash.getLayoutParams().height = date_height;
                this.dateSlash.getLayoutParams().width = date_width;
                this.dateSlash.requestLayout();
                break;
            case STEPS:
                File imgStepsZero = new File(getContext().getFilesDir() + "/watchface/0022.png");
                File imgStepsOne = new File(getContext().getFilesDir() + "/watchface/0023.png");


                Bitmap bitmapStepsZero = BitmapFactory.decodeFile(imgStepsZero.getAbsolutePath());
                Bitmap bitmapStepsOne = BitmapFactory.decodeFile(imgStepsOne.getAbsolutePath());

                int[] steps_size = getFontSizeFromArray(STEPS);
                int steps_width = (int) (SCALE_RATIO * steps_size[0]);
                int steps_height = (int) (SCALE_RATIO * steps_size[1]);

                this.steps1.setImageBitmap(bitmapStepsOne);
                this.steps1.getLayoutParams().height = steps_height;
                this.steps1.getLayoutParams().width = steps_width;
                this.steps1.requestLayout();

                this.steps2.setImageBitmap(bitmapStepsZero);
                this.steps2.getLayoutParams().height = steps_height;
                this.steps2.getLayoutParams().width = steps_width;
                this.steps2.requestLayout();
                
                this.steps3.setImageBitmap(bitmapStepsZero);
                this.steps3.getLayoutParams().height = steps_height;
                this.steps3.getLayoutParams().width = steps_width;
                this.steps3.requestLayout();

                this.steps4.setImageBitmap(bitmapStepsZero);
                this.steps4.getLayoutParams().height = steps_height;
                this.steps4.getLayoutParams().width = steps_width;
                this.steps4.requestLayout();

                this.steps5.setImageBitmap(bitmapStepsZero);
                this.steps5.getLayoutParams().height = steps_height;
                this.steps5.getLayoutParams().width = steps_width;
                this.steps5.requestLayout();
                break;
            case DISTANCE:
                File imgDistanceZero = new File(getContext().getFilesDir() + "/watchface/0032.png");
                File imgDistanceOne = new File(getContext().getFilesDir() + "/watchface/0033.png");
                File imgDistanceSuffix = new File(getContext().getFilesDir() + "/watchface/0042.png");
                File imgDistancePoint = new File(getContext().getFilesDir() + "/watchface/0043.png");

                Bitmap bitmapDistanceZero = BitmapFactory.decodeFile(imgDistanceZero.getAbsolutePath());
                Bitmap bitmapDistanceOne = BitmapFactory.decodeFile(imgDistanceOne.getAbsolutePath());
                Bitmap bitmapDistanceSuffix = BitmapFactory.decodeFile(imgDistanceSuffix.getAbsolutePath());
                Bitmap bitmapDistancePoint = BitmapFactory.decodeFile(imgDistancePoint.getAbsolutePath());

                int[] distance_size = getFontSizeFromArray(DISTANCE);
                int distance_width = (int) (SCALE_RATIO * distance_size[0]);
                int distance_height = (int) (SCALE_RATIO * distance_size[1]);

                this.distance1.setImageBitmap(bitmapDistanceOne);
                this.distance1.getLayoutParams().height = distance_height;
                this.distance1.getLayoutParams().width = distance_width;
                this.distance1.requestLayout();

                this.distance2.setImageBitmap(bitmapDistanceZero);
                this.distance2.getLayoutParams().height = distance_height;
                this.distance2.getLayoutParams().width = distance_width;
                this.distance2.requestLayout();

                this.distance3.setImageBitmap(bitmapDistancePoint);
                this.distance3.getLayoutParams().height = distance_height;
                // Half width here and triple width for distance6 mirror the point and KM bitmaps
                // that renderAssets draws.
                this.distance3.getLayoutParams().width = distance_width / 2;
                this.distance3.requestLayout();

                this.distance4.setImageBitmap(bitmapDistanceZero);
                this.distance4.getLayoutParams().height = distance_height;
                this.distance4.getLayoutParams().width = distance_width;
                this.distance4.requestLayout();

                this.distance5.setImageBitmap(bitmapDistanceZero);
                this.distance5.getLayoutParams().height = distance_height;
                this.distance5.getLayoutParams().width = distance_width;
                this.distance5.requestLayout();

                this.distance6.setImageBitmap(bitmapDistanceSuffix);
                this.distance6.getLayoutParams().height = distance_height;
                this.distance6.getLayoutParams().width = distance_width * 3;
                this.distance6.requestLayout();
                break;
        }
    }

    @Override
    public String getTitle() {
        return getString(R.string.watch_face);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored for all three request codes.
        if (resultCode == Activity.RESULT_OK) {
            Intent i;
            if (requestCode == PICK_IMAGE) {
                i = new Intent(getActivity(), CropActivity.class);
                // The picked content URI is passed as a string to the crop screen, whose result
                // returns under CROP_IMAGE.
                i.putExtra("uri", data.getData().toString());
                startActivityForResult(i, CROP_IMAGE);
            } else if (requestCode == CROP_IMAGE) {
                // CropActivity returns a file path. The bitmap is decoded from it, shown, and kept
                // in bmp so onResume can show it again; a failure to open or decode is only
                // printed.
                filename = data.getStringExtra("filename");
                try {
                    FileInputStream is = new FileInputStream(new File(filename));
                    bmp = BitmapFactory.decodeStream(is);
                    is.close();
                    loadWatchfaceBackground(bmp);
                    isBackgroundChanged = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (requestCode == CUSTOMIZE_ITEMS_POSITION) {
                // Each array is {x, y} in band coordinates, and multiplying by SCALE_RATIO turns
                // it back into a preview position, so 66 becomes 99.0. Combined with the
                // truncating division in the positions button, a round trip can move a view by
                // less than 1.5 preview pixels.
                int[] time_position = data.getIntArrayExtra("time_position");
                int[] date_position = data.getIntArrayExtra("date_position");
                int[] steps_position = data.getIntArrayExtra("steps_position");
                int[] distance_position = data.getIntArrayExtra("distance_position");

                time.setX(time_position[0] * SCALE_RATIO);
                time.setY(time_position[1] * SCALE_RATIO);
                date.setX(date_position[0] * SCALE_RATIO);
                date.setY(date_position[1] * SCALE_RATIO);
                steps.setX(steps_position[0] * SCALE_RATIO);
                steps.setY(steps_position[1] * SCALE_RATIO);
                distance.setX(distance_position[0] * SCALE_RATIO);
                distance.setY(distance_position[1] * SCALE_RATIO);
                // Reset to the same layout value the field starts with.
                defaultScreenLayout = 5;
            }
        }
    }

    /**
     * Fetches the named font asynchronously through the downloadable fonts provider on handler's
     * thread, which is recreated in onResume and quit in onPause; the callback comes back on the
     * calling thread. A failed request (no fonts provider) falls back to the installed font of
     * that family name.
     */
    private void loadFont(String fontName, Context context, int item) {
        // The query is the font name itself, and the certificate array makes the request accept
        // only a provider package signed with those certificates.
        final FontRequest request = new FontRequest("com.google.android.gms.fonts",
                "com.google.android.gms",
                fontName,
                R.array.com_google_android_gms_fonts_certs);
        FontsContractCompat.FontRequestCallback fontRequestCallback =
                new FontsContractCompat.FontRequestCallback() {
                    @Override
                    public void onTypefaceRetrieved(Typeface typeface) {
                        try {
                            // Both outcomes render: either the retrieved typeface, or whatever
                            // Typeface.create picks for the name.
                            renderAssets(context, item, typeface);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onTypefaceRequestFailed(int reason) {
                        try {
                            renderAssets(context, item, Typeface.create(fontName, Typeface.NORMAL));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                };
        // Returns at once; the request runs on handler's thread and the render happens later in
        // the callback.
        FontsContractCompat.requestFont(getContext(), request, fontRequestCallback, handler);
    }


    /**
     * Describes the four time digits as separate images in one row at one Y. With startHoursX 10
     * and a glyph width of 20, hours sit at 10 and 30 and minutes at 58 and 78, the extra 8 pixels
     * separating the two pairs. Returns "" when the time container is hidden, and the leading
     * ",\n" lets getFullJsonString append it straight after Background.
     */
    private String getTimeJsonString(){
        if (time.getVisibility() != View.VISIBLE) {
            return "";
        }
        // Band coordinates, truncated from the preview position the same way as in the positions
        // button.
        int startHoursX = (int) (time.getX() / SCALE_RATIO);
        int startHoursY = (int) (time.getY() / SCALE_RATIO);
        // All four time digits share ImageIndex 1 with 10 images, matching the 0001..0010 PNGs
        // written for TIME in renderAssets.
        int[] finalNumber = getTimeFontSize();
        int startHoursX2 = startHoursX + finalNumber[0];
        int startMinutesX = startHoursX2 + finalNumber[0] + 8;
        int startMinutesX2 = startMinutesX + finalNumber[0];
        return ",\n" +
                "\"Time\": {\n" +
                "    \"Hours\": {\n" +
                "      \"Tens\": {\n" +
                "        \"X\": " + startHoursX + ",\n" +
                "        \"Y\": " + startHoursY + ",\n" +
                "        \"ImageIndex\": 1,\n" +
                "        \"ImagesCount\": 10\n" +
                "      },\n" +
                "      \"Ones\": {\n" +
                "        \"X\": " + startHoursX2 + ",\n" +
                "        \"Y\": " + startHoursY + ",\n" +
                "        \"ImageIndex\": 1,\n" +
                "        \"ImagesCount\": 10\n" +
                "      }\n" +
                "    },\n" +
                "    \"Minutes\": {\n" +
                "      \"Tens\": {\n" +
                "        \"X\": " + startMinutesX + ",\n" +
                "        \"Y\": " + startHoursY + ",\n" +
                "        \"ImageIndex\": 1,\n" +
                "        \"ImagesCount\": 10\n" +
                "      },\n" +
                "      \"Ones\": {\n" +
                "        \"X\": " + startMinutesX2 + ",\n" +
                "        \"Y\": " + startHoursY + ",\n" +
                "        \"ImageIndex\": 1,\n" +
                "        \"ImagesCount\": 10\n" +
                "      }\n" +
                "    }\n" +
                "  }";
    }

    /**
     * ImageIndex 11 and DelimiterImageIndex 21 must match the files 0011..0020 and 0021 produced
     * for DATE in renderAssets; changing PNG_INDEX_DATE without changing these breaks the
     * packed watchface.
     */
    private String getDateJsonString(){
        if (date.getVisibility() != View.VISIBLE) {
            return "";
        }
        // Only the top-left corner is computed. The JSON lays out month, delimiter and day from
        // there with 2-pixel spacing and two digits each, and carries the same leading comma as
        // the time block.
        int dateStartX = (int) (date.getX() / SCALE_RATIO);
        int dateStartY = (int) (date.getY() / SCALE_RATIO);
        return ",\n" +
                "\"Date\": {\n" +
                "    \"MonthAndDay\": {\n" +
                "      \"OneLine\": {\n" +
                "        \"Number\": {\n" +
                "          \"TopLeftX\": " + dateStartX + ",\n" +
                "          \"TopLeftY\": " + dateStartY + ",\n" +
                "          \"BottomRightX\": 0,\n" +
                "          \"BottomRightY\": 0,\n" +
                "          \"Alignment\": \"TopLeft\",\n" +
                "          \"Spacing\": 2,\n" +
                "          \"ImageIndex\": 11,\n" +
                "          \"ImagesCount\": 10\n" +
                "        },\n" +
                "        \"DelimiterImageIndex\": 21\n" +
                "      },\n" +
                "      \"TwoDigitsMonth\": true,\n" +
                "      \"TwoDigitsDay\": true\n" +
                "    }\n" +
                "  }";
    }

    /**
     * Unlike time and date there is no leading comma, because getFullJsonString places this inside
     * the Activity block and adds separators itself. ImageIndex 22 must match PNG_INDEX_STEPS.
     */
    private String getStepsJsonString(){
        if (steps.getVisibility() != View.VISIBLE) {
            return "";
        }
        int stepsStartX = (int) (steps.getX() / SCALE_RATIO);
        int stepsStartY = (int) (steps.getY() / SCALE_RATIO);
        return "        \"Steps\": {\n" +
                "            \"Step\": {\n" +
                "                \"TopLeftX\": " + stepsStartX + ",\n" +
                "                \"TopLeftY\": " + stepsStartY + ",\n" +
                "                \"BottomRightX\": 0,\n" +
                "                \"BottomRightY\": 0,\n" +
                "                \"Alignment\": \"TopLeft\",\n" +
                "                \"Spacing\": 2,\n" +
                "                \"ImageIndex\": 22,\n" +
                "                \"ImagesCount\": 10\n" +
                "            }\n" +
                "        }";
    }

    /**
     * ImageIndex 32, suffix 42 and decimal point 43 must match the 0032..0041, 0042 and 0043 files
     * renderAssets writes for DISTANCE.
     */
    private String getDistanceJsonString(){
        if (distance.getVisibility() != View.VISIBLE) {
            return "";
        }
        // Empty when hidden; like steps, no leading comma, since the caller adds it.
        int distanceStartX = (int) (distance.getX() / SCALE_RATIO);
        int distanceStartY = (int) (distance.getY() / SCALE_RATIO);
        return "        \"Distance\": {\n" +
                "            \"Number\": {\n" +
                "                \"TopLeftX\": " + distanceStartX + ",\n" +
                "                \"TopLeftY\": " + distanceStartY + ",\n" +
                "                \"BottomRightX\": 0,\n" +
                "                \"BottomRightY\": 0,\n" +
                "                \"Alignment\": \"TopLeft\",\n" +
                "                \"Spacing\": 2,\n" +
                "                \"ImageIndex\": 32,\n" +
                "                \"ImagesCount\": 10\n" +
                "            },\n" +
                "            \"SuffixImageIndex\": 42,\n" +
                "            \"DecimalPointImageIndex\": 43\n" +
                "        }";
    }

    /**
     * Concatenates background, time and date, then adds an Activity block only if steps or
     * distance is visible. Each fragment getter is called again for every test, so the view state
     * is read several times while one string is built.
     */
    private String getFullJsonString(){
        String fullJsonString =  "{\n" +
                "  \"Background\": {\n" +
                "    \"Image\": {\n" +
                "      \"X\": 0,\n" +
                "      \"Y\": 0,\n" +
                "      \"ImageIndex\": 0\n" +
                "    }\n" +
                "  }"
                + getTimeJsonString() +  getDateJsonString();
        // With steps hidden and distance shown, Activity holds only Distance. With both shown, ",
        // \n" separates them. With both hidden the key is left out entirely.
        if (!getStepsJsonString().equals("") || !getDistanceJsonString().equals("")) {
            //add activity tag
            fullJsonString+=",\n"+"\"Activity\": {\n";
            // add steps
            if (!getStepsJsonString().equals("")){
                fullJsonString+=getStepsJsonString();
            }
            //add distance
            if (!getDistanceJsonString().equals("")){
                // A separator is needed only when Steps has just been written.
                if (!getStepsJsonString().equals("")) {
                    fullJsonString+=", \n";
                }
                fullJsonString+=getDistanceJsonString();
            }
            //add end
            fullJsonString+="\n" + "}";
        }
        // Closes the top-level object opened at the start.
        return fullJsonString + "\n" +
                 "}";
    }
}
