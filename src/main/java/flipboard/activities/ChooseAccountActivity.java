package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import flipboard.app.R;
import flipboard.model.ConfigService;
import flipboard.service.Account;
import flipboard.util.ShareHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the compose screen switch accounts: lists the signed-in accounts that can compose and
 * returns the chosen one's service key. The share targets passed in come back only when the same
 * account is chosen again.
 */
public class ChooseAccountActivity extends FlipboardActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.generic_list_activity);
        getToolbar().setTitle(R.string.choose_account_title);
        final List<Account> accounts = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (ConfigService service : flipboardManager.getLoggedInServices()) {
            Account account = flipboardManager.currentUser.getAccount(service.id);
            if (account != null && service.canCompose) {
                accounts.add(account);
                names.add(service.getName() + ": " + account.getName());
            }
        }
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String key = accounts.get(position).getServiceKey();
                Intent result = new Intent().putExtra("flipboard.extra.selectedAccount", key);
                if (key.equals(getIntent().getStringExtra("flipboard.extra.selectedAccount"))) {
                    ShareHelper.putSelectedShareTargets(result, ShareHelper.getSelectedShareTargets(getIntent()));
                }
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }

    @Override
    public String getCurrentScreenName() {
        return "choose_account";
    }
}
