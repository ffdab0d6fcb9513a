/*
 * Lists the read-later services from the config and shows, for each, whether the user has an
 * account and whether it is the linked service. Tapping a connected service opens the sign-out
 * screen (request 2); tapping any other opens the service login (request 1) and remembers its id
 * in pendingServiceId. After a successful login, every other read-later account is logged out, and
 * the list is refreshed. The list is also refreshed whenever the sign-out screen returns.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import flipboard.app.R;
import flipboard.model.ConfigService;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;
import flipboard.service.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ReadLaterActivity extends FlipboardActivity {
    ReadLaterAdapter adapter;
    boolean finishOnLogin;
    /**
     * Set when a login starts and cleared once its result is handled.
     */
    String pendingServiceId;
    User user;

    static class Service {
        String id;
        String name;
    }

    class ReadLaterAdapter extends ArrayAdapter<Service> implements AdapterView.OnItemClickListener {
        ReadLaterAdapter() {
            super(ReadLaterActivity.this, 0, 0);
            // The rows are fixed here; account changes show up only when notifyDataSetChanged
            // re-runs getView.
            for (ConfigService configService : FlipboardManager.sharedInstance.readLaterServiceList) {
                Service account = new Service();
                account.name = configService.getName();
                account.id = configService.id;
                add(account);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Service account = (Service) getItem(position);
            // Rows are recycled, so both visibility branches below set their state explicitly and
            // a reused row never keeps the previous row's checkmark or username.
            if (convertView == null) {
                convertView = ((LayoutInflater) ReadLaterActivity.this.getSystemService("layout_inflater")).inflate(R.layout.read_later_account_item, null);
            }
            ((TextView) convertView.findViewById(R.id.account_name)).setText(account.name);
            Account userAccount = ReadLaterActivity.this.user.getAccount(account.id);
            String linkedServiceId = ReadLaterActivity.this.user.getLinkedServiceId();
            ImageView statusImageView = (ImageView) convertView.findViewById(R.id.checkmark);
            TextView textView = (TextView) convertView.findViewById(R.id.username);
            // The checkmark needs an account for the service whose service equals the user's
            // linked service id.
            if (userAccount == null || !userAccount.getService().equals(linkedServiceId)) {
                if (statusImageView.getVisibility() != View.INVISIBLE) {
                    statusImageView.setVisibility(View.INVISIBLE);
                }
            } else if (statusImageView.getVisibility() != View.VISIBLE) {
                statusImageView.setVisibility(View.VISIBLE);
            }
            // The username shows for any connected account, linked or not.
            if (userAccount != null) {
                if (textView.getVisibility() != View.VISIBLE) {
                    textView.setVisibility(View.VISIBLE);
                }
                textView.setText(userAccount.userService.screenname);
            } else if (textView.getVisibility() != View.GONE) {
                textView.setVisibility(View.GONE);
            }
            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            if (position < getCount()) {
                Service service = (Service) getItem(position);
                Account userAccount = ReadLaterActivity.this.user.getAccount(service.id);
                Intent intent;
                // These extras are the ones ReadLaterSignOutActivity reads for its title, username
                // and logout id.
                if (userAccount != null) {
                    intent = new Intent(ReadLaterActivity.this, ReadLaterSignOutActivity.class);
                    intent.putExtra("account_name", service.name);
                    intent.putExtra("account_username", userAccount.userService.screenname);
                    intent.putExtra("account_id", service.id);
                    ReadLaterActivity.this.startActivityForResult(intent, 2);
                } else if (service.id != null) {
                    intent = new Intent(ReadLaterActivity.this, ServiceLoginActivity.class);
                    intent.putExtra("service", service.id);
                    intent.putExtra("viewSectionAfterSuccess", false);
                    intent.putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginSettings");
                    ReadLaterActivity.this.pendingServiceId = service.id;
                    ReadLaterActivity.this.startActivityForResult(intent, 1);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!isFinishing()) {
            this.user = this.flipboardManager.currentUser;
            this.finishOnLogin = getIntent().getBooleanExtra("finishOnSuccessfulLogin", false);
            setContentView(R.layout.generic_list_activity);
            getToolbar().setTitle(getText(R.string.title_read_later_accounts));
            ListView listView = (ListView) findViewById(R.id.list);
            this.adapter = new ReadLaterAdapter();
            listView.setAdapter(this.adapter);
            listView.setOnItemClickListener(this.adapter);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful login with a pending service goes on to the logout step.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            if (this.pendingServiceId != null) {
                User user = this.user;
                String serviceId = this.pendingServiceId;
                List<Account> accountsToLogout = new ArrayList();
                for (Map.Entry<String, Account> entry : user.accounts.entrySet()) {
                    Account account = (Account) entry.getValue();
                    // Accounts are gathered first and logged out in a second loop, so no logout
                    // call runs while user.accounts is being iterated. For example, with
                    // read-later accounts for services a and b, logging into b logs out a.
                    if (account.meta.isReadLaterService && !account.getService().equals(serviceId)) {
                        accountsToLogout.add(entry.getValue());
                    }
                }
                // Only the newly signed-in read-later service stays logged in
                for (Account account : accountsToLogout) {
                    user.flipboardManager.logoutService(account.getService());
                }
                // Cleared so a later OK result without a new login does nothing.
                this.pendingServiceId = null;
                this.adapter.notifyDataSetChanged();
                if (this.finishOnLogin) {
                    setResult(RESULT_OK);
                    finish();
                }
            }
        } else if (requestCode == 2) {
            this.adapter.notifyDataSetChanged();
        }
    }

    @Override
    public final String getCurrentScreenName() {
        return "read_later";
    }
}
