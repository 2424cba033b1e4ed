/*
 * Handles each alarm broadcast by matching the current time against the shared alarm lists in
 * ExamApplication, then rings or vibrates and posts a notification. onReceive builds a probe
 * TimerAlarm and looks it up in listAlarm, then in listLaterAlarm. It starts sound or vibration
 * only when the app is not in the foreground, and it passes the stored alarm to mHandler. The
 * handler either opens AlarmWelecome and posts a notification, or only posts the notification. The
 * same broadcast also checks whether a mock exam begins this second and whether the bless reminder
 * interval has passed. The notification builders share one static NotificationManager and use ids
 * 1, 2 and 3.
 */
package com.solvito.tiku.alarm;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.solvito.newer.tiku.ExamApplication;
import com.solvito.newer.tiku.live_activity.PlayerLiveActivity;
import com.solvito.newer.tiku.test_activity.TestGodActivity;
import com.solvito.newer.tiku.tools.GlobalConsts;
import com.solvito.tiku.info.TimerAlarm;
import com.solvito.tiku.live.LivePlayInfo;
import com.solvito.tiku.util.PreUserManger;
import com.solvito.wantiku.R;

import java.util.Calendar;

/**
 * 广播闹钟广播接收类
 *
 */
public class AlarmReceiver extends BroadcastReceiver {
    /**
     * Created lazily by whichever notify method runs first. It is static, so all receiver
     * instances share it.
     */
    public static NotificationManager mNotificationManager;
    /**
     * Set at the start of each onReceive. The LivePlayInfo setNotify and the handler's live case
     * read this field, so they work only after onReceive has run.
     */
    private Context context;
    /**
     * Probe built from the current time and used for contains, indexOf and remove on the alarm
     * lists, so matching depends on TimerAlarm's equality.
     */
    private TimerAlarm tAlarm = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;

        // The hour, minute and second of delivery become the probe's fields, and whichever of
        // these TimerAlarm's equality compares must equal a stored alarm's values exactly.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        int minuter = Calendar.getInstance().get(Calendar.MINUTE);
        int secend = Calendar.getInstance().get(Calendar.SECOND);

        tAlarm = new TimerAlarm();
        tAlarm.Hour = hour;
        tAlarm.Minute = minuter;
        tAlarm.Seconds = secend;
        // isAlarm and state are fixed to true on the probe. The entry found in the list, not the
        // probe, supplies the state that picks sound or vibration.
        tAlarm.isAlarm = true;
        tAlarm.state = true;
        if (ExamApplication.listAlarm.contains(tAlarm)) {
            // When a regular alarm fires, any equal entry is dropped from the later list, so the
            // same time is not handled again from there.
            if (ExamApplication.listLaterAlarm.contains(tAlarm)) {
                ExamApplication.listLaterAlarm.remove(tAlarm);
            }
            // This local shadows the field: indexOf uses the probe (this.tAlarm), while the local
            // holds the stored entry with its own state.
            TimerAlarm tAlarm = ExamApplication.listAlarm
                    .get(ExamApplication.listAlarm.indexOf(this.tAlarm));
            // Ringing happens only in the background. In the foreground, the only alert is the
            // notification posted by the handler.
            if (!isRunningForeground(context)) {
                if (tAlarm.state) {
                    try {
                        // An earlier alarm's sound still looping is released, not left unreachable.
                        if (ExamApplication.mediaPlayer != null)
                            ExamApplication.mediaPlayer.release();
                        // MediaPlayer.create returns null on failure. setLooping then throws, and
                        // the empty catch leaves the alarm silent with nothing reported.
                        ExamApplication.mediaPlayer = MediaPlayer.create(
                                context, R.raw.wantiku1);

                        ExamApplication.mediaPlayer.setLooping(true);
                        ExamApplication.mediaPlayer.start();
                    } catch (Exception e) {
                    }

                } else {
                    // The pattern lists off and on times in ms, starting with a 300 ms delay, so
                    // one cycle lasts 1300 ms. Repeat index 0 restarts the pattern from the
                    // beginning until it is cancelled.
                    ExamApplication.mVibrator.vibrate(new long[]{300, 200,
                            300, 200, 200, 100}, 0);
                }
            }

            // Code 1 (foreground) posts only a notification. Code 0 (background) also starts the
            // AlarmWelecome screen. The handler runs this after onReceive returns.
            Message msg = new Message();
            if (isRunningForeground(context)) {
                msg.what = 1;
            } else {
                msg.what = 0;
            }
            msg.obj = tAlarm;
            mHandler.sendMessage(msg);
        } else if (ExamApplication.listLaterAlarm.contains(tAlarm)) {
            TimerAlarm tAlarm = ExamApplication.listLaterAlarm
                    .get(ExamApplication.listLaterAlarm.indexOf(this.tAlarm));
            // Builds one "Hour:Minute:isAlarm:state," record per later alarm; for example, 8, 30,
            // true, false gives "8:30:true:false,".
            StringBuilder sB = new StringBuilder();
            for (int i = 0; i < ExamApplication.listLaterAlarm.size(); i++) {
                sB.append(ExamApplication.listLaterAlarm.get(i).Hour
                        + ":"
                        + ExamApplication.listLaterAlarm.get(i).Minute
                        + ":"
                        + ExamApplication.listLaterAlarm.get(i).isAlarm
                        + ":"
                        + ExamApplication.listLaterAlarm.get(i).state
                        + ",");
            }
            String sbString = sB.toString();
            if (sbString.length() > 1)
                sbString.substring(0, sbString.length() - 1);

            // Same background-only sound or vibration rule as for regular alarms.
            if (!isRunningForeground(context)) {
                if (tAlarm.state) {
                    try {
                        if (ExamApplication.mediaPlayer != null)
                            ExamApplication.mediaPlayer.release();
                        ExamApplication.mediaPlayer = MediaPlayer.create(
                                context, R.raw.wantiku1);
                        ExamApplication.mediaPlayer.setLooping(true);
                        ExamApplication.mediaPlayer.start();
                    } catch (Exception e) {
                    }
                } else {
                    ExamApplication.mVibrator.vibrate(
                            new long[]{300, 200, 300, 200, 200, 100}, 0);
                }
            }

            Message msg = new Message();
            if (isRunningForeground(context)) {
                msg.what = 1;
            } else {
                msg.what = 0;
            }
            msg.obj = tAlarm;
            mHandler.sendMessage(msg);
            // Removal uses the probe and comes after the message is queued. The message already
            // holds the stored entry, so the handler still gets its values.
            ExamApplication.listLaterAlarm.remove(this.tAlarm);
        }
        // 摸考
        if (PreUserManger.getPreUserManger().getMoKaoInfo(
                ExamApplication.getSubjectID() + "") != null) {
            Log.v("AlarmDount", "BeginDate :: "
                    + PreUserManger.getPreUserManger()
                    .getMoKaoInfo(ExamApplication.getSubjectID() + "")
                    .BeginDate);
            Log.v("AlarmDount", "currentTimeMillis :: "
                    + System.currentTimeMillis() / 1000);
            Log.v("AlarmDount",
                    "alarmDount :: "
                            + (PreUserManger
                            .getPreUserManger()
                            .getMoKaoInfo(ExamApplication.getSubjectID() + "")
                            .BeginDate - System.currentTimeMillis()
                            / 1000));
        }
        // BeginDate is compared with the current epoch second using ==, so the broadcast goes out
        // only if this receiver runs in exactly that second. The app must also be in the
        // foreground, with HadEntry set and none of the play, countdown or paper flags set.
        if (PreUserManger.getPreUserManger().getMoKaoInfo(
                ExamApplication.getSubjectID() + "") != null
                && PreUserManger.getPreUserManger()
                .getMoKaoInfo(ExamApplication.getSubjectID() + "")
                .BeginDate == System.currentTimeMillis() / 1000
                && isRunningForeground(context)
                && !ExamApplication.UserInPlay
                && !ExamApplication.IsInMokaoConutDown
                && !ExamApplication.IsInMoKaoPaper && ExamApplication.HadEntry) {
            // Pending push notifications are cleared before the in-app match broadcast is sent.
            JPushInterface.clearAllNotifications(context);
            Intent mokaoIntent = new Intent();
            mokaoIntent.setAction(GlobalConsts.ACTION_MoKao_Match);
            Bundle b = new Bundle();
            b.putSerializable(
                    "MoKaoInfo",
                    PreUserManger.getPreUserManger().getMoKaoInfo(
                            ExamApplication.getSubjectID() + ""));
            mokaoIntent.putExtras(b);
            context.sendBroadcast(mokaoIntent);
        }

        /**
         * 拜考神弹窗
         */
        String frequency = ExamApplication.getFrequency(ExamApplication.getSubjectID());
        // A frequency of "0" turns the bless reminder off. Otherwise the value is hours as a
        // decimal: 1.5 gives 1.5 × 60 × 60 × 1000 = 5,400,000 ms, and the reminder fires once that
        // much time has passed since the last bless time.
        if (!frequency.equals("0")) {
            double dFrequency = Double.parseDouble(ExamApplication.getFrequency(ExamApplication.getSubjectID()));
            // The last bless time must parse as a long in ms, or parseLong throws and onReceive
            // ends here.
            long lastBlessTime = Long.parseLong(ExamApplication.getLastBlessTime(ExamApplication.getSubjectID()));
            Log.v("Frequency", "Frequency Diff :: " + (System.currentTimeMillis() - lastBlessTime));
            Log.v("Frequency", "dFrequency * 60 * 60 * 1000 :: " + (dFrequency * 60 * 60 * 1000));
            if ((System.currentTimeMillis() - lastBlessTime) >= (dFrequency * 60 * 60 * 1000)) {
                // 弹出
                ExamApplication.setFrequency(ExamApplication.getSubjectID(), "0");
                Log.v("Frequency", "getFrequency-time :: " + ExamApplication.getFrequency(ExamApplication.getSubjectID()));
                setTestGodNotify(ExamApplication.getInstance());
            }
        }


    }

    private void livePlay() {
    }

    /**
     * Created with no Looper argument, so it is bound to the looper of the thread that constructs
     * the receiver. Case 273 forwards a LivePlayInfo as an ACTION_LIVE broadcast through the
     * context field.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
                    // application context, not from an activity.
                    Intent intent = new Intent(ExamApplication.getInstance(),
                            AlarmWelecome.class);

                    TimerAlarm tAlarm = (TimerAlarm) msg.obj;
                    intent.putExtra("Hour", tAlarm.Hour);
                    intent.putExtra("Minute", tAlarm.Minute);
                    intent.putExtra("State", tAlarm.state);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ExamApplication.getInstance().startActivity(intent);
                    setNotify(ExamApplication.getInstance(), tAlarm);

                    // The shared alarm in ExamApplication is cleared only on the background path,
                    // after the screen and the notification have been started.
                    ExamApplication.settAlarm(null);
                    break;
                case 1:
                    setNotify(ExamApplication.getInstance(), (TimerAlarm) msg.obj);
                    break;
                case 273:
                {
                    Intent liveIntent = new Intent();
                    liveIntent.setAction(GlobalConsts.ACTION_LIVE);
                    LivePlayInfo livePlayInfo = (LivePlayInfo) msg.obj;

                    Bundle bundle = new Bundle();
                    bundle.putSerializable("LivePlayInfo", livePlayInfo);
                    liveIntent.putExtras(bundle);
                    AlarmReceiver.this.context.sendBroadcast(liveIntent);
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Asks for this app's own process state: it is in front when one of its activities is on top.
     * The task list tells nothing here, as the platform lists only the caller's own tasks.
     */
    private boolean isRunningForeground(Context context) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(process);
        return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
    }

    /**
     * 定义notify
     *
     * @param context
     */
    public void setTestGodNotify(Context context) {
        // 得到NotificationManager实例
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
        }

        // set notification content
        String contentTitle = "拜考神时间到了！";
        String contentText = "考神庇佑，考试必过~";
        // Opens TestGodActivity. CLEAR_TOP reuses an instance already in the task and finishes the
        // activities above it.
        Intent notificationIntent = new Intent(context,
                TestGodActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                notificationIntent, 0);
        // construct notification object
        Notification.Builder builder = new Notification.Builder(context);
        builder.setTicker(contentTitle);
        builder.setContentTitle(contentTitle);
        builder.setContentText(contentText);
        builder.setWhen(System.currentTimeMillis());
        // DEFAULT_ALL turns on the default sound, vibration and lights. FLAG_AUTO_CANCEL below
        // removes the notification when it is tapped.
        builder.setDefaults(Notification.DEFAULT_ALL);
        builder.setSmallIcon(com.gensee.rtlib.R.drawable.ic_launcher);
        builder.setContentIntent(contentIntent);
        Notification baseNotification = builder.getNotification();
        // Id 3 keeps this apart from the alarm (1) and live (2) notifications. Unlike those two,
        // nothing is cancelled before it is posted.
        baseNotification.flags |= Notification.FLAG_AUTO_CANCEL;
        // pass notification to NotificationManager for scheduling
        mNotificationManager.notify(3, baseNotification);
    }

    /**
     * 定义notify
     *
     * @param context
     * @param tAlarm
     */
    public void setNotify(Context context, TimerAlarm tAlarm) {

        // 得到NotificationManager实例
        if (mNotificationManager == null) {
            // Once the manager is ready, every notification of this app is cancelled, including
            // the bless reminder with id 3, before id 1 is posted.
            mNotificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
        }

        // 清除notification
        mNotificationManager.cancelAll();
        // set notification content
        String contentTitle = context.getResources().getString(
                R.string.app_name);
        String contentText = "亲，再不学习就老了！";
        Intent notificationIntent = new Intent(context, AlarmWelecome.class);
        notificationIntent.putExtra("Hour", tAlarm.Hour);
        notificationIntent.putExtra("Minute", tAlarm.Minute);
        notificationIntent.putExtra("State", tAlarm.state);
        // AlarmWelecome gets the same Hour, Minute and State keys as in the handler's direct
        // start, with isFromNotify set to false.
        notificationIntent.putExtra("isFromNotify", false);
        // SINGLE_TOP delivers the intent to an AlarmWelecome already on top instead of stacking
        // another one.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_UPDATE_CURRENT puts this alarm's hour, minute and state into an earlier one.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // construct notification object
        Notification.Builder builder = new Notification.Builder(context);
        builder.setTicker(contentTitle);
        builder.setContentTitle(contentTitle);
        builder.setContentText(contentText);
        builder.setWhen(System.currentTimeMillis());
        builder.setDefaults(Notification.DEFAULT_ALL);
        builder.setSmallIcon(com.gensee.rtlib.R.drawable.ic_launcher);
        builder.setContentIntent(contentIntent);
        Notification baseNotification = builder.getNotification();
        baseNotification.flags |= Notification.FLAG_AUTO_CANCEL;
        // pass notification to NotificationManager for scheduling
        mNotificationManager.notify(1, baseNotification);
    }


    /**
     * Reads the context field set by onReceive rather than its instance argument. Like the alarm
     * notify, it cancels all notifications before posting id 2.
     */
    protected void setNotify(ExamApplication instance,
                             LivePlayInfo livePlayInfo) {

        // 得到NotificationManager实例
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
        }

        // 清除notification
        mNotificationManager.cancelAll();
        // set notification content
        String contentTitle = context.getResources().getString(
                R.string.app_name);
        // With a short slogan S, the text reads S直播马上开始~.
        String contentText = String.format("%s直播%s~",
                livePlayInfo.getShortSlogan(), "马上开始");
//        根据直播信息生成Intent
        Intent notificationIntent = new Intent();
        // The same LivePlayInfo object is passed as Serializable in the handler's live case; here
        // it goes under the key liveinfo for PlayerLiveActivity.
        notificationIntent.putExtra("liveinfo", livePlayInfo);
        notificationIntent.setClass(context, PlayerLiveActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent, so the new liveinfo extra takes
        // effect. With flags 0, as in setTestGodNotify, an existing matching one is returned
        // unchanged with its old extras.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        // construct notification object
        Notification.Builder builder = new Notification.Builder(context);
        builder.setTicker(contentTitle);
        builder.setContentTitle(contentTitle);
        builder.setContentText(contentText);
        builder.setWhen(System.currentTimeMillis());
        builder.setDefaults(Notification.DEFAULT_ALL);
        builder.setSmallIcon(com.gensee.rtlib.R.drawable.ic_launcher);
        builder.setContentIntent(contentIntent);
        Notification baseNotification = builder.getNotification();
        baseNotification.flags |= Notification.FLAG_AUTO_CANCEL;
        // pass notification to NotificationManager for scheduling
        mNotificationManager.notify(2, baseNotification);

    }

}
