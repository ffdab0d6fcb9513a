/*
 * Binds the comment screen's views to CommentsActivity fields and attaches the send button's click
 * handler, which either asks the user to log in or posts the typed comment. bind looks up each
 * view from the source, stores it on the target, and returns an InnerUnbinder that remembers the
 * clicked view so unbind can detach its listener and null the same fields. The click handler reads
 * the activity's configService, input, primaryItem, item and section, so it relies on onCreate
 * having set those before any tap.
 */
package flipboard.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import flipboard.app.R;
import flipboard.io.NetworkManager;
import flipboard.model.AdNativeImpressionValues;
import flipboard.model.ConfigService;
import flipboard.model.FeedItem;
import flipboard.model.FlapObjectResult;
import flipboard.model.MentionLink;
import flipboard.service.DialogHandler;
import flipboard.service.FLAdManager;
import flipboard.service.FlapClient;
import flipboard.toolbox.rx.ObserverAdapter;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.usage.UsageHelper;
import flipboard.util.SocialHelper;

import java.util.List;
import java.util.Map;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class CommentsActivity$$ViewBinder<T extends flipboard.activities.CommentsActivity>
        implements ViewBinder<T> {

    @Override
    public final Unbinder bind(Finder finder, final T target, Object source) {
        InnerUnbinder<T> unbinder = new InnerUnbinder<>(target);
        // Required views make bind fail when the id is missing from the layout, and the
        // description string names the field in that failure message.
        target.inputContainer = finder.findRequiredView(source, R.id.comment_input_container, "field 'inputContainer'");

        View view;
        view = finder.findRequiredView(source, R.id.comment_input, "field 'input'");
        target.input = finder.castView(view, R.id.comment_input, "field 'input'");
        view = finder.findRequiredView(source, R.id.comment_send_fab, "field 'fab' and method 'addNewComment'");
        target.fab = finder.castView(view, R.id.comment_send_fab, "field 'fab'");
        // Kept on the unbinder so unbind can remove this listener later.
        unbinder.clickView = view;
        ((View) view).setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View view) {
                // With no account for the current service nothing is sent: the handler only
                // prompts a login and returns, so the user has to tap send again after logging in.
                if (target.flipboardManager.currentUser.getAccount(target.configService.id) == null) {
                    if ("flipboard".equals(target.configService.id)) {
                        SocialHelper.showLoginPrompt(target, "social_card_view");
                    } else {
                        // For services other than flipboard the dialog's observer swaps in the
                        // service it returns on success, and the next tap checks that service for
                        // an account.
                        SocialHelper.showServiceLoginDialog(target, target.configService, new SocialHelper.ServiceLoginObserver() {
                            @Override
                            public final void onLoginResult(boolean success, ConfigService service) {
                                if (success) {
                                    target.configService = service;
                                }
                            }
                        });
                    }
                    return;
                }

                // Mentions, text and reply target are read before prepareInput, which runs right
                // after subscribing and resets the input before the request completes.
                final List<MentionLink> mentions = target.input.getMentions();
                String commentTxt = target.input.getStrippedText();
                FeedItem itemReplyingTo = target.input.getItemReplyingTo();
                // Without an explicit reply target the comment is posted against the activity's
                // primary item.
                if (itemReplyingTo == null) {
                    itemReplyingTo = target.primaryItem;
                }

                // The request runs on the IO scheduler and results arrive on the main thread,
                // because both handlers touch views and start activities.
                FlapClient.getNetwork().comment(itemReplyingTo.getSocialId(), String.valueOf(commentTxt), mentions).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread()).subscribe(new ObserverAdapter() {
                    @Override
                    public void onNext(Object o) {
                        FlapObjectResult flapObjectResult = (FlapObjectResult) o;
                        if (flapObjectResult.success) {
                            // The usage event stores the number of mentions under tap_count, so a
                            // comment with two mentions records 2.
                            UsageHelper.buildItemEvent(UsageEvent.EventCategory.item, UsageEvent.EventAction.comment, target.section, target.primaryItem, target.primaryItem.service)
                                    .set(UsageEvent.CommonEventData.tap_count, mentions.size())
                                    .submit();
                            AdNativeImpressionValues nav = target.item.getAdMetricValues();
                            if (nav != null) {
                                FLAdManager.logAdMetricIfPresent(nav.comment);
                            }
                            // Reloads the thread so the new comment appears, passing along the
                            // from_user extra the screen was opened with.
                            target.commentsView.showComments(true, target.getIntent().getStringExtra("from_user"));
                        } else if (flapObjectResult.result != null && "relogin".equals(((Map) flapObjectResult.result).get("action"))) {
                            Intent intent = new Intent(target, ServiceLoginActivity.class);
                            intent.putExtra("service", target.configService.getService());
                            intent.putExtra("extra_usage_login_opened_from", "usageSocialLoginOriginRelogin");
                            target.startActivity(intent);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        String message;
                        String negativeButton;
                        // The error message depends on whether the network is currently usable.
                        if (NetworkManager.instance.isNetworkUsable()) {
                            message = target.getString(2131427972);
                            negativeButton = target.getString(2131428106);
                        } else {
                            message = target.getString(2131427973);
                            negativeButton = target.getString(2131428106);
                        }
                        DialogHandler.showErrorDialog(target, negativeButton, message, false);
                    }
                });
                target.prepareInput();
            }
        });
        // Looked up as optional, so a layout without comments_slideout still binds; the activity
        // only uses bottomSheet in phone mode.
        view = finder.findOptionalView(source, R.id.comments_slideout, null);
        target.bottomSheet = finder.castView(view, R.id.comments_slideout, "field 'bottomsheet'");

        Context context = finder.getContext(source);
        Resources res = context.getResources();
        // Read once at bind time; fabMargin is later added to the input's right padding so text
        // stays clear of the button.
        target.extraPadding = res.getDimensionPixelSize(2131689525);
        target.fabMargin = res.getDimensionPixelSize(2131689760);
        return unbinder;
    }

    /**
     * Holds the target until unbind, which nulls it so that a second unbind throws instead of
     * clearing twice.
     */
    protected static class InnerUnbinder<T extends flipboard.activities.CommentsActivity> implements Unbinder {
        private T target;
        View clickView;

        protected InnerUnbinder(T target) {
            this.target = target;
        }


        @Override
        public void unbind() {
            if (target == null) throw new IllegalStateException("Bindings already cleared.");
            target.inputContainer = null;
            target.input = null;
            target.fab = null;
            target.bottomSheet = null;
            // Detaching the listener drops the anonymous handler, which holds a reference to the
            // activity.
            clickView.setOnClickListener(null);
            clickView = null;
            target = null;
        }
    }
}
