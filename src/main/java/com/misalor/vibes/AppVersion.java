/*
 * Tracks the installed build across launches in private SharedPreferences and runs one-time
 * migrations when the build changes. The constructor compares the stored build with the current
 * versionCode and, on an upgrade to build 16, sets one pending update-info showing for users who
 * are not premium. updateIfNecessary handles first start, migration of the start count from
 * DataProvider on build 14, and a one-time vibrate-in-silent setting. Counters for app starts,
 * vibes set and pending update-info showings are written back to the preferences on each change.
 */
package com.misalor.vibes;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.b2a.billing.domain.Purchase;
import com.misalor.vibes.view.util.UIHelperFunctions;

public class AppVersion {
    private static final String TAG = AppVersion.class.getSimpleName();
    
    private static final String PREFS_NAME = "app_version_prefs";
    private static final String PREFS_LAST_VERSION = "last_version_pref";
    private static final String PREFS_VIBRATE_PROBLEM_FIXED = "vibrate_problem_fixed_pref";
    private static final String PREFS_STARTUP_COUNT = "startup_count_pref";
    private static final String PREFS_NUMBER_VIBES_SET = "num_vibes_set_pref";
    private static final String PREFS_UPDATE_INFO_COUNT = "update_info_count_pref";
    /**
     * Matched against the package versionCode, not the version name.
     */
    private static final int APP_VERSION_1_2 = 14;
    private static final int APP_VERSION_2_1 = 16;
    
    /**
     * Created once, so the Context from the first getInstance call is kept for the whole process.
     */
    private static AppVersion instance;
    
    private Context ctx;
    private SharedPreferences prefs;
    private BillingClient billingClient;
    private int buildVersion;
    private int lastBuildVersion;
    private int appStartCount;
    private int numVibesSet;
    
    private AppVersion(Context ctx) {
        this.ctx = ctx;
        prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        buildVersion = getBuildVersion();
        // Defaulting to the current build means a fresh install sees no version change and runs no
        // upgrade step.
        lastBuildVersion = prefs.getInt(PREFS_LAST_VERSION, buildVersion);
        // Written right away, so the upgrade branch below runs at most once per new build.
        setPrefsIntValue(PREFS_LAST_VERSION, buildVersion);
        
        if (lastBuildVersion != buildVersion) {
            //Update to new version necessary
            if (buildVersion == APP_VERSION_2_1) {
                billingClient = new BillingClient(this.ctx);
                billingClient.initIfNecessary(new BillingClient.IBillingClientListener() {
                    @Override
                    public void onInitialized() {
                        
                    }
                    @Override
                    public void onBillingSuccess(Purchase purch) {
                    }
                    @Override
                    public void onDatabaseReady() {
                        // The premium check needs the billing database, so it waits for this
                        // callback instead of running in the constructor.
                        if (!billingClient.checkIfPremiumUser()) {
                            //Not a premium user so show the info dialog.
                            setPrefsIntValue(PREFS_UPDATE_INFO_COUNT, 1);
                        }
                    }
                });
            }
        }
        
        appStartCount = prefs.getInt(PREFS_STARTUP_COUNT, 0);
        numVibesSet = prefs.getInt(PREFS_NUMBER_VIBES_SET, 0);
    }
    
    public static synchronized AppVersion getInstance(Context ctx) {
        if (instance == null)
            instance = new AppVersion(ctx);
        
        return instance;
    }
    
    private int getBuildVersion() {
        PackageInfo pInfo;
        int version = 0;

        try {
            pInfo = this.ctx.getPackageManager().getPackageInfo(this.ctx.getPackageName(), 0);
            version = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            UIHelperFunctions.logException(e, TAG);
        }

        // Stays 0 if the package lookup fails, which matches neither migration build.
        return version;
    }
    
    public int incrementAppStartCount() {
        // Pre-increment stores and returns the new count, so the first call turns 0 into 1.
        setPrefsIntValue(PREFS_STARTUP_COUNT, ++appStartCount);
        return appStartCount;
    }
    
    public int incrementNumberVibesSet() {
        setPrefsIntValue(PREFS_NUMBER_VIBES_SET, ++numVibesSet);
        return numVibesSet;
    }
    
    public int getAppStartCount() {
        return appStartCount;
    }
    
    public boolean showUpdateInfo() {
        boolean result = false;
        
        // A stored count of 3 makes the next three calls return true, counting down 2, 1, 0; after
        // that the call returns false.
        int number = prefs.getInt(PREFS_UPDATE_INFO_COUNT, 0);
        if (number > 0) {
            number--;
            setPrefsIntValue(PREFS_UPDATE_INFO_COUNT, number);
            result = true;
        }
        
        return result;
    }
    
    public void updateInfoShown() {
        setPrefsIntValue(PREFS_UPDATE_INFO_COUNT, 0);
    }
    
    public void updateIfNecessary() {
    	// A start count of 0 marks the first launch before any increment, when the SMS system
    	// setting is switched on.
    	if (this.appStartCount == 0) {
            VibrationManager vm = new VibrationManager(this.ctx);
            vm.turnSmsSystemSettingOn(true);
    	}
        
        //If prefs count doesn't exist yet, check whether this is an update to the new version
        if (this.appStartCount == 0 && this.buildVersion == APP_VERSION_1_2) {
            DataProvider dataProvider = DataProvider.getInstance(this.ctx);
            int dbStartCount = dataProvider.getAppStartCount();
            if (dbStartCount != 0) {
                //Yes it is an update to this version
                //-> initialize the preferences settings
                appStartCount = dbStartCount;
                setPrefsIntValue(PREFS_STARTUP_COUNT, appStartCount);
                
                VibrationManager vm = new VibrationManager(ctx);
            	boolean isSmsOn = vm.isVibeSmsOn();
            	// Carries the old on or off SMS flag over to the newer status values, ALWAYS or
            	// NEVER.
            	vm.setVibeStatus(VibrationManager.VibeType.SMS, isSmsOn ? VibrationManager.VibeStatus.ALWAYS : VibrationManager.VibeStatus.NEVER);
            	
            	
            	setPrefsIntValue(PREFS_UPDATE_INFO_COUNT, 
            	        this.ctx.getResources().getInteger(R.integer.update_info_show_x_times));
            }
        }
        
        // The preference flag makes this write to the system setting happen only once per install
        // on API 15 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            boolean fixed = prefs.getBoolean(PREFS_VIBRATE_PROBLEM_FIXED, false);
            if (!fixed) {
                Settings.System.putInt(this.ctx.getContentResolver(), VibrationManager.VIBRATE_IN_SILENT, 1);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean(PREFS_VIBRATE_PROBLEM_FIXED, true);
                edit.commit();
            }
        }
    }
    
    /**
     * commit writes synchronously, so the value is on disk before the method returns.
     */
    private void setPrefsIntValue(String name, int value) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt(name, value);
        edit.commit();
    }
}
