package flipboard.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.MultiAutoCompleteTextView;

import com.tokenautocomplete.TokenCompleteTextView;

import flipboard.app.R;
import flipboard.model.Commentary;
import flipboard.model.FeedItem;
import flipboard.model.MentionLink;
import flipboard.model.SearchResultItem;
import flipboard.service.FlapClient;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.AndroidUtil;
import flipboard.util.FlipboardUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Actions;
import rx.functions.Func1;
import rx.internal.operators.OperatorDistinct;
import rx.internal.operators.OperatorToObservableList;

public class FLMentionEditText extends TokenCompleteTextView {
    private SearchListAdapter adapter;

    @SuppressWarnings("unused")
    public FLMentionEditText(final Context context) {
        super(context);
        init(context, null);
    }

    public FLMentionEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    @SuppressWarnings("unused")
    public FLMentionEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    @Override
    protected final View getViewForObject(final Object object) {
        final SearchResultItem user = (SearchResultItem) object; // Should always be a SearchResultItem
        final FLStaticTextView textview = new FLStaticTextView(getContext());
        textview.setTextColor(getResources().getColor(R.color.brand_red));
        textview.setText("@" + user.title);
        return textview;
    }

    @Override
    protected final Object defaultObject(String completionText) {
        // Typed text that matches no suggestion makes no mention token.
        return null;
    }

    /**
     * Matches a mention that is being typed at the end of the text.
     */
    static Pattern mentionPattern = Pattern.compile(".*(@[a-zA-Z0-9]+)$");

    /**
     * The search adapter is created only when attributes are supplied.
     */
    private void init(Context context, AttributeSet attrs) {
        AndroidUtil.setupPaint(getPaint());

        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FLTextView);

            // Check for a custom font style.  If none is set, check the default textStyle attribute and
            // use bold if set.  Otherwise, default to regular non-bold.
            String font = a.getString(0);
            if (font == null) {
                font = "normal";
                String textStyle = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "textStyle");
                if (textStyle != null && (textStyle.equals("0x1") || textStyle.equals("0x3"))) {
                    // 0x1 is bold, 0x3 is bold|italic
                    font = "bold";
                }
            }
            if (!isInEditMode()) {
                setTypeface(FlipboardManager.typefaceForName(font));
            }

            String inputType = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "inputType");
            // Attribute values come back as strings such as "0x1", which Integer.decode reads as
            // hex; a missing attribute counts as 0, and the text class bit is always set.
            int inputTypeValue = inputType == null ? 0 : Integer.decode(inputType);
            setInputType(inputTypeValue | InputType.TYPE_CLASS_TEXT);

            a.recycle();

            adapter = new SearchListAdapter(getContext());
            setAdapter(adapter);
        }

        this.addTextChangedListener(new FLTextWatcherAdapter() {
            private CharSequence stringToParse;

            @Override
            public void afterTextChanged(Editable editable) {
                // Any other service, or none, leaves the suggestions untouched.
                String service = FLMentionEditText.this.service;
                // Mention autocomplete is only done for the flipboard service
                if (service == null || !service.equals("flipboard")) {
                    return;
                }
                // Only look at the text up to the cursor
                final CharSequence sequence = FLMentionEditText.this.getText().subSequence(0, FLMentionEditText.this.getSelectionEnd());
                // Kept so a late result can be compared by reference with the text it was searched
                // for; a newer keystroke replaces it with a new object, even if the content is the
                // same.
                stringToParse = sequence;
                // The whole text up to the cursor must end in "@" plus at least one letter or
                // digit: "hi @jo" gives "@jo", and "hi @" gives nothing. Without DOTALL, '.' does
                // not match line breaks, so text containing a newline never matches.
                Matcher matcher = mentionPattern.matcher(sequence);

                if (matcher.matches()) {
                    // The loading item is shown only when the popup is closed; an open popup keeps
                    // its current list until new results arrive.
                    if (!isPopupShowing()) {
                        setSearchResults(null);
                    }

                    final String term = matcher.group(1);
                    Observable autocompleteObservable = FlapClient.search(term, "profile")
                            .flatMap(new Func1() {
                                @Override
                                public Object call(final Object results) {
                                    // Emit the found profiles one by one
                                    return Observable.from((List) results);
                                }
                            });
                    // Authors of the comments on the item being replied to are offered as well
                    Observable existingCommentUsersObservable;
                    if (itemReplyingTo != null && itemReplyingTo.commentary != null && itemReplyingTo.commentary.commentary != null) {
                        // The pattern guarantees at least one character after the "@", so this
                        // filter term is never empty.
                        final String mentionedFilterTerm = term.substring(1, term.length()); // trim the at sign
                        final int commentImageDesiredWidth = getResources().getDimensionPixelSize(R.dimen.author_avatar_thin_size);
                        existingCommentUsersObservable = Observable.from(itemReplyingTo.commentary.commentary)
                                .filter(new Func1<Commentary, Boolean>() {
                                    public Boolean call(final Commentary commentary) {
                                        if (commentary.authorDisplayName != null) {
                                            // This match is case-sensitive; the combined filter
                                            // below compares in lower case.
                                            return commentary.authorDisplayName.contains(mentionedFilterTerm) || commentary.authorDisplayName.startsWith(mentionedFilterTerm);
                                        } else {
                                            return false;
                                        }
                                    }
                                })
                                // Convert to SearchResultItems
                                .map(new Func1<Commentary, SearchResultItem>() {
                                    public SearchResultItem call(final Commentary commentary) {
                                        final SearchResultItem searchResultItem = new SearchResultItem();
                                        searchResultItem.userid = commentary.userid;
                                        searchResultItem.title = commentary.authorDisplayName;
                                        searchResultItem.feedType = SearchResultItem.FEED_TYPE_PROFILE;
                                        searchResultItem.description = FLMentionEditText.this.getResources().getString(R.string.user_google_item_description);
                                        if (commentary.authorImage != null) {
                                            searchResultItem.imageURL = commentary.authorImage.getBestFitUrl(commentImageDesiredWidth, commentImageDesiredWidth);
                                        }
                                        return searchResultItem;
                                    }
                                });
                    } else {
                        existingCommentUsersObservable = Observable.empty();
                    }
                    // OperatorDistinct keyed on title keeps only the first item for each title, so
                    // a commenter also found by search is listed once.
                    Observable.merge(autocompleteObservable, existingCommentUsersObservable)
                            .lift(new OperatorDistinct(new Func1<SearchResultItem, String>() {
                                public String call(final SearchResultItem searchResultItem) {
                                    // Used to find uniques, map to the title
                                    return searchResultItem.title;
                                }
                            }))
                            .filter(new Func1<SearchResultItem, Boolean>() {
                                @Override
                                public Boolean call(final SearchResultItem item) {
                                    // Items with no title are dropped; the match ignores case and
                                    // leaves out the "@". Example: "@Jo" keeps "John".
                                    return item.title != null && item.title.toLowerCase().contains(term.substring(1).toLowerCase());
                                }
                            })
                            .lift(OperatorToObservableList.instance())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Action1<List<SearchResultItem>>() {
                                @Override
                                public void call(final List<SearchResultItem> items) {
                                    // Ignore results for text that has changed in the meantime
                                    if (stringToParse == sequence) {
                                        setSearchResults(items);
                                    }
                                }
                            }, Actions.empty()); // a failed search leaves the current suggestions as they are
                }
            }
        });

        performBestGuess(false);
        // getMentions and getStrippedText search for this same character followed by the search
        // term, so the two must stay in step.
        setSplitChar('\u26A1');
        setDeletionStyle(TokenCompleteTextView.TokenDeleteStyle.PartialCompletion);
        setTokenizer(new MultiAutoCompleteTextView.Tokenizer() {
            @Override
            public int findTokenStart(CharSequence text, int cursor) {
                // Walks back from the character before the cursor to the nearest '@' and returns
                // its index, so the token includes the '@'. If no '@' is found, it stops at index
                // 0.
                int start;
                for (start = cursor - 1; start > 0 && text.charAt(start) != '@'; start--) {}
                return start;
            }

            @Override
            public int findTokenEnd(CharSequence text, int cursor) {
                return cursor;
            }

            @Override
            public CharSequence terminateToken(CharSequence text) {
                // The trailing space keeps the next typed word out of the completed token.
                return text + " ";
            }
        });
        setLongClickable(true);
    }

    /**
     * A null list means "still loading" and shows a single loading item. Any other list, even an
     * empty one, replaces the items. The dropdown is shown in both cases.
     */
    public void setSearchResults(List<SearchResultItem> results) {
        adapter.clearItems();

        if (results == null) {
            SearchResultItem progressItem = new SearchResultItem();
            progressItem.feedType = SearchResultItem.FEED_TYPE_LOADING;
            adapter.addItem(progressItem);
        } else {
            adapter.addItems(results);
        }

        showDropDown();
    }

    /**
     * The service the text is written for; mentions are only autocompleted for "flipboard"
     */
    private String service;
    public void setService(final String text) {
        this.service = text;
    }

    /**
     * The list of mentions in the text.
     *
     * @return a List of MentionLink objects, or an empty List
     */
    public List<MentionLink> getMentions() {
        // Offsets are taken from the trimmed text, while getStrippedText does not trim.
        final String fullText = getText().toString().trim();
        String tempText = fullText;
        final List<SearchResultItem> originalMentions = getObjects();
        final List<MentionLink> mentions = new ArrayList<>(originalMentions.size());

        for (SearchResultItem mention : originalMentions) {
            final String originalString = "\u26A1" + mention.searchTerm;
            // Each start index is searched in text where the mentions handled earlier in the list
            // are already replaced by their titles.
            final int startLocation = tempText.indexOf(originalString);
            // replace() swaps every occurrence, so a second mention with the same token is not
            // found again and goes to the error report below.
            tempText = tempText.replace(originalString, mention.title);
            // Holds {start, length}. Example: "hi ⚡jo" with title "Jo Smith" gives {3, 8} within
            // "hi Jo Smith".
            final int[] location = new int[] {startLocation, mention.title.length()};
            // A mention is kept only if its token was found and its title is no longer than the
            // whole text; any other mention is reported at INFO severity and left out.
            if (location[0] >= 0 && location[1] <= tempText.length()) {
                mentions.add(new MentionLink(mention.userid, location));
            } else {
                FlipboardUtil.reportError(new RuntimeException("Invalid text location for mention"), FlipboardUtil.ErrorSeverity.INFO, "Full text was '" + tempText + "'\nsearchResult title was '" + mention.title + "'");
            }
        }

        return mentions;
    }

    /**
     * Get the text with the mention tokens replaced by their titles
     * @return The text with the mentions tokens stripped out
     */
    public String getStrippedText() {
        // Every token is swapped for its title, the same way getMentions does it.
        final List<SearchResultItem> originalMentions = getObjects();
        String tempText = getText().toString();
        for (SearchResultItem mention : originalMentions) {
            final String originalString = "\u26A1" + mention.searchTerm;
            tempText = tempText.replace(originalString, mention.title);
        }

        return tempText;
    }

    /**
     * The item being replied to; the authors of its comments are offered as mentions
     */
    FeedItem itemReplyingTo;

    /**
     * Set the {@link FeedItem} we are replying to so we can auto-complete its commenters
     * @param itemReplyingTo The {@link FeedItem} we are replying to
     */
    public void setItemReplyingTo(final FeedItem itemReplyingTo) {
        this.itemReplyingTo = itemReplyingTo;
    }

    /**
     * Get the {@link FeedItem} we are replying to
     * @return The {@link FeedItem} we are replying to
     */
    public FeedItem getItemReplyingTo() {
        return itemReplyingTo;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {

        if(keyCode == KeyEvent.KEYCODE_BACK) {
            // Focus is dropped, but the key still goes to super so the keyboard can close.
            clearFocus();
        }
        return super.onKeyPreIme(keyCode, event);
    }

}
