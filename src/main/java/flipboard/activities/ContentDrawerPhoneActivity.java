package flipboard.activities;

import android.os.Bundle;

import flipboard.app.R;

/** The full content guide on a phone, opened from the search tab. */
public class ContentDrawerPhoneActivity extends ContentDrawerActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_drawer_phone);
        setupContentDrawer(savedInstanceState);
    }

    @Override
    public String getCurrentScreenName() {
        return "content_guide";
    }
}
