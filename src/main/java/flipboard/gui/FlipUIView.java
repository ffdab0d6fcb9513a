/*
 * Lays out the flip screen: a caption field with mentions, a grid of the current user's magazines,
 * and share toggles for Twitter and Facebook. setUp inflates the layout and lets ButterKnife fill
 * the view fields. It then builds the grid component and sets up the toggles from the user's
 * composable accounts and saved share choices. onLayout keeps the grid's column count matched to
 * the current width.
 */
package flipboard.gui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

import flipboard.gui.section.component.MagazineGridComponent;
import flipboard.model.Magazine;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;
import flipboard.service.User;

import java.util.ArrayList;
import java.util.List;

public class FlipUIView extends LinearLayout {
    LinearLayout header;
    FLMentionEditText commentary;
    FLDynamicGridView magazineGrid;
    /**
     * Created in setUp around magazineGrid rather than bound from the layout; the controller sets
     * its selection listener.
     */
    MagazineGridComponent magazineGridComponent;
    FLChameleonToggleButton twitterShareToggle;
    FLChameleonToggleButton facebookShareToggle;


    public FlipUIView(Context context) {
        super(context);
        setUp();
    }

    public FlipUIView(Context context, AttributeSet attrs) {
        // Chains to the three-argument constructor, while the one-argument constructor calls setUp
        // directly, so setUp runs once per construction either way.
        this(context, attrs, 0);
    }

    public FlipUIView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setUp();
    }

    private void setUp() {
        setOrientation(VERTICAL);
        setBackgroundColor(getResources().getColor(2131820559));

        // Inflation and binding must come before any use of commentary, magazineGrid or the
        // toggles, which stay null until ButterKnife.bind sets them.
        LayoutInflater.from(getContext()).inflate(2130903221, this);
        ButterKnife.bind(this);

        this.commentary.setService("flipboard");

        magazineGridComponent = new MagazineGridComponent(this.magazineGrid);

        List<Magazine> myMagazines = FlipboardManager.sharedInstance.currentUser.getAllMagazines();
        // Shows all of the user's magazines with selection mode DISABLED.
        magazineGridComponent.setMagazines(myMagazines, true, MagazineGridComponent.SelectionMode.DISABLED);
        List<Account> accounts = new ArrayList<Account>(FlipboardManager.sharedInstance.getComposableAccounts());
        User user = FlipboardManager.sharedInstance.currentUser;
        // Without saved user state every toggle starts unchecked.
        List<String> selectedServices = user.userState != null ? user.userState.state.data.selectedShareServices : null;
        boolean hasTwitter = false;
        boolean hasFacebook = false;
        // Only twitter and facebook accounts are handled and any other service is ignored. A
        // toggle is checked when its service is in the saved list.
        for (Account account : accounts) {
            boolean checked = selectedServices != null && selectedServices.contains(account.getService());
            switch (account.getService()) {
                case "twitter":
                    hasTwitter = true;
                    twitterShareToggle.setChecked(checked);
                    break;
                case "facebook":
                    hasFacebook = true;
                    facebookShareToggle.setChecked(checked);
                    break;
            }
        }

        int uncheckedColor = getResources().getColor(2131820657);
        int checkedBorderColor = getResources().getColor(2131820650);

        if (hasTwitter) {
            // Prefixing "FF" gives full alpha, so a tile color "336699" parses as "#FF336699".
            int checkedColor = Color.parseColor("#FF" + FlipboardManager.sharedInstance.getConfigService("twitter").tocServiceTileColor);
            twitterShareToggle.setColors(uncheckedColor, checkedColor, checkedBorderColor, checkedColor);
            twitterShareToggle.setVisibility(View.VISIBLE);
        } else {
            // Toggles for services without a composable account are hidden and take no space.
            twitterShareToggle.setVisibility(View.GONE);
        }

        if (hasFacebook) {
            int checkedColor = Color.parseColor("#FF" + FlipboardManager.sharedInstance.getConfigService("facebook").tocServiceTileColor);
            facebookShareToggle.setColors(uncheckedColor, checkedColor, checkedBorderColor, checkedColor);
            facebookShareToggle.setVisibility(View.VISIBLE);
        } else {
            facebookShareToggle.setVisibility(View.GONE);
        }
    }


    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // The column count is the width divided by a dimension resource, truncated; 1080 px over
        // 300 px gives 3 columns, and a width below the dimension gives 0.
        magazineGrid.setNumColumns((int) (getWidth() / getResources().getDimension(2131689888)));
    }
}
