package flipboard.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import butterknife.internal.DebouncingOnClickListener;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentIntegrator$1;

import java.util.Collection;

/**
 * Click handler for the scan button that builds the scan intent itself.
 */
class FlipboardAuthenticatorFragment$$ViewBinder$1 extends DebouncingOnClickListener {
      private final FlipboardAuthenticatorFragment fragment;

      FlipboardAuthenticatorFragment$$ViewBinder$1(final FlipboardAuthenticatorFragment$$ViewBinder binder, FlipboardAuthenticatorFragment fragment) {
        this.fragment = fragment;
      }

      // Starts a barcode scan, or asks the user first when no scanner app is available.
      @Override
      public final void a(View view) {
        IntentIntegrator integrator = new IntentIntegrator(fragment.i());
        Collection<String> desiredFormats = IntentIntegrator.e;
        Intent intent = new Intent("com.google.zxing.client.android.SCAN");
        intent.addCategory("android.intent.category.DEFAULT");
        // A format list is sent as one comma-joined string, so QR_CODE and EAN_13 become
        // "QR_CODE,EAN_13". With no list, no format extra is sent.
        if (desiredFormats != null) {
          StringBuilder joinedFormats = new StringBuilder();
          for (String format : desiredFormats) {
            if (joinedFormats.length() > 0) {
              joinedFormats.append(',');
            }
            joinedFormats.append(format);
          }
          intent.putExtra("SCAN_FORMATS", joinedFormats.toString());
        }
        String targetAppPackage = integrator.a(intent);
        // With no target package, nothing is started and the user gets a prompt instead.
        if (targetAppPackage == null) {
          AlertDialog.Builder dialog = new AlertDialog.Builder(integrator.h);
          dialog.setTitle(integrator.j);
          dialog.setMessage(integrator.k);
          dialog.setPositiveButton(integrator.l, new IntentIntegrator$1(integrator));
          dialog.setNegativeButton(integrator.m, null);
          dialog.setCancelable(true);
          dialog.show();
        } else {
          intent.setPackage(targetAppPackage);
          intent.addFlags(67108864);
          intent.addFlags(524288);
          integrator.b(intent);
          if (integrator.i == null) {
            // The fragment's result handling reads the scan back through parseActivityResult,
            // which matches on this request code.
            integrator.h.startActivityForResult(intent, 49374);
          } else {
            integrator.i.startActivityForResult(intent, 49374);
          }
        }
      }
    }
