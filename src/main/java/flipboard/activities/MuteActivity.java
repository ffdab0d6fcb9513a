/*
 * Lists the user's muted source domains and muted authors as a checklist, and applies the user's
 * unchecks and rechecks when the screen pauses. onCreate takes a copy of the user state and then
 * builds the adapter, which reads that copy, so the order matters. The adapter keeps one flat item
 * list of headers, domains and authors, plus separate lists of the same Domain and Author objects.
 * Checkbox listeners write the user's choices into those objects. onPause reads them back and
 * sends mute and unmute changes through the User.
 */
package flipboard.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;

import flipboard.app.R;
import flipboard.gui.FLMediaView;
import flipboard.gui.FLTextIntf;
import flipboard.json.JsonSerializationWrapper;
import flipboard.model.ConfigService;
import flipboard.model.UserState;
import flipboard.service.UnmuteAuthorsStateChanger;
import flipboard.service.UnmuteDomainsStateChanger;
import flipboard.service.User;
import flipboard.util.FlipboardUtil;
import flipboard.util.Load;
import flipboard.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class MuteActivity extends FlipboardActivity {
    /**
     * Holds three item types in one list: Header, Domain and Author. The domains and authors
     * fields point at the same objects that were added as rows, so onPause sees exactly what the
     * checkboxes changed.
     */
    class MuteListAdapter extends ArrayAdapter<Object> {
        List<Domain> domains = new ArrayList<>();
        /**
         * Stays null when there are no muted authors, which is why onPause checks it before
         * reading.
         */
        List<Author> authors;

        MuteListAdapter() {
            // The resource ids are 0 because getView inflates each row itself, so the
            // ArrayAdapter's own inflation is never used.
            super(MuteActivity.this, 0, 0);
            // Fixes the row order: the sites header, then each domain in stored order, then the
            // authors header followed by the sorted authors.
            if (!MuteActivity.this.state.data.mutedSourceDomains.isEmpty()) {
                add(new Header(MuteActivity.this.getString(R.string.title_muted_sites)));
                Domain domain;
                for (String str : MuteActivity.this.state.data.mutedSourceDomains) {
                    domain = new Domain(str);
                    this.domains.add(domain);
                    add(domain);
                }
            }
            if (MuteActivity.this.state.data.mutedAuthors.size() > 0) {
                add(new Header(MuteActivity.this.getString(R.string.title_muted_authors)));
                // buildAuthors adds the author rows to this adapter itself, so they land right
                // after the authors header.
                this.authors = buildAuthors(MuteActivity.this.state.data.mutedAuthors);
            }
        }

        /**
         * Wraps each muted author. An entry that throws ClassCastException is reported as a
         * warning with its JSON and left out. The rest are sorted by display name, ignoring case,
         * then added as rows. For example, "bob" and "Alice" come out as Alice, then bob.
         */
        private List<Author> buildAuthors(List<UserState.MutedAuthor> mutedAuthors) {
            List<Author> authors = new ArrayList(mutedAuthors.size());
            int count = mutedAuthors.size();
            for (int i = 0; i < count; i++) {
                try {
                    authors.add(new Author(mutedAuthors.get(i)));
                } catch (ClassCastException e) {
                    FlipboardUtil.reportError(new RuntimeException("Invalid muted author", e), FlipboardUtil.ErrorSeverity.WARNING, JsonSerializationWrapper.toJson(mutedAuthors.get(i)));
                }
            }
            // Sorting before adding keeps the row order and the returned list in the same order.
            Collections.sort(authors, new Comparator<Author>() {
                @Override
                public int compare(Author a1, Author a2) {
                    return a1.getDisplayName().compareToIgnoreCase(a2.getDisplayName());
                }
            });
            for (Author author : authors) {
                add(author);
            }
            return authors;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = null;
            LayoutInflater inflater = (LayoutInflater) MuteActivity.this.getSystemService("layout_inflater");
            Object o = getItem(position);
            final Author author;
            final CheckBox checkBox;
            FLTextIntf titleTextView;
            if (o instanceof Header) {
                v = inflater.inflate(R.layout.item_header, parent, false);
                ((FLTextIntf) v.findViewById(R.id.title)).setText(((Header) o).title);
            } else if (o instanceof Author) {
                author = (Author) o;
                v = inflater.inflate(R.layout.mute_list_item, parent, false);
                // The avatar shows the author's service icon, not a picture of the author. It is
                // skipped when the layout has no avatar view or the config has no 64px icon URL.
                ConfigService cs = MuteActivity.this.flipboardManager.getConfigService(author.mutedAuthor.serviceName);
                FLMediaView avatar = (FLMediaView) v.findViewById(R.id.avatar);
                if (!(avatar == null || cs.icon64URL == null)) {
                    Load.newLoader(MuteActivity.this).load(cs.icon64URL).intoMediaView(avatar);
                }
                ((FLTextIntf) v.findViewById(2131886897)).setText(author.getDisplayName());
                checkBox = (CheckBox) v.findViewById(R.id.arrow);
                checkBox.setChecked(((Author) o).checked);
                // Copies the checkbox state into the Author and sets changed, so onPause sends
                // only the authors the user actually touched.
                checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        author.checked = checkBox.isChecked();
                        author.changed = true;
                    }
                });
            } else if (o instanceof Domain) {
                final Domain domain = (Domain) o;
                v = inflater.inflate(R.layout.mute_list_item, parent, false);
                // Domain rows reuse the author layout but hide the avatar.
                v.findViewById(R.id.avatar).setVisibility(View.GONE);
                titleTextView = (FLTextIntf) v.findViewById(2131886897);
                titleTextView.setText(domain.name);
                checkBox = (CheckBox) v.findViewById(R.id.arrow);
                checkBox.setChecked(domain.checked);
                // Domains keep no changed flag, so onPause acts on every domain that is left
                // unchecked.
                checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        domain.checked = checkBox.isChecked();
                    }
                });
            }
            return v;
        }

        @Override
        public boolean isEnabled(int position) {
            return getItem(position) instanceof Author;
        }

        /**
         * checked starts true because every listed author is currently muted; changed records that
         * the user toggled the box at least once.
         */
        class Author {
            boolean changed;
            boolean checked = true;
            UserState.MutedAuthor mutedAuthor;

            Author(UserState.MutedAuthor mutedAuthor) {
                this.mutedAuthor = mutedAuthor;
            }

            final String getDisplayName() {
                // Falls back from display name to username, then to an empty string, so the sort
                // never compares a null.
                String authorDisplayName = this.mutedAuthor.authorDisplayName != null ? this.mutedAuthor.authorDisplayName : this.mutedAuthor.authorUsername;
                if (authorDisplayName == null) {
                    return "";
                }
                return authorDisplayName;
            }
        }

        /**
         * checked true means the domain stays muted; onPause unmutes any domain still false.
         */
        class Domain {
            boolean checked = true;
            String name;

            Domain(String domain) {
                this.name = domain;
            }
        }

        class Header {
            String title;

            Header(String title) {
                this.title = title;
            }
        }
    }

    MuteListAdapter adapter;
    User user;
    /**
     * A copy taken from the user in onCreate; the adapter reads it, but changes go through User
     * calls, not through edits to this copy.
     */
    UserState.State state;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!isFinishing()) {
            this.user = this.flipboardManager.currentUser;
            this.state = this.user.getStateCopy().state;
            // Must come after state is set, because the adapter's constructor reads state.data.
            this.adapter = new MuteListAdapter();
            setContentView(R.layout.generic_list_activity);
            getToolbar().setTitle(getText(R.string.title_muted_sites_and_authors));
            ListView listView = (ListView) findViewById(R.id.list);
            // Shown when the adapter has no rows, which means nothing is muted.
            View emptyView = View.inflate(this, R.layout.empty_text, null);
            ((ViewGroup) findViewById(R.id.empty_view)).addView(emptyView);
            listView.setEmptyView(emptyView);
            listView.setAdapter(this.adapter);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (this.adapter.authors != null) {
            List<UserState.MutedAuthor> uncheckedItems = null;
            List<UserState.MutedAuthor> checkedItems = null;
            for (MuteListAdapter.Author checkbox : this.adapter.authors) {
                if (checkbox.changed) {
                    // Reset so a later pause does not resend the same author.
                    checkbox.changed = false;
                    if (checkbox.checked) {
                        if (checkedItems == null) {
                            checkedItems = new ArrayList();
                        }
                        checkedItems.add(checkbox.mutedAuthor);
                    } else {
                        if (uncheckedItems == null) {
                            uncheckedItems = new ArrayList();
                        }
                        uncheckedItems.add(checkbox.mutedAuthor);
                    }
                }
            }
            if (checkedItems != null) {
                this.user.muteAuthors(checkedItems);
            }
            if (uncheckedItems != null) {
                User user = this.user;
                Log.mainLog.debug("Usage, unmute authors: %s", uncheckedItems);
                // Unmuting runs a state change, saves it, then posts the MUTED_AUTHORS_CHANGED
                // event and notifies observers.
                user.runStateChange(new UnmuteAuthorsStateChanger(user, uncheckedItems));
                user.saveState();
                user.userEvents.post(new User.UserEvent(User.Message.MUTED_AUTHORS_CHANGED, user, null, null));
                user.notifyObservers(User.Message.MUTED_AUTHORS_CHANGED, null);
            }
        }
        List<MuteListAdapter.Domain> domainsToRemove = new LinkedList();
        List<String> blackListDomains = new LinkedList();
        for (MuteListAdapter.Domain portrait : this.adapter.domains) {
            if (!portrait.checked) {
                domainsToRemove.add(portrait);
                blackListDomains.add(portrait.name);
            }
        }
        if (!domainsToRemove.isEmpty()) {
            // Dropping the domains from this list keeps a later pause from unmuting them again;
            // the rows themselves stay in the adapter.
            this.adapter.domains.removeAll(domainsToRemove);
            this.user.runStateChange(new UnmuteDomainsStateChanger(this.user, blackListDomains));
        }
        // RESULT_OK is set on every pause, whether or not anything changed.
        setResult(RESULT_OK);
    }

    @Override
    public final String getCurrentScreenName() {
        return "mute";
    }
}
