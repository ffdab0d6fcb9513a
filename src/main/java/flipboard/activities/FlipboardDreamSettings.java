/*
 * Lets the user choose when the daydream fetches items, stored in settings as an UpdateType name.
 * A two-row list shows a header and one setting row whose description is the label of the current
 * choice. Clicking that row opens a single-choice dialog, and picking an item saves the new type
 * and refreshes the row.
 */
package flipboard.activities;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import flipboard.gui.FLTextIntf;
import flipboard.gui.dialog.FLAlertDialogFragment;
import flipboard.gui.dialog.FLDialogAdapter;
import flipboard.service.FlipboardManager;

public class FlipboardDreamSettings extends FlipboardActivity implements AdapterView.OnItemClickListener {
    public enum UpdateType {
        WIFI_ONLY, ALWAYS, NEVER
    }

    UpdateType updateType;
    Adapter adapter;
    /**
     * Indexed by UpdateType ordinal, so the order must stay WIFI_ONLY, ALWAYS, NEVER; only the
     * first label differs between the two builds.
     */
    final int[] updateTypeLabelIds = FlipboardManager.isChinaBuild ?
            new int[] { 2131428042, 2131428040, 2131428175 }
            : new int[] { 2131428041, 2131428040, 2131428175 };

    public static UpdateType loadUpdateType() {
        String s = FlipboardManager.sharedInstance.settingsPrefs.getString("daydream_fetch_items", UpdateType.WIFI_ONLY.name());
        // Defaults to WIFI_ONLY when nothing is stored; valueOf throws IllegalArgumentException if
        // the stored string is not one of the constant names.
        return UpdateType.valueOf(s);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        updateType = loadUpdateType();
        setContentView(2130903415);
        getToolbar().setTitle(getText(2131428038));
        ListView listView = (ListView) findViewById(2131887069);
        adapter = new Adapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        if (!launchedByFlipboard) {
            FlipboardManager.sharedInstance.foregroundTag = "system_settings";
        }
    }

    @Override
    public final String getCurrentScreenName() {
        return "daydream_settings";
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
        if (flipboardManager.isMoving()) {
            return;
        }

        // Row 0 is the header and opens nothing.
        if (adapter.getItemViewType(position) == 0) {
            return;
        }

        FLAlertDialogFragment dialog = new FLAlertDialogFragment();
        String[] updateTypeLabels = new String[updateTypeLabelIds.length];
        for (int i = 0; i < updateTypeLabels.length; i++) {
            updateTypeLabels[i] = getResources().getString(updateTypeLabelIds[i]);
        }
        // Preselects the current choice; for example ALWAYS has ordinal 1, which selects the
        // second label.
        dialog.setItems(updateTypeLabels, updateType.ordinal());
        dialog.dialogListener = new FLDialogAdapter() {
            @Override
            public void onItemClick(DialogFragment fragment, int which) {
                // which indexes values() directly because the labels were built in ordinal order;
                // which 2 gives NEVER.
                updateType = UpdateType.values()[which];
                // Saves the constant's name, the form loadUpdateType parses with valueOf.
                sharedPreferences.edit().putString("daydream_fetch_items", updateType.name()).apply();
                // Redraws row 1 so its description shows the new choice's label.
                adapter.notifyDataSetChanged();
                fragment.dismiss();
            }
        };
        dialog.show(getSupportFragmentManager(), "daydream_update");
    }

    /**
     * Fixed two-row adapter where position 0 is the header with view type 0 and position 1 is the
     * update setting with view type 1; getItem returns null for both.
     */
    class Adapter extends BaseAdapter {
        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return position == 0 ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position == 0) {
                // Only the header row reuses convertView.
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(2130903414, parent, false);
                }
                FLTextIntf headerLabel = (FLTextIntf) convertView.findViewById(flipboard.app.R.id.title);
                headerLabel.setText("");
            } else if (position == 1) {
                // The setting row is inflated anew on every call and its texts are rebuilt from
                // the current updateType.
                convertView = getLayoutInflater().inflate(2130903413, parent, false);
                FLTextIntf title = (FLTextIntf) convertView.findViewById(2131887064);
                FLTextIntf description = (FLTextIntf) convertView.findViewById(2131887065);
                title.setText(getResources().getString(2131428039));
                description.setText(getResources().getString(updateTypeLabelIds[updateType.ordinal()]));
                description.setVisibility(View.VISIBLE);
            }

            return convertView;
        }
    }
}
