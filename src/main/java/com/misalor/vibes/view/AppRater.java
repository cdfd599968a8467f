/*
 * Counts app launches in a private preferences file and, every N launches, opens a rating dialog
 * until a never-show flag is set. Each dialog is configured by an AppRaterUi entry that supplies
 * its image, message, up to three button labels and an AppRaterAction. onClick dispatches the
 * pressed button to that action. The first dialog asks whether the user likes the app and then
 * opens either a rate dialog or a feedback dialog; those end by opening a store page, composing a
 * support email or simply closing. Every button press is reported to Flurry.
 */
package com.misalor.vibes.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.misalor.vibes.Config;
import com.misalor.vibes.MessageCentral;
import com.misalor.vibes.R;
import com.misalor.vibes.view.util.UIHelperFunctions;
import com.flurry.android.FlurryAgent;

import java.util.HashMap;

/**
 * Ask the user Dialog if they want to rate the app.
 */
public class AppRater extends AlertDialog implements View.OnClickListener
{
  /**
   * Tag passed to the exception logger in onClick.
   */
  private final static String TAG = AppRater.class.getSimpleName();

  private static final String PREFS_NAME = "apprater";
  /**
   * Once true, app_launched returns at once and no dialog is ever shown again.
   */
  private static final String DONT_SHOW_AGAIN = "dontshowagain";
  /**
   * Launches remaining before the next dialog; it counts down and is reset after each show.
   */
  private static final String OPEN_UNTIL_NEXT_SHOW = "openuntilnextshow";

  /**
   * The actions hold no fields, so one instance of each serves every dialog that is shown.
   */
  private static final AppRaterAction WE_LOVE_ACTION = new AppRaterActionWeLove();
  private static final AppRaterAction YOU_LOVE_ACTION = new AppRaterActionYouLove();
  private static final AppRaterAction NO_LOVE_ACTION = new AppRaterActionNoLove();

  private AppRaterUi raterUi;

  /**
   * Instances are created only by app_launched and by the first dialog's actions, each with the UI
   * entry that dialog should show.
   */
  private AppRater(Context context, AppRaterUi raterUi)
  {
    super(context);
    this.raterUi = raterUi;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.app_rater);
    TextView messageView = (TextView) findViewById(R.id.app_rater_message_text);
    messageView.setText(raterUi.getText());
    messageView.setCompoundDrawablesWithIntrinsicBounds(raterUi.getImage(), 0, 0, 0);

    Button posButton = (Button) findViewById(R.id.positive_button);
    // A label id above zero shows the button and routes its clicks to onClick; the -1 used by
    // YOU_LOVE_US and NO_LOVE hides the third button, so those dialogs have two buttons.
    if (raterUi.getPosButtonText() > 0)
    {
      posButton.setText(raterUi.getPosButtonText());
      posButton.setOnClickListener(this);
    }
    else
    {
      posButton.setVisibility(View.GONE);
    }

    Button negButton = (Button) findViewById(R.id.negative_button);
    if (raterUi.getNeg1ButtonText() > 0)
    {
      negButton.setText(raterUi.getNeg1ButtonText());
      negButton.setOnClickListener(this);
    }
    else
    {
      negButton.setVisibility(View.GONE);
    }
    
    Button neg2Button = (Button) findViewById(R.id.negative_button2);
    if (raterUi.getNeg2ButtonText() > 0)
    {
      neg2Button.setText(raterUi.getNeg2ButtonText());
      neg2Button.setOnClickListener(this);
    }
    else
    {
      neg2Button.setVisibility(View.GONE);
    }
  }


  private static SharedPreferences getSharedPreferences(Context ctx)
  {
    return ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
  }

  private static Editor getSharedPreferencesEditor(Context ctx)
  {
    return getSharedPreferences(ctx).edit();
  }

  /*
   * (non-Javadoc)
   * 
   * @see android.view.View.OnClickListener#onClick(android.view.View)
   */
  public void onClick(View v)
  {
    // Any Throwable from an action, for example while starting the store activity, is logged
    // instead of escaping the click handler.
    try
    {
      switch (v.getId())
      {
      case R.id.positive_button:
        raterUi.getAction().positiveButtonClick(this);
        break;
      case R.id.negative_button:
        raterUi.getAction().negitive1ButtonClick(this);
        break;
      case R.id.negative_button2:
        raterUi.getAction().negitive2ButtonClick(this);
        break;
      default:
        break;
      }
    }
    catch (Throwable thr)
    {
      UIHelperFunctions.logException(thr, TAG);
    }
  }

  /**
   * Sends one Flurry event with a single "action" parameter; the map is an anonymous HashMap
   * subclass filled in its instance initializer, hence the serialVersionUID.
   */
  private static void logButtonClick(final String action)
  {
    FlurryAgent.onEvent("app_rater_button_click", new HashMap<String, String>() {
      private static final long serialVersionUID = 1L;
      {
        put("action", action);
      }
    });
  }

  /**
   * Meant to be called once per launch. Example with the resource set to 5: with nothing stored
   * yet the count defaults to 5 and is saved as 4; on the fifth launch it falls from 1 to 0, the
   * dialog opens and 5 is stored again.
   */
  public static void app_launched(Context mContext)
  {
    SharedPreferences prefs = getSharedPreferences(mContext);
    if (prefs.getBoolean(DONT_SHOW_AGAIN, false))
    {
      return;
    }

    Resources resources = mContext.getResources();
    int showRaterEveryNTimes = resources.getInteger(R.integer.app_rater_show_every_x_times);
    int countUntilNextShow = prefs.getInt(OPEN_UNTIL_NEXT_SHOW, showRaterEveryNTimes);
    countUntilNextShow--;
    if (countUntilNextShow == 0)
    {
      // show rater dialog
      AppRater appRater = new AppRater(mContext, AppRaterUi.WE_LOVE_YOU);
      appRater.show();
      // reset counter for next show
      countUntilNextShow = showRaterEveryNTimes;
    }

    // The counter is saved on every launch that gets past the flag check, including right after a
    // reset.
    Editor edit = prefs.edit();
    edit.putInt(OPEN_UNTIL_NEXT_SHOW, countUntilNextShow);
    edit.commit();
  }

  /**
   * Each method receives the dialog that was clicked, so it can dismiss it and use its context.
   */
  private static interface AppRaterAction
  {
    public void positiveButtonClick(AppRater prefDialog);

    public void negitive1ButtonClick(AppRater prefDialog);
    
    public void negitive2ButtonClick(AppRater prefDialog);
  }

  private static class AppRaterActionYouLove implements AppRaterAction
  {
    @Override
    public void positiveButtonClick(AppRater prefDialog)
    {
      prefDialog.dismiss();
      Context ctx = prefDialog.getContext();
      String url = null;
      // The store URL depends on the build's release channel; TEST builds use the Google URL.
      switch (Config.RELEASE)
      {
      case TEST:
      case GOOGLE_MARKET:
        url = ctx.getString(R.string.market_url_google);
        break;
      case AMAZON:
        url = ctx.getString(R.string.market_url_amazon);
        break;
      case VERIZON:
        url = ctx.getString(R.string.market_url_verizon);
      }
      ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
      // After the user goes to rate, the flag stops the dialog from ever appearing again.
      Editor edit = getSharedPreferencesEditor(prefDialog.getContext());
      edit.putBoolean(DONT_SHOW_AGAIN, true);
      edit.commit();
      logButtonClick("rate");
    }

    @Override
    public void negitive1ButtonClick(AppRater prefDialog)
    {
      // Only closes the dialog without setting the flag, so it will show again after another N
      // launches.
      prefDialog.dismiss();
      logButtonClick("dont_rate");           
    }

    @Override
    public void negitive2ButtonClick(AppRater prefDialog)
    {
      // should not happen
    }
     
  }

  private static class AppRaterActionNoLove implements AppRaterAction
  {
    @Override
    public void positiveButtonClick(AppRater prefDialog)
    {
      prefDialog.dismiss();
      Context ctx = prefDialog.getContext();
      // Composes an email from the support address and subject string resources.
      MessageCentral.sendEmail(ctx, R.string.b2a_support_mail, R.string.b2a_support_mail_subject);
      Editor edit = getSharedPreferencesEditor(ctx);
      edit.putBoolean(DONT_SHOW_AGAIN, true);
      edit.commit();
      logButtonClick("write_feedback");
    }

    @Override
    public void negitive1ButtonClick(AppRater prefDialog)
    {
      // Unlike declining to rate, declining to give feedback also sets the flag, so the dialog
      // stops for good.
      prefDialog.dismiss();
      Editor edit = getSharedPreferencesEditor(prefDialog.getContext());
      edit.putBoolean(DONT_SHOW_AGAIN, true);
      edit.commit();
      logButtonClick("dont_write_feedback");
    }

    @Override
    public void negitive2ButtonClick(AppRater prefDialog)
    {
      // should not happen
    }
    
  }

  private static class AppRaterActionWeLove implements AppRaterAction
  {
    @Override
    public void positiveButtonClick(AppRater prefDialog)
    {
      prefDialog.dismiss();
      // Replaces this dialog with the rate prompt on the same context.
      new AppRater(prefDialog.getContext(), AppRaterUi.YOU_LOVE_US).show();
      logButtonClick("love_you_too");
    }

    @Override
    public void negitive1ButtonClick(AppRater prefDialog)
    {
      prefDialog.dismiss();
      // Replaces this dialog with the feedback prompt.
      new AppRater(prefDialog.getContext(), AppRaterUi.NO_LOVE).show();
      logButtonClick("dont_love_you_too");
    }

    @Override
    public void negitive2ButtonClick(AppRater prefDialog)
    {
      // Dont show again
      prefDialog.dismiss();
      Editor edit = getSharedPreferencesEditor(prefDialog.getContext());
      edit.putBoolean(DONT_SHOW_AGAIN, true);
      edit.commit();
      logButtonClick("dont_show_again");      
    }
    
  }

  /**
   * Fixed settings for each dialog step; the constructor order is image, message, positive label,
   * first negative label, second negative label (-1 hides it) and click action.
   */
  private enum AppRaterUi
  {
    WE_LOVE_YOU(R.drawable.love, R.string.app_rater_message_we_love, R.string.app_rater_love_button, R.string.app_rater_no_love_button, R.string.app_rater_dont_show_again_button, WE_LOVE_ACTION), YOU_LOVE_US(R.drawable.happy, R.string.app_rater_message_you_love,
        R.string.app_rater_rate_button, R.string.app_rater_no_button, -1, YOU_LOVE_ACTION), NO_LOVE(R.drawable.sad, R.string.app_rater_message_no_love, R.string.app_rater_feedback_button, R.string.app_rater_leave_me_alone_button, -1, NO_LOVE_ACTION);

    private int image;
    private int text;
    private int posButtonText;
    private int neg1ButtonText;
    private int neg2ButtonText;
    private AppRaterAction action;

    AppRaterUi(int image, int text, int posButtonText, int neg1ButtonText,int neg2ButtonText, AppRaterAction action)
    {
      this.image = image;
      this.text = text;
      this.posButtonText = posButtonText;
      this.neg1ButtonText = neg1ButtonText;
      this.neg2ButtonText = neg2ButtonText;
      this.action = action;
    }

    public int getImage()
    {
      return image;
    }

    public int getText()
    {
      return text;
    }

    public int getPosButtonText()
    {
      return posButtonText;
    }

    public int getNeg1ButtonText()
    {
      return neg1ButtonText;
    }
    
    public int getNeg2ButtonText()
    {
      return neg2ButtonText;
    }

    public AppRaterAction getAction()
    {
      return action;
    }

  }
}
