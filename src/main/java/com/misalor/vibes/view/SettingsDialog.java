/*
 * Full-screen settings screen that shows each vibration option as a clickable row and edits it
 * through a single-choice AlertDialog. onCreate binds the rows and loads their format strings.
 * onStart reads the current default vibe and fills the rows through updateView. Each row click is
 * routed by onClick to a show...Dialog method, which writes the choice to VibrationManager or
 * DataProvider and then calls updateView, so the rows are redrawn from stored values after each
 * change. The Flurry session opened in onStart is closed in onStop, and the DataProvider created
 * in onCreate is closed in onDestroy.
 */
package com.misalor.vibes.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.b2a.billing.BillingService;
import com.misalor.vibes.BillingClient;
import com.misalor.vibes.Config;
import com.misalor.vibes.DataProvider;
import com.misalor.vibes.R;
import com.misalor.vibes.VibrationManager;
import com.misalor.vibes.domain.Vibe;
import com.misalor.vibes.view.util.UIHelperFunctions;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class SettingsDialog
    extends Activity
    implements View.OnClickListener {

  private static final String TAG = SettingsDialog.class.getSimpleName();

  /**
   * Created in onCreate; it reads and changes the on/off state and the per-type status, and plays
   * previews in the default vibe dialog.
   */
  private VibrationManager vibrationManager;
  /**
   * Created in onCreate, and closed and set to null in onDestroy; it holds the default vibe, the
   * vibe-during-call flag and the preferred payment method.
   */
  private DataProvider dataprov;

  private View phoneStatusGroupView;
  private TextView phoneStatusView;
  /**
   * This and the other ...Text strings are format templates; updateView fills each one with
   * String.format and the current value.
   */
  private String phoneStatusText;

  private View smsStatusGroupView;
  private TextView smsStatusView;
  private String smsStatusText;

  private TextView turnedOnView;
  private String turnedOnText;
  private String turnedOffText;
  private TextView defaultVibeView;
  private String defaultVibeText;
  private TextView vibeDuringCallView;
  /**
   * paymentView and paymentText stay null when the payment row is hidden, and updateView checks
   * paymentView for null to skip that row.
   */
  private TextView paymentView;
  private String paymentText;
  private String vibeDuringCallText;
  /**
   * Labels for the vibe-during-call choice: position 0 means off and position 1 means on, so the
   * array needs at least two entries.
   */
  private String [] vibeDuringCallOptions;
  /**
   * Created lazily by getBillingClient, which is called only after the payment method changes.
   */
  private BillingClient billingClient;
  /**
   * Every billing service type in declaration order; positions in the payment dialog are positions
   * in this array.
   */
  private BillingService.BillingServiceType[] billingTypes;
  /**
   * Default vibe read in onStart; onStop compares against it to decide whether to log a change.
   */
  private Vibe initialDefaultVibe;

  /** Called when the activity is first created. */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Must run before setContentView, because Android rejects window feature requests once content
    // has been added.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.settings_dialog);

    // Stretches the window to fill the screen in both directions.
    getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

    dataprov = DataProvider.getNewInstance(this);
    vibrationManager = new VibrationManager(this);
    
    billingTypes = BillingService.BillingServiceType.values();

    final Button okButton = (Button) findViewById(R.id.ok_button);
    // OK only closes the screen, because each choice is saved when it is picked.
    okButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });

    final View vibeOnGroupView = findViewById(R.id.vibe_on_group);
    // Every row group shares this activity as its click listener, and onClick tells them apart by
    // view id.
    vibeOnGroupView.setOnClickListener(this);
    turnedOnText = getString(R.string.settings_vibe_turned_on);
    turnedOffText = getString(R.string.settings_vibe_turned_off);
    turnedOnView = (TextView) findViewById(R.id.vibe_is_on_text);

    phoneStatusGroupView = findViewById(R.id.vibe_phone_status_group);
    phoneStatusGroupView.setOnClickListener(this);
    phoneStatusText = getString(R.string.settings_vibe_phone_status);
    phoneStatusView = (TextView) findViewById(R.id.vibe_phone_status_text);

    smsStatusGroupView = findViewById(R.id.vibe_sms_status_group);
    smsStatusGroupView.setOnClickListener(this);
    smsStatusText = getString(R.string.settings_vibe_sms_status);
    smsStatusView = (TextView) findViewById(R.id.vibe_sms_status_text);

    final View defaultVibeGroupView = findViewById(R.id.default_vibe_group);
    defaultVibeGroupView.setOnClickListener(this);
    defaultVibeText = getString(R.string.settings_default_vibe);
    defaultVibeView = (TextView) findViewById(R.id.default_vibe_text);

    final View vibeDuringCallGroupView = findViewById(R.id.vibe_during_call_group);
    vibeDuringCallGroupView.setOnClickListener(this);
    vibeDuringCallText = getString(R.string.settings_vibe_during_call);
    vibeDuringCallView = (TextView) findViewById(R.id.vibe_during_call_text);
    vibeDuringCallOptions = getResources().getStringArray(R.array.settings_vibe_during_call_options);

    final View paymentMethodGroupView = findViewById(R.id.vibe_payment_method_group);
    // In AMAZON and GOOGLE_MARKET releases the payment row is removed from the layout and never
    // gets a listener or text.
    if (Config.RELEASE == Config.Release.AMAZON || Config.RELEASE == Config.Release.GOOGLE_MARKET) {
      paymentMethodGroupView.setVisibility(View.GONE);
    } else {
      paymentMethodGroupView.setOnClickListener(this);
      paymentText = getString(R.string.settings_payment_method);
      paymentView = (TextView) findViewById(R.id.payment_method_text);
    }
  }
  
  @Override
  protected void onStart() {
    super.onStart();
    FlurryAgent.onStartSession(this, UIHelperFunctions.getFlurryApiKey(this));
    FlurryAgent.onPageView();

    try {
      // The default vibe is read before the first updateView, so onStop can tell whether it
      // changed during this visit. Any failure while loading closes the screen.
      initialDefaultVibe = dataprov.getDefaultVibe();
      updateView();
    } catch (Throwable thr) {
      UIHelperFunctions.logException(thr, TAG);
      finish();
    }
  }

  private BillingClient getBillingClient() {
    if (billingClient == null) {
      billingClient = new BillingClient(this);
    }
    return billingClient;
  }
  
  /**
   * Redraws every row from the current stored values. It runs once on start and again after each
   * saved choice.
   */
  private void updateView() {
    // Vibration state
    final boolean isVibeOn = vibrationManager.isVibeOn();
    turnedOnView.setText(isVibeOn ? turnedOnText : turnedOffText);

    // Phone Vibration status
    final VibrationManager.VibeStatus vibePhoneStatus = vibrationManager.getVibeStatus(VibrationManager.VibeType.PHONE);
    final String sPhoneStatus = String.format(phoneStatusText , vibePhoneStatus.getString(this));
    phoneStatusView.setText(sPhoneStatus);

    // SMS Vibration status
    final VibrationManager.VibeStatus vibeSmsStatus = vibrationManager.getVibeStatus(VibrationManager.VibeType.SMS);
    final String sSmsStatus = String.format(smsStatusText , vibeSmsStatus.getString(this));
    smsStatusView.setText(sSmsStatus);

    // Default Vibration
    final String sDefaultVibe = String.format(defaultVibeText, dataprov.getDefaultVibe().getText());
    defaultVibeView.setText(sDefaultVibe);
    
    // Vibe during phone call
    final boolean vibeDuringCall = dataprov.getVibeDuringCall();
    // false maps to option 0 and true to option 1; for example, true shows
    // vibeDuringCallOptions[1].
    final int vibeDuringCallState = vibeDuringCall ? 1 : 0;
    final String sVibeDuringCall = String.format(vibeDuringCallText, vibeDuringCallOptions[vibeDuringCallState]);
    vibeDuringCallView.setText(sVibeDuringCall);

    // payment Method
    if (paymentView != null) {
      final String sPayment = String.format(paymentText, dataprov.getPreferedPaymentMethod().toString());
      paymentView.setText(sPayment);
    }
    
    // The phone and SMS status rows are disabled while vibes are off; the other rows stay enabled.
    setStatusSettingsEnabled(isVibeOn);
  }

  @Override
  protected void onStop() {
    super.onStop();
    try {
      final Vibe defaultVibe = dataprov.getDefaultVibe();
      // Logs only when the default vibe returned now is not the same object as the one read in
      // onStart.
      if (initialDefaultVibe != defaultVibe) {
        // An anonymous HashMap subclass with an instance initializer adds the single vibePattern
        // entry; serialVersionUID is declared because HashMap is Serializable.
        FlurryAgent.logEvent("set_default_vibe", new HashMap<String, String>() {
          private static final long serialVersionUID = 1L;
          {put("vibePattern", defaultVibe.getId());}
        });
      }
    } catch (Throwable thr) {
      // Errors are only logged, so the Flurry session below is still ended.
      Log.e(TAG, thr.getMessage(), thr);
    }

    FlurryAgent.onEndSession(this);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    // The null check and reset stop close from running twice, and skip it when the provider was
    // never created.
    if (dataprov != null) {
      dataprov.close();
      dataprov = null;
    }
  }

  private void setStatusSettingsEnabled(boolean vibeOn) {
    smsStatusGroupView.setEnabled(vibeOn);
    phoneStatusGroupView.setEnabled(vibeOn);
  }

  @Override
  public void onClick(View v) {
    // Exceptions from any dialog are logged instead of crashing the screen; unknown ids fall
    // through and do nothing.
    try {
      switch (v.getId()) {
        case R.id.vibe_on_group:
          showTurnVibeOnOffDialog();
          break;
        case R.id.vibe_phone_status_group:
          showVibePhoneStatusDialog();
          break;
        case R.id.vibe_sms_status_group:
          showVibeSmsStatusDialog();
          break;
        case R.id.default_vibe_group:
          showDefaultVibeDialog();
          break;
        case R.id.vibe_during_call_group:
          showVibeDuringCallDialog();
          break;
        case R.id.vibe_payment_method_group:
          showPaymentMethodDialog();
          break;
        default:
          break;
      }
    } catch (Throwable thr) {
      UIHelperFunctions.logException(thr, TAG);
    }
  }

  private void showTurnVibeOnOffDialog() {
    // Item 0 of settings_turn_vibe_items means on and item 1 means off, so the current state picks
    // the checked item.
    final int idx = vibrationManager.isVibeOn() ? 0 : 1;
    new AlertDialog.Builder(this)
      .setTitle(R.string.settings_turn_vibe_title)
      .setIcon(R.drawable.ic_launcher)
      .setSingleChoiceItems(R.array.settings_turn_vibe_items, idx, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int item) {
          dialog.dismiss();
          // Picking the item that is already checked just closes the dialog without writing
          // anything.
          if (item != idx) {
            final boolean turnOn = item == 0;
            try {
              vibrationManager.setVibeOn(turnOn);
              updateView();
            } catch (Throwable thr) {
              UIHelperFunctions.logException(thr, TAG);
            }
          }
        }
    }).show();
  }

  private void showVibePhoneStatusDialog() {
    showVibeStatusDialog(VibrationManager.VibeType.PHONE, R.string.settings_vibe_status_phone);
  }

  private void showVibeSmsStatusDialog() {
    showVibeStatusDialog(VibrationManager.VibeType.SMS, R.string.settings_vibe_status_sms);
  }

  private void showVibeStatusDialog(final VibrationManager.VibeType type, int titleResource) {
    // The items are all VibeStatus values in declaration order, so a tapped position i maps back
    // to statuses[i].
    final VibrationManager.VibeStatus statuses[] = VibrationManager.VibeStatus.values();
    // For the checked item, intValue() is used as the status's position in values().
    final int idx = vibrationManager.getVibeStatus(type).intValue();
    final String[] statusStrings = new String[statuses.length];
    for (int i = 0; i < statuses.length; i++) {
      statusStrings[i] = statuses[i].getString(this);
    }
    new AlertDialog.Builder(this)
      .setTitle(titleResource)
      .setIcon(R.drawable.ic_launcher)
      .setSingleChoiceItems(statusStrings, idx, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int item) {
          dialog.dismiss();
          if (item != idx) {
            try {
              final VibrationManager.VibeStatus status = statuses[item];
              vibrationManager.setVibeStatus(type, status);
              updateView();
            } catch (Throwable thr) {
              UIHelperFunctions.logException(thr, TAG);
            }
          }
        }
    }).show();
  }

  private void showPaymentMethodDialog() {
    // ArrayAdapter labels each billing type with its toString().
    final ArrayAdapter<BillingService.BillingServiceType> adapter = new ArrayAdapter<BillingService.BillingServiceType>(this, android.R.layout.simple_spinner_dropdown_item, billingTypes);
    // The stored method's getIndex() is used as its checked position in billingTypes.
    final int idx = dataprov.getPreferedPaymentMethod().getIndex();
    new AlertDialog.Builder(this)
      .setTitle(R.string.settings_payment_method_dialog_title)
      .setIcon(R.drawable.ic_launcher)
      .setSingleChoiceItems(adapter, idx, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int item) {
          dialog.dismiss();
          if (item != idx) {
            try {
              final BillingService.BillingServiceType newType = adapter.getItem(item);
              dataprov.setPreferedPaymentMethod(newType);
              updateView();
              // Creates the billing client on first use, then stops its service once the new
              // preference is saved and the rows are redrawn.
              getBillingClient().stopBillingService();
            } catch (Throwable thr) {
              UIHelperFunctions.logException(thr, TAG);
            }
          }
        }
    }).show();
  }

  private void showDefaultVibeDialog() {
    // The choice list holds only the vibes whose canBeDefault() is true, sorted by Vibe's natural
    // order.
    final Collection<Vibe> vibes = dataprov.getVibes().values();
    final Vibe defaultVibe = dataprov.getDefaultVibe();
    final List<Vibe> posVibes = new ArrayList<Vibe>();
    for (Vibe v: vibes) {
      if (v.canBeDefault()) {
        posVibes.add(v);
      }
    }
    Collections.sort(posVibes);
    // indexOf returns -1 when the current default is not in the list; the dialog then starts with
    // no item checked.
    final int idx = posVibes.indexOf(defaultVibe);
    final ArrayAdapter<Vibe> adapter = new ArrayAdapter<Vibe>(this, android.R.layout.simple_spinner_dropdown_item, posVibes);

    new AlertDialog.Builder(this)
        .setTitle(R.string.settings_default_vibe_dialog_title)
        .setIcon(R.drawable.ic_launcher)
        .setPositiveButton(R.string.settings_default_vibe_ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();
          try {
                  vibrationManager.stop();
          } catch (Throwable thr) {
            UIHelperFunctions.logException(thr, TAG);
          }
          }
          })
        .setSingleChoiceItems(adapter, idx, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int item) {
            try {
              final Vibe newVibe = adapter.getItem(item);
              dataprov.setDefaultVibe(newVibe);
              updateView();
              
              Log.i(TAG, "Setting new default vibe: " + newVibe.getText());
              vibrationManager.play(newVibe, true);
            } catch (Throwable thr) {
              UIHelperFunctions.logException(thr, TAG);
            }
          }
    }).show();
  }

  private void showVibeDuringCallDialog() {
    final boolean vibeDuringCall = dataprov.getVibeDuringCall();
    // Position 0 is off and position 1 is on, which matches updateView.
    final int idx = vibeDuringCall ? 1 : 0;
    
    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.settings_vibe_during_call_title);
    builder.setSingleChoiceItems(vibeDuringCallOptions, idx, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int item) {
        try {
          dialog.dismiss();
          // Any item other than 0 turns the option on, and the value is written even when it is
          // unchanged.
          final boolean newVibeDuringCall = item != 0;
          dataprov.setVibeDuringCall(newVibeDuringCall);
          updateView();
          Log.i(TAG, "ViBe during an ongoing call: " + newVibeDuringCall);
        } catch (Throwable thr) {
          UIHelperFunctions.logException(thr, TAG);
        }
      }
    });
    final AlertDialog alert = builder.create();
    alert.show();
  }
}
