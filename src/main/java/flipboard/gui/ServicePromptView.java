/*
 * Fills a prompt card that asks the user to sign in to, subscribe to or upgrade a subscription
 * service, and returns from updatePrompt whether the card should be shown. onFinishInflate must
 * run first to find the child views by id. updatePrompt then reads the service config and the
 * user's account from the shared FlipboardManager, picks prompt texts for phone or tablet and for
 * reward eligibility, and shows or hides each child. highlightSubstring colours one part of a
 * prompt.
 */
package flipboard.gui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import flipboard.app.FlipboardApplication;
import flipboard.app.R;
import flipboard.model.ConfigService;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;
import flipboard.util.Load;
import flipboard.util.Log;

public class ServicePromptView extends LinearLayout {
    TextView leadPromptView;
    TextView upgradePromptView;
    FLButton actionButton;
    FLTextIntf nameView;

    public ServicePromptView(Context context) {
        super(context);
    }

    public ServicePromptView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        actionButton = (FLButton) findViewById(R.id.prompt_action);
        leadPromptView = (TextView) findViewById(R.id.prompt_lead);
        upgradePromptView = (TextView) findViewById(R.id.prompt_upgrade);
        nameView = (FLStaticTextView) findViewById(R.id.prompt_name);
    }

    /**
     * Returns true when the card has been filled for display. Returns false for a null name, a
     * service that is not a server-provided subscription service, or a premium account outside
     * onboarding mode.
     */
    public final boolean updatePrompt(String serviceName, boolean onBoardingMode) {
        // This is to prevent click listeners from the parents from being called
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        if (serviceName == null) {
            return false;
        }

        ConfigService service = FlipboardManager.sharedInstance.getConfigService(serviceName);
        // Only services that came from the server and are subscription services get a prompt; any
        // other service returns false before any child view is changed.
        if (! service.fromServer || ! service.isSubscriptionService) {
            return false;
        }

        Account account = FlipboardManager.sharedInstance.currentUser.getAccount(serviceName);
        // A user is eligible for the reward only on a standard device, and then only when they are
        // not signed in or their account allows subscribing.
        boolean isEligibleForReward = FlipboardManager.isStandardDevice
                && (account == null || account.userService.allowedToSubscribe);

        boolean isPhone = FlipboardApplication.instance.isPhoneMode();

        FLMediaView prompt_icon = (FLMediaView) findViewById(R.id.prompt_icon);

        // Three outcomes follow. A user who is not signed in or is not premium gets the full
        // prompt. A premium user in onboarding mode gets a compact card with name, icon and level.
        // Any other premium user gets false.
        if (account == null || ! account.isPremium()) {
            setVisibility(View.VISIBLE);
            // LinkMovementMethod makes links inside the HTML prompt text respond to taps.
            leadPromptView.setMovementMethod(LinkMovementMethod.getInstance());
            upgradePromptView.setMovementMethod(LinkMovementMethod.getInstance());

            TextView signInView = (TextView) findViewById(R.id.prompt_sign_in);
            // Sets the default sign-in text first; for a signed-in account it is replaced below by
            // the subscription level name.
            signInView.setText(highlightSubstring(service.callToActionLeadPromptSignIn(isEligibleForReward), service.callToActionLeadPromptSignInBoldSubstring(isEligibleForReward)));

            if (account != null) {
                CharSequence leadPrompt;
                Load.newLoader(getContext()).load(account.getIcon()).intoMediaView(prompt_icon);

                nameView.setText(account.getName());
                signInView.setText(account.userService.subscriptionLevelDisplayName);
                if (account.isSubscribed()) {
                    leadPrompt = highlightSubstring(service.callToActionLeadPromptUpgrade(isEligibleForReward), service.callToActionLeadPromptUpgradeBoldSubstring(isEligibleForReward));
                    // Signed in and subscribed but not premium: show the upgrade prompt
                    String upgradeText;
                    if (isPhone) {
                        upgradeText = service.callToActionUpgradePromptForSmartphone(isEligibleForReward);
                    } else {
                        upgradeText = service.callToActionUpgradePromptForTablet(isEligibleForReward);
                    }

                    // A null or empty upgrade text hides the upgrade view rather than showing it
                    // blank.
                    if (upgradeText != null && upgradeText.length() > 0) {
                        upgradePromptView.setVisibility(View.VISIBLE);
                        upgradePromptView.setText(Html.fromHtml(upgradeText));
                    } else {
                        upgradePromptView.setVisibility(GONE);
                    }
                } else {
                    // Signed in but not subscribed: uses the subscribe texts, which also decide
                    // whether the action button appears.
                    leadPrompt = highlightSubstring(service.callToActionLeadPromptSubscribe(isEligibleForReward), service.callToActionLeadPromptSubscribeBoldSubstring(isEligibleForReward));

                    String subscribeText;
                    if (isPhone) {
                        subscribeText = service.callToActionSubscribePromptForSmartphoneAuthenticated(isEligibleForReward);
                    } else {
                        subscribeText = service.callToActionSubscribePromptForTabletAuthenticated(isEligibleForReward);
                    }
                    if (subscribeText != null && subscribeText.length() > 0) {
                        upgradePromptView.setVisibility(VISIBLE);
                        upgradePromptView.setText(Html.fromHtml(subscribeText));
                    } else {
                        upgradePromptView.setVisibility(GONE);
                    }

                    final String buttonTitle = service.callToActionButtonTitleForNonSubscriber(isEligibleForReward);
                    final String buttonLink = service.callToActionButtonLinkForNonSubscriber(isEligibleForReward);
                    // The button is shown only when the title is non-empty and a link exists;
                    // tapping it opens the link with ACTION_VIEW.
                    if (buttonTitle != null && buttonTitle.length() > 0 && buttonLink != null) {
                        actionButton.setVisibility(VISIBLE);
                        actionButton.setText(buttonTitle);
                        actionButton.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(buttonLink));
                                getContext().startActivity(intent);
                            }
                        });
                    } else {
                        actionButton.setVisibility(View.GONE);
                    }
                }

                // The lead prompt is hidden when the chosen text is null or empty.
                if (leadPrompt != null && leadPrompt.length() > 0) {
                    leadPromptView.setVisibility(View.VISIBLE);
                    leadPromptView.setText(leadPrompt);
                } else {
                    leadPromptView.setVisibility(View.GONE);
                }
            } else {
                // Not signed in: the service's own icon replaces the account icon and the name
                // view is hidden.
                leadPromptView.setVisibility(GONE);
                Load.newLoader(getContext()).load(service.getIcon()).intoMediaView(prompt_icon);
                nameView.setVisibility(View.GONE);
                signInView.setText(highlightSubstring(service.callToActionLeadPromptSignIn(isEligibleForReward), service.callToActionLeadPromptSignInBoldSubstring(isEligibleForReward)));

                final String buttonTitle = service.callToActionButtonTitleForNonAuthenticated(isEligibleForReward);
                final String buttonLink = service.callToActionButtonLinkForNonAuthenticated(isEligibleForReward);
                if (buttonTitle != null && buttonTitle.length() > 0 && buttonLink != null) {
                    actionButton.setVisibility(View.VISIBLE);
                    actionButton.setText(buttonTitle);
                    actionButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Uri uri = null;
                            try {
                                // Appends a fixed origin query parameter to the link before it is
                                // opened; parse errors are logged.
                                uri = Uri.parse(buttonLink + "&from=usageSocialLoginOriginFSS");
                            } catch (Throwable e) {
                                Log.mainLog.warn("%-e", e);
                            }
                            if (uri == null) {
                                Uri.parse(buttonLink);
                            }
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            getContext().startActivity(intent);
                        }
                    });
                } else {
                    actionButton.setVisibility(GONE);
                }

                String text = null;
                if (isPhone) {
                    text = service.callToActionSubscribePromptForSmartphoneNonAuthenticated(isEligibleForReward);
                } else {
                    text = service.callToActionSubscribePromptForTabletNonAuthenticated(isEligibleForReward);
                }
                // When the device-specific text is null, the service's generic subscribe prompt is
                // used; only a null result hides the lead view here.
                if (text == null) {
                    text = service.callToActionSubscribePrompt();
                }

                if (text != null) {
                    leadPromptView.setText(Html.fromHtml(text));
                    leadPromptView.setVisibility(View.VISIBLE);
                } else {
                    leadPromptView.setVisibility(View.GONE);
                }
            }
            return true;
        } else if (onBoardingMode) {
            leadPromptView.setVisibility(View.GONE);
            upgradePromptView.setVisibility(View.GONE);
            actionButton.setVisibility(View.GONE);
            setVisibility(View.VISIBLE);
            nameView.setVisibility(View.VISIBLE);
            nameView.setText(account.getName());
            Load.newLoader(getContext()).load(account.getIcon()).intoMediaView(prompt_icon);
            FLTextIntf signInView = (FLTextIntf) findViewById(R.id.prompt_sign_in);
            signInView.setText(account.userService.subscriptionLevelDisplayName);
            return true;
        }

        return false;
    }

    /**
     * Returns the text unchanged when either argument is null or the substring is absent.
     * Otherwise it colours only the first match. Example: "Sign in to read" with "Sign in" gets a
     * span over 0 to 7.
     */
    private CharSequence highlightSubstring(String result, String highlightSubstring) {
        if (highlightSubstring == null || result == null) {
            return result;
        }
        int begin = result.indexOf(highlightSubstring);
        if (begin < 0) {
            return result;
        }
        Spannable spannable = new SpannableString(result);
        spannable.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(2131820856)), begin, begin + highlightSubstring.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }
}
