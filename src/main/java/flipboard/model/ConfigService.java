/*
 * Holds the configuration of one content service as plain public fields and turns it into display
 * text and list-item behaviour. Most string fields store keys rather than text. The accessor
 * methods pass them to FlipboardManager.instance.translateDynamicString. For the call-to-action
 * and state HTML pairs, the accessors first pick either the plain field or its NoSub twin from the
 * caller's hasActiveSubscription flag. The overrides of the base list-item class make every
 * service appear as a folder whose name and icon are resolved through fallback chains, and copy()
 * returns a clone of the whole object.
 */
package flipboard.model;

import flipboard.service.FlipboardManager;
import flipboard.toolbox.JavaUtil;

import java.util.List;

/**
 * Cloneable marks the class as permitting clone(), which copy() relies on.
 */
public class ConfigService extends ContentDrawerListItemBase implements Cloneable {

    /**
     * Shared default of 500 for the four loginPageTablet* dimensions below; each one can be
     * assigned separately.
     */
    private static final int DEFAULT_LOGIN_WINDOW_SIZE = 500;

    public List<String> androidShareAppPackageName;
    /**
     * canRead, supportsLike and supportsUnlike start true, so reading and like/unlike stay enabled
     * unless assigned otherwise; the other booleans here start false.
     */
    public boolean canRead = true;
    public String likeIconStyle;
    public String likeActionType;
    /**
     * followAlertTitleKey also acts as a capability flag: supportsFollow() reports true exactly
     * when it is non-null.
     */
    public String followAlertTitleKey;
    public String pastTenseLikeAlertTitleKey;
    public String displayNameKey;
    /**
     * displayName takes precedence over displayNameKey; displayName() translates the key only when
     * this field is null.
     */
    public String displayName;
    public String id;
    /**
     * The *Key fields hold translation keys, not display text; read them through the matching
     * accessor methods, which translate them.
     */
    public String singularShareItemStringKey;
    public String pluralShareItemStringKey;
    public String pastTenseShareAlertTitleKey;
    public String shareItemPlaceholderStringKey;
    public String secondaryShareButtonTitleKey;
    public String primaryShareButtonTitleKey;
    public boolean defaultShareTextEnabled;
    public boolean supportsShareTargets;
    public boolean supportsMultipleSelectedShareTargets;

    public boolean isSubscriptionService;
    public boolean hideLikesInSocialCard;
    public boolean supportsUnreadCounts;
    public boolean supportsLike = true;
    public boolean supportsUnlike = true;

    public boolean canShare;
    public boolean canCompose;
    public boolean newestCommentsFirst;
    public boolean displayUserNameInAvatarPopOver;
    public String singularGenericItemStringKey;
    public String pluralGenericItemStringKey;
    public String profilePopOverUserNameFormat;
    public String pluralShareTargetDisplayNameKey;
    public String shareActionType;
    public String shareIconStyle;
    public String shareButtonTitleKey;

    /**
     * Call-to-action and state fields come in pairs: the accessors choose the plain field when the
     * caller reports an active subscription and the NoSub field otherwise. Although these names
     * lack a Key suffix, the accessors pass their values through translateDynamicString just like
     * the *Key fields. The exception is the ButtonLink pairs, which are returned untranslated.
     */
    public String callToActionLeadPromptSignIn;
    public String callToActionLeadPromptSignInNoSub;

    public String callToActionLeadPromptSignInBoldSubstring;
    public String callToActionLeadPromptSignInBoldSubstringNoSub;

    public String callToActionLeadPromptUpgrade;
    public String callToActionLeadPromptUpgradeNoSub;
    public String callToActionLeadPromptUpgradeBoldSubstring;
    public String callToActionLeadPromptUpgradeBoldSubstringNoSub;

    public String callToActionLeadPromptSubscribe;
    public String callToActionLeadPromptSubscribeNoSub;
    public String callToActionLeadPromptSubscribeBoldSubstring;
    public String callToActionLeadPromptSubscribeBoldSubstringNoSub;

    public String callToActionButtonTitleForNonAuthenticated;
    public String callToActionButtonTitleForNonAuthenticatedNoSub;

    public String callToActionButtonTitleForNonSubscriber;
    public String callToActionButtonTitleForNonSubscriberNoSub;

    public String callToActionButtonLinkForNonAuthenticated;
    public String callToActionButtonLinkForNonAuthenticatedNoSub;

    public String callToActionButtonLinkForNonSubscriber;
    public String callToActionButtonLinkForNonSubscriberNoSub;

    public String callToActionSubscribePrompt;

    public String callToActionSubscribePromptForTabletNonAuthenticated;
    public String callToActionSubscribePromptForTabletNonAuthenticatedNoSub;

    public String callToActionSubscribePromptForSmartphoneNonAuthenticated;
    public String callToActionSubscribePromptForSmartphoneNonAuthenticatedNoSub;

    public String callToActionSubscribePromptForTabletAuthenticated;
    public String callToActionSubscribePromptForTabletAuthenticatedNoSub;

    public String callToActionSubscribePromptForSmartphoneAuthenticated;
    public String callToActionSubscribePromptForSmartphoneAuthenticatedNoSub;

    public String callToActionUpgradePromptForTablet;
    public String callToActionUpgradePromptForTabletNoSub;

    public String callToActionUpgradePromptForSmartphone;
    public String callToActionUpgradePromptForSmartphoneNoSub;

    public String stateNonAuthenticatedTabletHTML;
    public String stateNonAuthenticatedTabletNoSubHTML;

    public String stateNonAuthenticatedSmartphoneHTML;
    public String stateNonAuthenticatedSmartphoneNoSubHTML;

    public String stateAuthenticatedNonSubscriberTabletHTML;
    public String stateAuthenticatedNonSubscriberTabletNoSubHTML;

    public String stateAuthenticatedNonSubscriberSmartphoneHTML;
    public String stateAuthenticatedNonSubscriberSmartphoneNoSubHTML;

    public String stateAuthenticatedNonEntitledTabletHTML;
    public String stateAuthenticatedNonEntitledTabletNoSubHTML;

    public String stateAuthenticatedNonEntitledSmartphoneHTML;
    public String stateAuthenticatedNonEntitledSmartphoneNoSubHTML;

    public String stateNonAuthenticatedHTML;

    /**
     * Each no-argument accessor here translates one key field through the manager singleton; what
     * comes back for a null or unknown key is decided by translateDynamicString.
     */
    public String shareButtonTitle() {
        return FlipboardManager.instance.translateDynamicString(shareButtonTitleKey);
    }

    public String primaryShareButtonTitle() {
        return FlipboardManager.instance.translateDynamicString(primaryShareButtonTitleKey);
    }

    public String secondaryShareButtonTitle() {
        return FlipboardManager.instance.translateDynamicString(secondaryShareButtonTitleKey);
    }

    public String followAlertTitle() {
        return FlipboardManager.instance.translateDynamicString(followAlertTitleKey);
    }

    public String pastTenseLikeAlertTitle() {
        return FlipboardManager.instance.translateDynamicString(pastTenseLikeAlertTitleKey);
    }

    public String singularShareItemString() {
        return FlipboardManager.instance.translateDynamicString(singularShareItemStringKey);
    }

    public String pluralShareItemString() {
        return FlipboardManager.instance.translateDynamicString(pluralShareItemStringKey);
    }

    public String pastTenseShareAlertTitle() {
        return FlipboardManager.instance.translateDynamicString(pastTenseShareAlertTitleKey);
    }

    public String shareItemPlaceholderString() {
        return FlipboardManager.instance.translateDynamicString(shareItemPlaceholderStringKey);
    }

    public String singularGenericItemString() {
        return FlipboardManager.instance.translateDynamicString(singularGenericItemStringKey);
    }

    public String pluralGenericItemString() {
        return FlipboardManager.instance.translateDynamicString(pluralGenericItemStringKey);
    }

    /**
     * true selects callToActionLeadPromptSignIn and false selects
     * callToActionLeadPromptSignInNoSub. Only the selected value is translated, so a null in the
     * chosen field reaches translateDynamicString even when its twin is set.
     */
    public String callToActionLeadPromptSignIn(boolean hasActiveSubscription) {
        return FlipboardManager.instance.translateDynamicString(hasActiveSubscription ? callToActionLeadPromptSignIn
                : callToActionLeadPromptSignInNoSub);
    }

    /**
     * The bold-substring accessors follow the same selection; each returns the translated text of
     * one pair, independent of the matching prompt accessor.
     */
    public String callToActionLeadPromptSignInBoldSubstring(boolean hasActiveSubscription) {
        return FlipboardManager.instance.translateDynamicString(hasActiveSubscription ?
                callToActionLeadPromptSignInBoldSubstring : callToActionLeadPromptSignInBoldSubstringNoSub);
    }

    public String callToActionLeadPromptUpgrade(boolean hasActiveSubscription) {
        return FlipboardManager.instance.translateDynamicString(hasActiveSubscription ?
                callToActionLeadPromptUpgrade : callToActionLeadPromptUpgradeNoSub);
    }

    public String callToActionLeadPromptUpgradeBoldSubstring(boolean hasActiveSubscription) {
        return FlipboardManager.instance.translateDynamicString(hasActiveSubscription ?
                callToActionLeadPromptUpgradeBoldSubstring : callToActionLeadPromptUpgradeBoldSubstringNoSub);
    }

    public String callToActionLeadPromptSubscribe(boolean hasActiveSubscription) {
        return FlipboardManager.instance.translateDynamicString(hasActiveSubscription ?
                callToActionLeadPromptSubscribe : callToActionLeadPromptSubscribeNoSub);
    }

    public String callToActionLeadPromptSubscribeBoldSubstring(boolean hasActiveSubscription) {
        return FlipboardManager.instance.translateDynamicString(hasActiveSubscription ?
                callToActionLeadPromptSubscribeBoldSubstring : callToActionLeadPromptSubscribeBoldSubstringNoSub);
    }

    public String callToActionButtonTitleForNonAuthenticated(boolean hasActiveSubscription) {
        return FlipboardManager.instance.translateDynamicString(hasActiveSubscription ?
                callToActionButtonTitleForNonAuthenticated : callToActionButtonTitleForNonAuthenticatedNoSub);
    }

    public String callToActionButtonTitleForNonSubscriber(boolean hasActiveSubscription) {
        return FlipboardManager.instance.translateDynamicString(hasActiveSubscription ?
                callToActionButtonTitleForNonSubscriber : callToActionButtonTitleForNonSubscriberNoSub);
    }

    /**
     * Unlike the title and prompt accessors, the two link accessors return the selected field as
     * stored, without translation.
     */
    public String callToActionButtonLinkForNonAuthenticated(boolean hasActiveSubscription) {
        return hasActiveSubscription ? callToActionButtonLinkForNonAuthenticated : callToActionButtonLinkForNonAuthenticatedNoSub;
    }

    public String callToActionButtonLinkForNonSubscriber(boolean hasActiveSubscription) {
        return hasActiveSubscription ? callToActionButtonLinkForNonSubscriber : callToActionButtonLinkForNonSubscriberNoSub;
    }

    /**
     * The only call-to-action accessor with no subscription variant; it always translates
     * callToActionSubscribePrompt.
     */
    public String callToActionSubscribePrompt() {
        return FlipboardManager.instance.translateDynamicString(callToActionSubscribePrompt);
    }

    /**
     * The four subscribe-prompt accessors split by device class (tablet or smartphone) and
     * authentication state. The caller chooses the method matching its situation and passes only
     * the subscription flag.
     */
    public String callToActionSubscribePromptForTabletNonAuthenticated(boolean hasActiveSubscription) {
        return FlipboardManager.instance.translateDynamicString(hasActiveSubscription ?
                callToActionSubscribePromptForTabletNonAuthenticated : callToActionSubscribePromptForTabletNonAuthenticatedNoSub);
    }

    public String callToActionSubscribePromptForSmartphoneNonAuthenticated(boolean hasActiveSubscription) {
        return FlipboardManager.instance.translateDynamicString(hasActiveSubscription ?
                callToActionSubscribePromptForSmartphoneNonAuthenticated : callToActionSubscribePromptForSmartphoneNonAuthenticatedNoSub);
    }

    public String callToActionSubscribePromptForTabletAuthenticated(boolean hasActiveSubscription) {
        return FlipboardManager.instance.translateDynamicString(hasActiveSubscription ?
                callToActionSubscribePromptForTabletAuthenticated : callToActionSubscribePromptForTabletAuthenticatedNoSub);
    }

    public String callToActionSubscribePromptForSmartphoneAuthenticated(boolean hasActiveSubscription) {
        return FlipboardManager.instance.translateDynamicString(hasActiveSubscription ?
                callToActionSubscribePromptForSmartphoneAuthenticated : callToActionSubscribePromptForSmartphoneAuthenticatedNoSub);
    }

    /**
     * Upgrade prompts split only by device class, with no authentication variant.
     */
    public String callToActionUpgradePromptForTablet(boolean hasActiveSubscription) {
        return FlipboardManager.instance.translateDynamicString(hasActiveSubscription ?
                callToActionUpgradePromptForTablet : callToActionUpgradePromptForTabletNoSub);
    }

    public String callToActionUpgradePromptForSmartphone(boolean hasActiveSubscription) {
        return FlipboardManager.instance.translateDynamicString(hasActiveSubscription ?
                callToActionUpgradePromptForSmartphone : callToActionUpgradePromptForSmartphoneNoSub);
    }

    /**
     * The six state HTML accessors cover non-authenticated, authenticated non-subscriber and
     * authenticated non-entitled states for tablet and smartphone. Each one translates the HTML
     * field chosen by the subscription flag.
     */
    public String stateNonAuthenticatedTabletHTML(boolean hasActiveSubscription) {
        return FlipboardManager.instance.translateDynamicString(hasActiveSubscription ?
                stateNonAuthenticatedTabletHTML : stateNonAuthenticatedTabletNoSubHTML);
    }

    public String stateNonAuthenticatedSmartphoneHTML(boolean hasActiveSubscription) {
        return FlipboardManager.instance.translateDynamicString(hasActiveSubscription ?
                stateNonAuthenticatedSmartphoneHTML : stateNonAuthenticatedSmartphoneNoSubHTML);
    }

    public String stateAuthenticatedNonSubscriberTabletHTML(boolean hasActiveSubscription) {
        return FlipboardManager.instance.translateDynamicString(hasActiveSubscription ?
                stateAuthenticatedNonSubscriberTabletHTML : stateAuthenticatedNonSubscriberTabletNoSubHTML);
    }

    public String stateAuthenticatedNonSubscriberSmartphoneHTML(boolean hasActiveSubscription) {
        return FlipboardManager.instance.translateDynamicString(hasActiveSubscription ?
                stateAuthenticatedNonSubscriberSmartphoneHTML : stateAuthenticatedNonSubscriberSmartphoneNoSubHTML);
    }

    public String stateAuthenticatedNonEntitledTabletHTML(boolean hasActiveSubscription) {
        return FlipboardManager.instance.translateDynamicString(hasActiveSubscription ?
                stateAuthenticatedNonEntitledTabletHTML : stateAuthenticatedNonEntitledTabletNoSubHTML);
    }

    public String stateAuthenticatedNonEntitledSmartphoneHTML(boolean hasActiveSubscription) {
        return FlipboardManager.instance.translateDynamicString(hasActiveSubscription ?
                stateAuthenticatedNonEntitledSmartphoneHTML : stateAuthenticatedNonEntitledSmartphoneNoSubHTML);
    }

    /**
     * Returns displayName unchanged when it is non-null; otherwise returns the translation of
     * displayNameKey, which may itself be null and lets getName() fall back further.
     */
    public String displayName() {
        return this.displayName != null ? this.displayName : FlipboardManager.instance.translateDynamicString(this.displayNameKey);
    }

    /**
     * Declared next to its accessor; tocSignInText() translates this key on each call.
     */
    public String tocSignInTextKey;
    public String tocSignInText() {
        return FlipboardManager.instance.translateDynamicString(this.tocSignInTextKey);
    }
    public String pluralShareTargetDisplayName() {
        return FlipboardManager.instance.translateDynamicString(this.pluralShareTargetDisplayNameKey);
    }

    public String authenticationUserNameKey;
    public String authenticationEndPoint; // Authentication URL
    public String authenticationMode;
    public String tocServiceTileColor;
    public String icon16URL;
    public String icon24URL;
    public String icon32URL;
    public String icon48URL;
    public String icon64URL;
    public String icon64OpaqueURL;
    public String icon96URL;
    public String icon128URL;
    public String verifiedImageURL;
    public Image meteringPartnerLogo;
    public boolean meteringShowRoadblockViewsEverywhere;
    public String flipboardCompanyAccountUserId;
    public boolean showSignIn = true;
    /**
     * transient, so Java serialization skips these two flags, and so does Gson under its default
     * settings; they keep their false default unless set in code.
     */
    public transient boolean fromServer;
    public transient boolean isReadLaterService;

    public String subscribeWebLink;
    public String subsectionMethodName;
    public int loginPageTabletPortraitWidth = DEFAULT_LOGIN_WINDOW_SIZE;
    public int loginPageTabletPortraitHeight = DEFAULT_LOGIN_WINDOW_SIZE;
    public int loginPageTabletLandscapeWidth = DEFAULT_LOGIN_WINDOW_SIZE;
    public int loginPageTabletLandscapeHeight = DEFAULT_LOGIN_WINDOW_SIZE;
    /**
     * Metering defaults: the time unit is "day", 1 unit per session, at most 3 articles per
     * session, and a minimum of 0 read articles before metering is shown.
     */
    public String meteringTimeUnit = "day";
    public int meteringUnitsPerSession = 1;
    public int meteringMaxArticleCountPerSession = 3;
    public int minimumReadArticlesBeforeMeteringShown = 0;
    public long meteringReadArticleExpirationTime = 2592000; // 30 days worth of seconds
    /**
     * Default background images for the metering interstitial and roadblock, used while no other
     * value is assigned.
     */
    public String meteringInterstitialBackgroundUrl = "http://cdn.example/assets/partner/interstitial.jpg";
    public String meteringRoadblockBackgroundUrl = "http://cdn.example/assets/partner/roadblock.jpg";

    /**
     * Takes the inherited icon first, then the sized URLs from largest to smallest, and returns
     * null when all are null. Example: with icon and icon128URL through icon64URL unset but
     * icon48URL and icon16URL set, the chain stops at icon48URL.
     */
    @Override
    public String getIcon() {
        return this.icon != null ? this.icon :
                this.icon128URL != null ? this.icon128URL :
                        this.icon96URL != null ? this.icon96URL :
                                this.icon64URL != null ? this.icon64URL :
                                        this.icon48URL != null ? this.icon48URL :
                                                this.icon32URL != null ? this.icon32URL :
                                                        this.icon24URL != null ? this.icon24URL :
                                                                this.icon16URL != null ? this.icon16URL : null;
    }

    /**
     * Resolves the name in three steps: the inherited title if non-null, else displayName(), else
     * the capitalized id. A set title therefore hides both displayName and displayNameKey.
     */
    @Override
    public String getName() {
        String name;
        if (this.title != null) {
            name = this.title;
        } else {
            name = displayName();
            if (name == null) {
                name = JavaUtil.capitalize(this.id);
            }
        }
        return name;
    }

    /**
     * Every service shows as a folder in the list.
     */
    @Override
    public boolean isFolder() {
        return true;
    }

    /**
     * Converts the configured format's %@ placeholders to %s so the result works with
     * String.format; e.g. "by %@" becomes "by %s". When the field is null, the fallback "@%s" is
     * returned.
     */
    public String getProfilePopOverUserNameFormat() {
        return this.profilePopOverUserNameFormat != null ? this.profilePopOverUserNameFormat.replace("%@", "%s") : "@%s";
    }

    /**
     * Follow support is derived, not stored: it depends only on whether followAlertTitleKey is
     * set.
     */
    public boolean supportsFollow() {
        return this.followAlertTitleKey != null;
    }

    /**
     * Returns verifiedImageURL when set, otherwise a fixed default image location.
     */
    public String getVerifiedImageURLOrDefault() {
        return this.verifiedImageURL != null ? this.verifiedImageURL : "http://cdn.example/serviceIcons/twitter-verified-small.png";
    }

    /**
     * Fixed item type code 5 for every service entry.
     */
    @Override
    public int getItemType() {
        return 5;
    }

    /**
     * The service identifier is the id field itself.
     */
    public String getService() {
        return id;
    }

    /**
     * Returns the result of clone() cast to ConfigService. If CloneNotSupportedException is
     * thrown, the exception is dropped and the method returns null, so callers receive either a
     * clone or null.
     */
    public ConfigService copy() {
        ConfigService copy = null;
        try {
            copy = (ConfigService) clone();
        } catch (CloneNotSupportedException e) {
            // Should never happen
        }
        return copy;
    }
}
