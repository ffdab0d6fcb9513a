/*
 * Wires EmailSubscriptionView's six view fields to their layout ids through ButterKnife's Finder,
 * and returns an Unbinder that later sets the same fields to null. bind looks up each id as a
 * required view and casts it to the field's type. A missing or mistyped view therefore fails
 * during bind, with the quoted field name in the error message.
 */
package flipboard.gui;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import flipboard.app.R;

public class EmailSubscriptionView$$ViewBinder<T extends EmailSubscriptionView> implements ViewBinder<T> {
    @Override
    public final Unbinder bind(Finder finder, T target, Object source) {
        // Created first and returned at the end. It holds the target so that unbind clears exactly
        // the fields set here.
        InnerUnbinder<T> unbinder = new InnerUnbinder<>(target);

        View view;
        view = finder.findRequiredView(source, R.id.email_subscription_icon_image_view, "field 'iconImageView'");
        target.iconImageView = finder.castView(view, R.id.email_subscription_icon_image_view, "field 'iconImageView'");

        view = finder.findRequiredView(source, R.id.account_description_text_view, "field 'titleTextView'");
        target.titleTextView = finder.castView(view, R.id.account_description_text_view, "field 'titleTextView'");

        view = finder.findRequiredView(source, R.id.weekly_digest_text_view, "field 'bodyTextView'");
        target.bodyTextView = finder.castView(view, R.id.weekly_digest_text_view, "field 'bodyTextView'");

        view = finder.findRequiredView(source, R.id.email_input_edit_text, "field 'emailInputEditText'");
        target.emailInputEditText = finder.castView(view, R.id.email_input_edit_text, "field 'emailInputEditText'");

        view = finder.findRequiredView(source, R.id.subscribe_button, "field 'subscribeButton'");
        target.subscribeButton = finder.castView(view, R.id.subscribe_button, "field 'subscribeButton'");

        view = finder.findRequiredView(source, R.id.terms_of_agreement_text_view, "field 'termsOfAgreement'");
        target.termsOfAgreement = finder.castView(view, R.id.terms_of_agreement_text_view, "field 'termsOfAgreement'");

        return unbinder;
    }

    protected static class InnerUnbinder<T extends EmailSubscriptionView> implements Unbinder {
        /**
         * Set to null after unbinding, which is how a second unbind call is detected.
         */
        private T target;

        protected InnerUnbinder(T target) {
            this.target = target;
        }

        @Override
        public void unbind() {
            // A second unbind throws rather than clearing a target that has already been released.
            if (target == null) throw new IllegalStateException("Bindings already cleared.");
            target.iconImageView = null;
            target.titleTextView = null;
            target.bodyTextView = null;
            target.emailInputEditText = null;
            target.subscribeButton = null;
            target.termsOfAgreement = null;
            target = null;
        }
    }
}
