/*
 * Settings row for choosing the watch language and sending it to the band through
 * UICommunicationService. The spinner's item list depends on isMiBand4. The selected position is
 * only tracked in currentPosition until the save button is pressed. Saving stores that position
 * under the "language" preference key and sends the matching byte command. The save button is
 * enabled only for premium users.
 */
package ui.view_elements.settings_elements;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.elmebex.mimhr.MIMHRApplication;
import com.elmebex.mimhr.R;

import miband.UICommunicationService;

public class LanguageAssistance extends SettingsElement {

    private Button saveButton;
    /**
     * Each command is the same three-byte prefix followed by five ASCII characters forming a
     * locale tag such as en_US. The switch in the save handler maps spinner positions 0 to 9 onto
     * these arrays in declaration order.
     */
    public static final byte[] AUTO = new byte[]{0x06, 0x17, 0x00, 'z', 'z', '_', 'U', 'Z'};
    public static final byte[] ENGLISH = new byte[]{0x06, 0x17, 0x00, 'e', 'n', '_', 'U', 'S'};
    public static final byte[] RUSSIAN = new byte[]{0x06, 0x17, 0x00, 'r', 'u', '_', 'R', 'U'};
    public static final byte[] SPANISH = new byte[]{0x06, 0x17, 0x00, 'e', 's', '_', 'E', 'S'};
    public static final byte[] FRENCH = new byte[]{0x06, 0x17, 0x00, 'f', 'r', '_', 'F', 'R'};
    public static final byte[] CHINESE_SIMPLIFIED = new byte[]{0x06, 0x17, 0x00, 'z', 'h', '_', 'C', 'N'};
    public static final byte[] POLISH = new byte[]{0x06, 0x17, 0x00, 'p', 'l', '_', 'P', 'L'};
    public static final byte[] GERMAN = new byte[]{0x06, 0x17, 0x00, 'd', 'e', '_', 'D', 'E'};
    public static final byte[] ITALIAN = new byte[]{0x06, 0x17, 0x00, 'i', 't', '_', 'I', 'T'};
    public static final byte[] JAPANESE = new byte[]{0x06, 0x17, 0x00, 'j', 'a', '_', 'J', 'P'};
    /**
     * This is 0 until the spinner listener reports a position, and it is the only value the save
     * handler reads.
     */
    private int currentPosition;

    public LanguageAssistance(Context context, View containerView) {
        super(context, containerView);
    }

    @Override
    public void setup(View containerView) {
        this.containerView = containerView;
        setupSpinner();
    }

    private void setupSpinner() {
        Spinner languagesSpinner = containerView.findViewById(R.id.languages_spinner);
        saveButton = containerView.findViewById(R.id.language_save_button);
        // Premium status is checked once, here, so a later change is not reflected until setup
        // runs again.
        saveButton.setEnabled(MIMHRApplication.getInstance().isPremium());
        ArrayAdapter<CharSequence> adapter;
        // A missing preference gives 0, the automatic entry.
        int selection = getPreferences().getInt("language", 0);
        if(UICommunicationService.getInstance().isMiBand4()) {
            adapter = ArrayAdapter.createFromResource(context, R.array.languages_array_miband4,
                    R.layout.settings_spinner_item);

           // The Mi Band 4 list can be shorter than the stored index allows. For example, with 6
           // items a stored 9 exceeds 5 and falls back to 0 rather than selecting a position that
           // does not exist.
           if(selection > adapter.getCount() -1 ) {
               selection = 0;
           }
        }else{
            adapter = ArrayAdapter.createFromResource(context, R.array.languages_array,
                    R.layout.settings_spinner_item);
        }
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        languagesSpinner.setAdapter(adapter);
        languagesSpinner.setSelection(selection);
        languagesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Selecting an item only records it. Nothing is stored or sent until save is
                // pressed.
                currentPosition = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is stored before the command is sent. A position above 9 would
                // still be stored, but it matches no case below and sends nothing.
                getPreferences().put("language", currentPosition);
                // The case numbers are spinner positions, so this mapping relies on the item order
                // in whichever array resource the adapter was built from.
                switch (currentPosition) {
                    case 0:
                        UICommunicationService.getInstance().changeLanguage(LanguageAssistance.AUTO);
                        break;
                    case 1:
                        UICommunicationService.getInstance().changeLanguage(LanguageAssistance.ENGLISH);
                        break;
                    case 2:
                        UICommunicationService.getInstance().changeLanguage(LanguageAssistance.RUSSIAN);
                        break;
                    case 3:
                        UICommunicationService.getInstance().changeLanguage(LanguageAssistance.SPANISH);
                        break;
                    case 4:
                        UICommunicationService.getInstance().changeLanguage(LanguageAssistance.FRENCH);
                        break;
                    case 5:
                        UICommunicationService.getInstance().changeLanguage(LanguageAssistance.CHINESE_SIMPLIFIED);
                        break;
                    case 6:
                        UICommunicationService.getInstance().changeLanguage(LanguageAssistance.POLISH);
                        break;
                    case 7:
                        UICommunicationService.getInstance().changeLanguage(LanguageAssistance.GERMAN);
                        break;
                    case 8:
                        UICommunicationService.getInstance().changeLanguage(LanguageAssistance.ITALIAN);
                        break;
                    case 9:
                        UICommunicationService.getInstance().changeLanguage(LanguageAssistance.JAPANESE);
                        break;
                }
            }
        });
    }

}
