/*
 * Launches a barcode scan through the ZXing IntentIntegrator from whichever activity is current
 * and hands the scanned text to a caller-supplied callback. The static start builds an action
 * holding the callback and requested formats and starts it on the current activity. startSelection
 * turns the formats into ZXing format names and fires the scan intent under this action's request
 * code. onActivityResult parses the returned intent and forwards its contents.
 */
package android.screen.arch;

import android.content.Intent;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import px.mw.android.PxApplication;
import px.mw.android.screen.BaseActivity;

import app.clinical.BarcodeFormat2;
import app.clinical.Consumer;
import app.clinical.Logger;
import app.clinical.SmartList;

public class BarcodeScanAction extends PxAbstractActivityCallback {

  private Consumer<String> callback = null;
  private BarcodeFormat2[] formats = null;

  public BarcodeScanAction(Consumer<String> callback, BarcodeFormat2[] formats) {
    super();
    this.callback = callback;
    this.formats = formats;
  }

  public static void start(Consumer<String> callback, BarcodeFormat2[] formats) {
    BarcodeScanAction action = new BarcodeScanAction(callback, formats);
    action.startOnCurrentActivity();
  }

  @Override
  public int getRequestCode() {
    return 60004;
  }

  @Override
  public boolean onActivityResult(int requestCode, Intent data) {
    // A null parse result leaves the callback uncalled. A result with no contents, such as a
    // cancelled scan, still calls it with null, so callers must accept null.
    IntentResult result = IntentIntegrator.parseActivityResult(requestCode, data);
    if (result != null) {
      String scanResult = result.getContents();
      if (scanResult != null) {
        callback.accept(scanResult);
      } else {
        callback.accept(null);
      }
    }
    return true;
  }

  @Override
  public void startSelection() {
    BaseActivity activity = PxApplication.getCurrentActivity();
    IntentIntegrator integrator = new IntentIntegrator(activity);
    integrator.setRequestCode(getRequestCode());
    // Left unlocked so the scanner screen can follow device rotation.
    integrator.setOrientationLocked(false);
    SmartList<String> typeStrings = new SmartList<>();
    for (int i = 0; i < formats.length; i++) {
      BarcodeFormat2 type = formats[i];
      switch (type) {
        case QR: {
          typeStrings.add("QR_CODE");
          break;
        }
        case DATAMATRIX: {
          typeStrings.add("DATA_MATRIX");
          break;
        }
        case PDF417: {
          typeStrings.add("PDF_417");
          break;
        }
        // LINEAR expands to every one-dimensional type the integrator lists. Any other unmapped
        // type is only logged and left out of the desired formats.
        case LINEAR: {
          typeStrings.addAll(IntentIntegrator.ONE_D_CODE_TYPES);
          break;
        }
        default: {
          Logger.logWarning("Unhandled barcode type " + type.name());
        }
      }
    }
    integrator.setDesiredBarcodeFormats(typeStrings);
    Intent scanIntent = integrator.createScanIntent();
    startActivityForResult(scanIntent);
  }

  @Override
  public boolean onPermissionResult(String[] permission, int[] grantResult) {
    return true;
  }

}
