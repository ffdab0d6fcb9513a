package flipboard.activities;

import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

import com.google.zxing.integration.android.IntentIntegrator;

/**
 * Click handler for the scan button that starts a scan through IntentIntegrator.
 */
class FlipboardAuthenticatorFragmentScanClickListener extends DebouncingOnClickListener {
      private final FlipboardAuthenticatorFragment fragment;

      FlipboardAuthenticatorFragmentScanClickListener(final FlipboardAuthenticatorFragment$$ViewBinder binder, FlipboardAuthenticatorFragment fragment) {
        this.fragment = fragment;
      }

      // Starts a barcode scan, or asks the user first when no scanner app is available.
      @Override
      public final void doClick(View view) {
        IntentIntegrator integrator = new IntentIntegrator(fragment.getActivity());
        // ALL_CODE_TYPES is null, so no format extra is sent. With no scanner app the integrator
        // shows a prompt instead; otherwise the scan result comes back with its request code,
        // which the fragment's result handling reads through parseActivityResult.
        integrator.initiateScan(IntentIntegrator.ALL_CODE_TYPES);
      }
    }
