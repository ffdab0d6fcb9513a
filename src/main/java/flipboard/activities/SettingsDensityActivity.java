package flipboard.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import flipboard.app.R;
import flipboard.service.Section;

import java.util.Arrays;
import java.util.List;

/**
 * Picks how many items the pages of a section ("sid") hold: smart (the default), high or low
 * density. The choice is kept with the section.
 */
public class SettingsDensityActivity extends FlipboardActivity {
    private static final List<String> MODES = Arrays.asList(Section.smartDensityMode, Section.highDensityMode, Section.lowDensityMode);

    /** The name of mode (null meaning smart), short for a menu or long for the list. */
    public static String getDensityTitle(String mode, boolean shortTitle) {
        int index = Math.max(0, MODES.indexOf(mode));
        int[] titles = shortTitle ? new int[]{R.string.density_smart, R.string.density_high, R.string.density_low}
                : new int[]{R.string.density_smart_description, R.string.density_high_description, R.string.density_low_description};
        return flipboard.service.FlipboardManager.instance.appContext.getString(titles[index]);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Section section = flipboardManager.currentUser.getOrCreateSection(getIntent().getStringExtra("sid"));
        String[] titles = new String[MODES.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getDensityTitle(MODES.get(i), false);
        }
        ListView list = new ListView(this);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, titles));
        list.setItemChecked(Math.max(0, MODES.indexOf(section.getProminenceOverrideType())), true);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                section.sectionData.prominenceOverrideType = MODES.get(position);
                section.markModified();
                setResult(RESULT_OK);
                finish();
            }
        });
        setContentView(list);
    }

    @Override
    public String getCurrentScreenName() {
        return "density";
    }
}
