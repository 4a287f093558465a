/*
 * Full-screen locker shown as a window added straight to the WindowManager, which displays the
 * clock, the date and the battery state and is dismissed by dragging a zipper image downward.
 * onCreate builds that overlay first, then registers one broadcast receiver whose actions go
 * through onActionReceived to refresh the time, the battery icon and the charging panel, then
 * wires the touch listener on the zipper. A drag must begin in the top-centre band of the image,
 * and each move picks one of ten frames from the finger's height. Releasing past the ninth band
 * kills the whole process, which is how the lock ends, and any uncaught exception kills it too.
 */
package com.brarolia.teddybearzipperlock.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.PixelFormat;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brarolia.teddybearzipperlock.BaseActivity;
import com.brarolia.teddybearzipperlock.R;
import com.brarolia.teddybearzipperlock.util.DateUtils;
import com.brarolia.teddybearzipperlock.util.PowerUtil;
import com.brarolia.teddybearzipperlock.util.ViewUtils;
import com.xdandroid.hellodaemon.IntentWrapper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * sharedPreferences comes from BaseActivity; the keys "isSound" and "is_12" read here are the ones
 * SettingActivity toggles.
 */
public class LockerActivity extends BaseActivity {
    /**
     * Root that the layout is inflated into and that is added to the WindowManager as its own
     * window, so every view lookup goes through it rather than findViewById on the activity.
     */
    protected RelativeLayout wrapperView;
    /**
     * Taken from the application context in setLockerWindow and kept because onDestroy needs the
     * same manager to remove wrapperView.
     */
    protected WindowManager winMan;
    /*-----------------------------------------------------------------*/
    private Calendar calendar;
    /**
     * Built once in the constructor with the default locale and reused on every minute tick; they
     * are not thread-safe, but they are only used from the main thread here.
     */
    private SimpleDateFormat weekFormat, monthFormat;
    private TextView mLockTime, mLockDate;
    private ImageView mBatteryIcon;
    private TextView mChargePercent;
    private View mChargeContainer, mContainerView;
    /**
     * Null whenever no receiver is registered; registerLockerReceiver and unregisterLockerReceiver
     * use that null check to avoid double registration or double unregistration.
     */
    protected UIChangingReceiver mUIChangingReceiver;
    /* for exception handling*/
    private Thread.UncaughtExceptionHandler onRunTimeError;
    private RelativeLayout notifierLayout;
    private ImageView zipImageView;
    /**
     * These four values are recomputed from the zip image's current size on every touch event, so
     * they follow any layout change.
     */
    private int mScreenWidth;
    private int mScreenHeight;
    private int mStartWidthRange;
    private int mEndWidthRange;
    /**
     * Ten zipper frames indexed 0 to 9; index 0 is shown at rest and after a failed drag, and the
     * drag height chooses the others.
     */
    private final int[] IMAGE_UNZIP = {R.drawable.s1, R.drawable.s2, R.drawable.s3, R.drawable.s4
            , R.drawable.s5, R.drawable.s6, R.drawable.s7, R.drawable.s8, R.drawable.s9, R.drawable.s10};
    /**
     * Set to index + 1 by setImage, so it reaches 9 or 10 only when frame 8 or 9 was the last one
     * drawn, which is what ACTION_UP checks to unlock.
     */
    private int frameNumber = 0;
    /**
     * True only while the current gesture began inside the handle area; moves are ignored
     * otherwise.
     */
    private boolean isDownFromStart = false;

    /**
     * The calendar is overwritten with the current time on each updateTimeUI call, so its initial
     * value does not matter.
     */
    public LockerActivity() {
        calendar = GregorianCalendar.getInstance();
        weekFormat = new SimpleDateFormat("EEEE", Locale.getDefault());
        monthFormat = new SimpleDateFormat("MMM d", Locale.getDefault());
    }

    public static void startActivity(Context context) {
        context.startActivity(getIntent(context));
    }

    /**
     * NEW_TASK lets the activity be started from a non-activity context such as a service, which
     * the platform requires.
     */
    private static Intent getIntent(Context context) {
        Intent i = new Intent();
        i.setClass(context, LockerActivity.class);
        //start this activity in a new activity stack
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        return i;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setLockerWindow has to run before initView and initExternalView, because both look up
        // their views inside wrapperView, which it creates.
        super.onCreate(savedInstanceState);
        setLockerWindow(getWindow(), R.layout.activity_locker);

        registerLockerReceiver();
        initView();
        initExternalView();
        //handle runtime crash error
        onRunTimeError = new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable error) {
                // Kills the process for a crash on any thread, because the handler is installed as
                // the process-wide default and not just for the main thread.
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        };
        Thread.setDefaultUncaughtExceptionHandler(onRunTimeError);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterLockerReceiver();
        // Pairs with the addView in setLockerWindow, so a finished or recreated locker leaves no overlay behind.
        winMan.removeView(wrapperView);
    }

    /**
     * Sets the font and a white gradient shader on the three text views, chooses the charging
     * panel's starting visibility, and fills in the time and battery once so the screen is not
     * blank before the first broadcast.
     */
    private void initView() {
        final Typeface appFont = Typeface.createFromAsset(getAssets(), "[z] Arista.ttf");

        mChargeContainer = ViewUtils.get(wrapperView, R.id.linel_ChargeContainer);
        mContainerView = ViewUtils.get(wrapperView, R.id.relel_ContentContainer);

        // The gradient runs from white to white, so its visible result is solid white text.
        Shader textShader = new LinearGradient(0, 0, 0, 100,
                Color.WHITE, Color.WHITE, Shader.TileMode.CLAMP);

        mLockTime = ViewUtils.get(wrapperView, R.id.tvTime);
        mLockTime.setTypeface(appFont);
        mLockDate = ViewUtils.get(wrapperView, R.id.tvDate);
        mLockDate.setTypeface(appFont);

        mLockTime.getPaint().setShader(textShader);
        mLockDate.getPaint().setShader(textShader);

        mBatteryIcon = ViewUtils.get(wrapperView, R.id.imgv_BatteryIcon);
        mChargePercent = ViewUtils.get(wrapperView, R.id.txtv_ChargePercent);
        mChargePercent.setTypeface(appFont);
        mChargePercent.getPaint().setShader(textShader);

        // When not charging, the panel is hidden only while "isSound" is false; with it true the
        // panel keeps the visibility set in the layout.
        if (PowerUtil.isCharging(this)) {
            mChargeContainer.setVisibility(View.VISIBLE);
        } else {
            boolean isSoundRequired = sharedPreferences.getBoolean("isSound", false);
            if (!isSoundRequired)
                mChargeContainer.setVisibility(View.GONE);
        }

        updateTimeUI();
        updateBatteryUI();
    }

    /**
     * Resets the zipper to frame 0 and installs the gesture that drives setImage and ends the
     * lock.
     */
    private void initExternalView() {
        zipImageView = wrapperView.findViewById(R.id.zipImageView);
        zipImageView.setBackgroundResource(IMAGE_UNZIP[0]);
        notifierLayout = wrapperView.findViewById(R.id.notifierLayout);
        Handler zipHandler = new Handler(new Handler.Callback() {
            public boolean handleMessage(Message message) {
                zipImageView.setBackgroundResource(IMAGE_UNZIP[message.arg1]);
                frameNumber = message.arg1;
                return false;
            }
        });

        zipImageView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                mScreenHeight = zipImageView.getHeight();
                mScreenWidth = zipImageView.getWidth();
                // For example, a width of 500 gives (500 / 5) * 2 = 200 and (500 / 5) * 3 = 300,
                // so only x strictly between 200 and 300 counts as the handle.
                mStartWidthRange = (mScreenWidth / 5) * 2;
                mEndWidthRange = (mScreenWidth / 5) * 3;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // the drag has to start at the zipper handle near the top centre
                        if (event.getY() < mScreenHeight / 6) {
                            if (event.getX() > mStartWidthRange && event.getX() < mEndWidthRange) {
                                isDownFromStart = true;
                                // The notifier is hidden for the length of the drag and shown
                                // again by ACTION_UP if the unlock fails.
                                notifierLayout.setVisibility(View.GONE);
                            } else {
                                isDownFromStart = false;
                            }
                        } else {
                            isDownFromStart = false;
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (isDownFromStart) {
                            // Moves that drift outside the centre fifth are ignored, leaving the
                            // last frame shown, but they do not cancel the gesture.
                            if (event.getX() > mStartWidthRange && event.getX() < mEndWidthRange) {
                                if (isDownFromStart) {
                                    // The height is split into ten bands; with a height of 1200,
                                    // ht is 120 and y = 600 gives band 5, which shows
                                    // IMAGE_UNZIP[5] and sets frameNumber to 6.
                                    int ht = (mScreenHeight / 10);
                                    int divideImageId = (int) (event.getY() / ht);
                                    setImage(divideImageId);
                                }
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // Unlock needs frameNumber of at least 9, meaning the last frame drawn was
                        // band 8 or 9; with a height of 1200 that is a finger at y of 960 or more.
                        if (frameNumber >= 9) {
                            frameNumber = 0;
                            isDownFromStart = true;
                            // Ends the whole process instead of finishing the activity, so
                            // onDestroy and its removeView do not run on this path.
                            android.os.Process.killProcess(android.os.Process.myPid());
                        } else {
                            // Any shorter drag snaps back to frame 0; setImage(0) then leaves
                            // frameNumber at 1, which stays below the unlock threshold.
                            frameNumber = 0;
                            setImage(frameNumber);
                            notifierLayout.setVisibility(View.VISIBLE);
                        }
                        break;
                }
                // Consuming every event, ACTION_DOWN included, is what keeps the following MOVE
                // and UP events coming to this listener.
                return true;
            }
        });
    }

    /**
     * Maps a band index from 0 to 9 to the matching frame and stores index + 1 in frameNumber; any
     * other index, such as a finger below the image or above it, matches no case and leaves both
     * unchanged.
     */
    private void setImage(int divideImageId) {
        switch (divideImageId) {
            case 0:
                zipImageView.setBackgroundResource(IMAGE_UNZIP[0]);
                frameNumber = 1;
                break;
            case 1:
                zipImageView.setBackgroundResource(IMAGE_UNZIP[1]);
                frameNumber = 2;
                break;
            case 2:
                zipImageView.setBackgroundResource(IMAGE_UNZIP[2]);
                frameNumber = 3;
                break;
            case 3:
                zipImageView.setBackgroundResource(IMAGE_UNZIP[3]);
                frameNumber = 4;
                break;
            case 4:
                zipImageView.setBackgroundResource(IMAGE_UNZIP[4]);
                frameNumber = 5;
                break;
            case 5:
                zipImageView.setBackgroundResource(IMAGE_UNZIP[5]);
                frameNumber = 6;
                break;
            case 6:
                zipImageView.setBackgroundResource(IMAGE_UNZIP[6]);
                frameNumber = 7;
                break;
            case 7:
                zipImageView.setBackgroundResource(IMAGE_UNZIP[7]);
                frameNumber = 8;
                break;
            case 8:
                zipImageView.setBackgroundResource(IMAGE_UNZIP[8]);
                frameNumber = 9;
                break;
            case 9:
                zipImageView.setBackgroundResource(IMAGE_UNZIP[9]);
                frameNumber = 10;
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the default back handling that would finish the locker does not
        // happen here; the press is passed only to IntentWrapper.onBackPressed.
        IntentWrapper.onBackPressed(this);
    }

    /**
     * TIME_TICK and BATTERY_CHANGED can only be received by a receiver registered at runtime like
     * this one, which is why the locker registers it itself in onCreate.
     */
    public void registerLockerReceiver() {
        if (mUIChangingReceiver != null)
            return;

        final IntentFilter filter = new IntentFilter();
        // Battery level/charging status have changed.
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        // Time Ticked
        filter.addAction(Intent.ACTION_TIME_TICK);
        // A charger is connected
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        // A charger disconnected from charging.
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        // User put screen off.
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // Screen turned on.
        filter.addAction(Intent.ACTION_SCREEN_ON);
        // User present.
        filter.addAction(Intent.ACTION_USER_PRESENT);

        // Phone ringing.
        filter.addAction("com.eagle.locker.RINGING");

        mUIChangingReceiver = new UIChangingReceiver();
        registerReceiver(mUIChangingReceiver, filter);
    }

    public void unregisterLockerReceiver() {
        if (null == mUIChangingReceiver)
            return;

        // Clearing the field after unregistering lets a later registerLockerReceiver call register
        // again.
        unregisterReceiver(mUIChangingReceiver);
        mUIChangingReceiver = null;
    }

    /**
     * Rebuilds the clock and date text from the current time; it is called from initView and on
     * every TIME_TICK.
     */
    private void updateTimeUI() {

        boolean is12 = sharedPreferences.getBoolean("is_12", false);

        String lockTime = DateUtils.getHourString(this, System.currentTimeMillis(), is12);
        if (is12) {
            // The last three characters of the hour string are drawn at a quarter of the clock's
            // size, so a text size of 200 px gives 50 px; this assumes the 12-hour string has at
            // least three characters.
            int startPos = lockTime.length() - 3;
            mLockTime.setText(setFontSizeForPart(lockTime, startPos, lockTime.length(), (int) (mLockTime.getTextSize() / 4)));
        } else {
            mLockTime.setText(lockTime);
        }

        calendar.setTimeInMillis(System.currentTimeMillis());
        // Produces the full weekday name, four spaces, then the abbreviated month and day number,
        // all in the default locale.
        mLockDate.setText(weekFormat.format(calendar.getTime()) + "    " + monthFormat.format(calendar.getTime()));
    }

    /**
     * The text with the characters from start to end drawn at size pixels.
     */
    private CharSequence setFontSizeForPart(String text, int start, int end, int size) {
        SpannableString spannable = new SpannableString(text);
        spannable.setSpan(new AbsoluteSizeSpan(size), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    /**
     * Thresholds: levels up to 30 use the 30 icon, up to 60 the 60 icon, 61 to 99 the 90 icon, and
     * exactly 100 uses bt_1; any other value leaves the icon unchanged.
     */
    private void updateBatteryUI() {
        int level = PowerUtil.getLevel(this);
        mChargePercent.setText(level + "%");

        if (level <= 30) {
            mBatteryIcon.setImageResource(R.drawable.lock_battery_charging_30);
        } else if (level <= 60) {
            mBatteryIcon.setImageResource(R.drawable.lock_battery_charging_60);
        } else if (level < 100) {
            mBatteryIcon.setImageResource(R.drawable.lock_battery_charging_90);
        } else if (level == 100) {
            mBatteryIcon.setImageResource(R.drawable.bt_1);
        }

        // Below 100 the icon may be an animated drawable; it runs only while charging, so
        // unplugging stops it on the next BATTERY_CHANGED.
        if (level < 100) {
            final Drawable drawable = mBatteryIcon.getDrawable();
            if (drawable instanceof Animatable) {
                final Animatable animatable = (Animatable) drawable;

                if (PowerUtil.isCharging(this)) {
                    animatable.start();
                } else {
                    animatable.stop();
                }
            }
        }
    }

    /**
     * Only the actions tested below change anything; SCREEN_ON and USER_PRESENT are registered but
     * fall through with no effect, and an empty action is ignored.
     */
    protected void onActionReceived(String action) {
        if (TextUtils.isEmpty(action))
            return;

        if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
            updateBatteryUI();
        } else if (action.equals(Intent.ACTION_TIME_TICK)) {
            updateTimeUI();
        } else if (action.equals(Intent.ACTION_POWER_CONNECTED)) {
            mChargeContainer.setVisibility(View.VISIBLE);
        } else if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
            // Disconnecting hides the charging panel under the same "isSound" rule initView uses,
            // so a preference of true keeps it visible.
            boolean isSoundRequired = sharedPreferences.getBoolean("isSound", false);
            if (!isSoundRequired)
                mChargeContainer.setVisibility(View.GONE);
        } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
            // nothing to do when the screen turns off
        } else if (action.equals("com.eagle.locker.RINGING")) {
            // kill locker when the phone rings
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * Inner class so it can call onActionReceived on this activity; it exists only between
     * registerLockerReceiver and unregisterLockerReceiver.
     */
    private class UIChangingReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (TextUtils.isEmpty(action))
                return;

            onActionReceived(action);
        }
    }

    /**
     * Sets a translucent status bar only above API 18, then lets the activity's own window show
     * over the keyguard and dismiss it.
     */
    private void setLockerWindow(Window window) {

        final WindowManager.LayoutParams winParams = window.getAttributes();

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            winParams.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        }

        window.setAttributes(winParams);

        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);

        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
    }

    private void setLockerWindow(Window window, int xml) {
        // TYPE_APPLICATION_OVERLAY is the overlay type accepted from API 26 on, while TYPE_PHONE
        // serves older releases; either needs the draw-over-other-apps permission that
        // SettingActivity asks for.
        final int type = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        // This three-argument constructor fills the screen by width and height, so the locker
        // covers the whole display.
        final WindowManager.LayoutParams winParams = new WindowManager.LayoutParams(
                type,
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_FULLSCREEN,

                PixelFormat.TRANSLUCENT);

        winMan = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        // The same params are also applied to the activity's own window, besides being used for
        // the separate overlay window.
        window.setAttributes(winParams);
        wrapperView = new RelativeLayout(getBaseContext());
        // Inflating with wrapperView as the parent adds the layout's views as its children.
        View.inflate(this, xml, wrapperView);
        // Adds the overlay window; onDestroy removes it with the same winMan.
        winMan.addView(wrapperView, winParams);
    }

}
