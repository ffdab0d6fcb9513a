package flipboard.gui.section.item;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import flipboard.app.R;
import flipboard.model.SidebarGroup;
import flipboard.util.ActivityUtil;

/**
 * A pagebox that invites the user to do something with their account (create it, complete the
 * profile, add a service, find friends): its text and a button that opens the screen for it.
 */
public class EducationModuleView extends PageboxList {
    public EducationModuleView(Context context) {
        super(context, null);
        setOrientation(VERTICAL);
        inflate(context, R.layout.education_module, this);
        onFinishInflate();
    }

    @Override
    public void setPagebox(final SidebarGroup pagebox) {
        PostItemTablet.setText(titleView, pagebox.title);
        PostItemTablet.setText((TextView) findViewById(R.id.item_text), pagebox.description);
        findViewById(R.id.item_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if ("pageboxCreateAccount".equals(pagebox.getPageboxHints().type)) {
                    ActivityUtil.openAccountSelection(getContext(), false, "pagebox");
                } else {
                    ActivityUtil.openFlipboardAccount(getContext(), "pagebox");
                }
            }
        });
    }
}
