/*
 * Tracks which one-time hints the user has seen, keeping a HintState in memory and mirroring it in
 * a private preferences file. The lazily created singleton loads three hint flags when
 * constructed. markHintShown sets a flag to 1 in both places, and reset zeroes the three flags and
 * empties the file.
 */
package flipboard.service;

import android.content.Context;
import android.content.SharedPreferences;

import flipboard.app.FlipboardApplication;
import flipboard.model.ConfigSetting;
import flipboard.model.HintState;

import java.util.Set;

public class HintManager {
    private static HintManager instance;
    private final SharedPreferences prefs = FlipboardApplication.instance.getSharedPreferences("flipboard_local_usage_2", Context.MODE_PRIVATE);
    public final HintState hintState = new HintState();

    public static HintManager getInstance() {
        if (instance == null) {
            instance = new HintManager();
        }
        return instance;
    }

    private HintManager() {
        // Only these three keys are reloaded at startup, so a flag that markHintShown saved under
        // any other name is not restored into hintState.
        this.hintState.setMetric("hint_item_flips", this.prefs.getInt("hint_item_flips", 0));
        this.hintState.setMetric("hint_nyt_sections", this.prefs.getInt("hint_nyt_sections", 0));
        this.hintState.setMetric("explore_spotlight", this.prefs.getInt("explore_spotlight", 0));
    }

    public final void markHintShown(String hint) {
        this.hintState.setMetric(hint, 1);
        this.prefs.edit().putInt(hint, 1).apply();
    }

    public final void reset() {
        this.hintState.setMetric("hint_item_flips", 0);
        this.hintState.setMetric("hint_nyt_sections", 0);
        this.hintState.setMetric("explore_spotlight", 0);
        // Removes every key in the preferences file, not just the three hint keys.
        Set<String> hints = this.prefs.getAll().keySet();
        SharedPreferences.Editor editor = this.prefs.edit();
        for (String hint : hints) {
            editor.remove(hint);
        }
        editor.apply();
    }

    public final boolean shouldShowFlipHint() {
        ConfigSetting configSetting = FlipboardManager.sharedInstance.getConfigSettings();
        // All four conditions must hold: the flip hint is enabled in config, it has not been
        // shown, the user has no magazines, and detail views since the last crash have reached the
        // configured threshold. For example, with a threshold of 5, a count of 4 gives false and a
        // count of 5 gives true.
        return configSetting.EnableFlipHint && !this.hintState.isHintAlreadyShown("hint_item_flips") && FlipboardManager.sharedInstance.currentUser.getAllMagazines().size() <= 0 && FlipboardManager.sharedInstance.settingsPrefs.getInt("happy_user_key_detail_views_since_last_crash", 0) >= configSetting.ArticlesOpenedBeforeDisplayingFlipHint;
    }
}
