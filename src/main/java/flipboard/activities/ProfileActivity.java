/*
 * Shows the user's profile in a single fragment under a white toolbar with a divider.
 * ButterKnife.bind fills toolbar and fragmentContainer from the inflated layout, so it must follow
 * setContentView and come before either field is used.
 */
package flipboard.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import butterknife.ButterKnife;

import flipboard.app.R;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.section.ProfileFragmentScrolling;

public class ProfileActivity extends FlipboardActivity {
  FLToolbar toolbar;
  View fragmentContainer;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.fragment_holder);
    ButterKnife.bind(this);

    setSupportActionBar(toolbar);
    toolbar.setTitle(R.string.my_profile);
    toolbar.setBackgroundColor(Color.WHITE);
    toolbar.setDividerEnabled(true);
    // On recreation the fragment manager restores the existing fragment, so adding only when there
    // is no saved state avoids a second "PROFILE" fragment.
    if (savedInstanceState == null) {
      getSupportFragmentManager().beginTransaction().add(fragmentContainer.getId(), ProfileFragmentScrolling.newInstance(), "PROFILE").commit();
    }
  }

  @Override
  public final String getCurrentScreenName() {
    return "profile";
  }
}
