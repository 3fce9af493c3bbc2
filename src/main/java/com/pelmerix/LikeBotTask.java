package com.pelmerix;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.util.Pair;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class LikeBotTask  extends AsyncTask<String, Void, Void>  {
    private EditText keywordInput;
    private EditText delayInput;
    private Main mainActivity;
    private Button startButton;
    private int pauseTimeout = 20000;
    private boolean verbose = true;
    private volatile boolean paused = false;
    private TextView  statusView ;
    private TextView  bufferView ;
    private TextView counterView;
    private static int maxRetries = 2;
    private int threadCount = 1;
    ConcurrentHashMap<String, List<String>> pendingUrls = null;
    ConcurrentHashMap<String, List<String>> pendingBackup = null;
    Set<String> sentUrls = Collections.synchronizedSet(new HashSet<String>());
    private Context context;
    private int limit = 0;
    private boolean running = false;
    private boolean retryOnFail = true;
    private volatile boolean stopRequested = false;
    private boolean hardStop = false;
    Handler handler;

    int totalSent = 0;
    AtomicInteger stepCounter = new AtomicInteger(0);
    List<Pair<Integer, Long>> countHistory = new ArrayList<Pair<Integer, Long>>();
    PowerManager.WakeLock wakeLock = null;
    WifiManager.WifiLock wifiLock = null;
    long lastResumeTime = 0;
    private Set<String> urlSet;

    public void setPauseTimeout(int pauseTimeout) {
        this.pauseTimeout = pauseTimeout;
    }
    public void setMainActivity(Main mainActivity) {
        this.mainActivity = mainActivity;
    }

    public void setStartButton(Button startButton) {
        this.startButton = startButton;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    public void setCounterView(TextView counterView) {
        this.counterView = counterView;
    }

    public void setStatusView(TextView statusView) {
        this.statusView = statusView;
    }

    public void setBufferView(TextView bufferView) {
        this.bufferView = bufferView;
    }

    public void setThreadCount(int threadCount) {
        this.threadCount = threadCount;
    }


    private boolean ensureConnected()
    {
        if(!BotUtils.isNetworkAvailable( context))
        {
            try
            {
                java.security.Security.setProperty("networkaddress.cache.ttl" , "0");
                context.sendBroadcast(new Intent("com.google.android.intent.action.GTALK_HEARTBEAT"));
                context.sendBroadcast(new Intent("com.google.android.intent.action.MCS_HEARTBEAT"));
                Thread.sleep(1500);
            }
            catch(Throwable e)
            {
                e.printStackTrace();
            }

            if(!BotUtils.isNetworkAvailable( context))
            {
                try
                {
                    java.security.Security.setProperty("networkaddress.cache.ttl" , "0");
                    context.sendBroadcast(new Intent("com.google.android.intent.action.GTALK_HEARTBEAT"));
                    context.sendBroadcast(new Intent("com.google.android.intent.action.MCS_HEARTBEAT"));
                    Thread.sleep(2500);
                }
                catch(Throwable e)
                {
                    e.printStackTrace();
                }

                if(!BotUtils.isNetworkAvailable( context))
                {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            BotUtils.appendLog(context, "*LOST internet connection* Please resume it manually.");
                            statusView.setText("*LOST internet connection*\nClick 'Start' to resume, but please check internet connection first and add app to battery whitelist to make it run smoothly!\n" + statusView.getText().toString());
                        }
                    });
                    Log.e("nowifi", "stop!");
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    protected Void doInBackground(String... params) {
        java.security.Security.setProperty("networkaddress.cache.ttl" , "0");


        mainActivity.stopFlag = false;

        if(BotUtils.getBooleanPref(context, "IS_RUNNUNG","IS_RUNNUNG", false))
        {
            if(BotUtils.getStringPref(context, "URL_CACHE","URL_CACHE", "").length() > 0)
            {
                String[] cachedUrls = BotUtils.getStringPref(context, "URL_CACHE","URL_CACHE", "").split("\n");
                for(String url: cachedUrls)
                {
                    if(url != null && url.length() > 0)
                    {
                        pendingUrls.get("common").add(url);
                    }
                }
                totalSent = BotUtils.getIntPref(context, "TOTAL_EMAILS","TOTAL_EMAILS",0);
            }
            else
            {
                pendingUrls.get("common").addAll(urlSet);
                BotUtils.putIntPref(  context, "TOTAL_EMAILS","TOTAL_EMAILS",0);
            }
        }
        else
        {
            pendingUrls.get("common").addAll(urlSet);
            BotUtils.putIntPref(  context, "TOTAL_EMAILS","TOTAL_EMAILS",0);
        }

        running = true;
        BotUtils.putBooleanPref(  context, "IS_RUNNUNG","IS_RUNNUNG", true);
        BotUtils.putBooleanPref(  context, "IS_PUSHING","IS_PUSHING", false);
        LikeWorkerThread[] likeWorkerThreads = new LikeWorkerThread[threadCount];
        for(int i=0; i<threadCount;i++)
        {
            likeWorkerThreads[i] = new LikeWorkerThread();
            likeWorkerThreads[i].start();
        }

        for(int x=0;x<10;x++)
        {
            try
            {
                if (stopRequested)  {    }
                else
                    Thread.sleep(5000);
            }
            catch (Throwable e)
            {
                e.printStackTrace();
                break;
            }

        }

        while (true)
        {
            if(countHistory.size() > 60)
            {
                for(int y=0;y<countHistory.size()-60;y++)
                {
                    countHistory.remove(0);
                }
            }
            countHistory.add(Pair.create(stepCounter.get(), System.currentTimeMillis()));
            Log.e("count steps", stepCounter.get() + "");
            try
            {
                Thread.sleep(5000);
            }
            catch(Throwable e)
            {
                e.printStackTrace();
            }

            boolean allStop = true;
            for(int n=0; n < threadCount; n++)
            {
                if(likeWorkerThreads[n].isAlive() != false)
                {
                    allStop = false;
                }
            }
            if(allStop || stopRequested)
            {
                break;
            }
        }

        if(!hardStop)
        {
            BotUtils.putBooleanPref(  context, "IS_RUNNUNG","IS_RUNNUNG", false);
            BotUtils.putBooleanPref(  context, "IS_PUSHING","IS_PUSHING", false);
            BotUtils.putStringPref(context, "URL_CACHE","URL_CACHE", "");
        }
        running = false;
        return null;
    }

    public int getLimit() {
        return limit;
    }

    @Override
    protected void onPreExecute() {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "My Tag");

        wakeLock.acquire();

        BotUtils.getIntPref(context, "PAUSE_URLS","PAUSE_URLS", 5);

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF , "TAG");
        wifiLock.acquire();


        if(pendingUrls == null)
        {
            pendingUrls = new ConcurrentHashMap<String, List<String>>();
            pendingUrls.put("common", Collections.synchronizedList(
                    new ArrayList<String>(pauseTimeout+100)));
        }

        if(pendingBackup == null)
        {
            pendingBackup = new ConcurrentHashMap<String, List<String>>();
            pendingBackup.put("common", Collections.synchronizedList(
                    new ArrayList<String>(pauseTimeout+100)));
        }

        if(sentUrls == null)
        {
            sentUrls = new HashSet<String>();
        }

        running = true;
        if(mainActivity != null) {
            if (BotUtils.getBooleanPref(mainActivity, "KEEPSCREENON", "KEEPSCREENON", true)) {
                mainActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            } else {
                mainActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isRunning() {
        return running;
    }

    @Override
    protected void onPostExecute(Void result) {
        pendingUrls = null;
        pendingBackup = null;
        running = false;
        sentUrls = null;

        try {
            if(delayInput != null)
                delayInput.setEnabled(true);
            if(keywordInput != null)
                keywordInput.setEnabled(true);
            if(startButton != null)
                startButton.setText("Start bot");
        }
        catch(Throwable e)
        {
            e.printStackTrace();
        }

        if(wakeLock != null)
            wakeLock.release();
        if(wifiLock != null)
            wifiLock.release();

        if(mainActivity != null) {
            mainActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        Toast.makeText(context,"Stopped!", Toast.LENGTH_LONG).show();
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setKeywordInput(EditText keywordInput) {
        this.keywordInput = keywordInput;
    }

    public void setDelayInput(EditText delayInput) {
        this.delayInput = delayInput;
    }



    private class LikeWorkerThread extends Thread {

        public LikeWorkerThread() {
        }

        String currentUrl;
        @Override
        public void run() {
            super.run();

            int fromCommentTime = BotUtils.getIntPref(context, PrefKeys.pauseCommentFromKey,PrefKeys.pauseCommentFromKey, 2);
            int toCommentTime = BotUtils.getIntPref(context, PrefKeys.pauseCommentToKey,PrefKeys.pauseCommentToKey, 5);
            if(fromCommentTime < 1)
                fromCommentTime = 1;
            if(toCommentTime < 1)
                toCommentTime = 1;
            if(toCommentTime < fromCommentTime)
                toCommentTime = fromCommentTime;



            boolean  deleteOnepost = BotUtils.getBooleanPref( context, PrefKeys.deleteOneOldKey, PrefKeys.deleteOneOldKey, false);
            boolean deleteMulpost = BotUtils.getBooleanPref( context, PrefKeys.deleteOneMoreOldKey, PrefKeys.deleteOneMoreOldKey, false);

            boolean postCommentIfNo = BotUtils.getBooleanPref( context, PrefKeys.postCommentIfNoKey, PrefKeys.postCommentIfNoKey, true);

            boolean autoPauseResume = BotUtils.getBooleanPref( context, PrefKeys.autoPauseResumeKey, PrefKeys.autoPauseResumeKey, true);

            long lastPushTime = System.currentTimeMillis();

            int retryCounter  =0;
            int likeCount = 0;

            while (!stopRequested)
            {
                if(paused)
                {
                    try
                    {
                        Thread.sleep(1000);
                        continue;
                    }catch(Throwable e)
                    {
                        e.printStackTrace();
                    }
                }

                if(BotUtils.isAppInForeground(context) == true)
                {
                    lastResumeTime = System.currentTimeMillis();
                }
                else
                {
                    try
                    {
                        Thread.sleep(2000);
                        if(Math.random() < 0.3)
                            BotUtils.appendLog(context,  "Auto pause liking because app is not in foreground...");
                        continue;
                    }
                    catch(Throwable t)
                    {
                        t.printStackTrace();
                    }
                }

                if(ScreenReceiver.screenOn == true)
                {
                    handler.postDelayed(() -> {
                        try {
                            Log.e("resumming", "screen on");

                            if (System.currentTimeMillis() - lastResumeTime > PrefKeys.minuteMillis )
                            {
                                lastResumeTime = System.currentTimeMillis();
                                mainActivity.resumeLiking();
                            }
                        } catch (Throwable e) {

                            e.printStackTrace();
                        }
                    }, 1000);

                    try
                    {
                        Thread.sleep(1000);

                    }catch(Throwable e)
                    {

                    }
                }

                if(autoPauseResume  && (ScreenReceiver.screenOn == false  || PhoneUnlockedReceiver.unlocked == false))
                {
                    handler.post(() -> {
                        try {
                            BotUtils.appendLog(context, "Auto pause liking because screen off...");
                            Log.e("paussing", "screen off");
                            Toast.makeText(context,"Auto pause liking because screen off...", Toast.LENGTH_LONG).show();
                        }catch(Throwable t)
                        {
                            t.printStackTrace();
                        }
                    });

                    while((ScreenReceiver.screenOn == false  || PhoneUnlockedReceiver.unlocked == false) && stopRequested == false  && paused == false)
                    {
                        try
                        {
                            Thread.sleep(3000);

                        }catch(Throwable e)
                        {
                            e.printStackTrace();
                        }
                    }

                    if(ScreenReceiver.screenOn == true  && PhoneUnlockedReceiver.unlocked == true)
                    {
                        handler.post(() -> {
                            try {
                                Log.e("resumming", "screen on");
                                if (System.currentTimeMillis() - lastResumeTime > PrefKeys.minuteMillis )
                                {
                                    lastResumeTime = System.currentTimeMillis();
                                    handler.post(() -> {
                                        try  {  mainActivity.resumeLiking();  }
                                        catch(Throwable t)
                                        {   t.printStackTrace();  }
                                    });

                                }
                                BotUtils.appendLog(context, "Auto resume liking because screen on...");
                                Toast.makeText(context,"Auto resume liking because screen on...", Toast.LENGTH_LONG).show();
                            } catch (Throwable e) {

                                e.printStackTrace();
                            }
                        });

                        try
                        {
                            Thread.sleep(10000);

                        }catch(Throwable e)
                        {

                        }
                    }
                }

                int sleepNotfCounter = 0;
                while(BotUtils.isInSleepTime(context))
                {
                    try
                    {
                        Thread.sleep(5000);
                        if(sleepNotfCounter == 0)
                        {
                            sleepNotfCounter = 1;
                            BotUtils.appendLog(  context,  "Pause auto liking because in sleep time...");
                        }
                        else
                        {
                            sleepNotfCounter = 1;
                        }
                        if(stopRequested || paused)
                            break;
                    }
                    catch(Throwable e)
                    {

                    }
                }
                if( sleepNotfCounter == 1 && !stopRequested && !paused)
                {
                    BotUtils.appendLog(  context,  "Resuming after sleep end...");
                }

                int pauseNotfCounter = 1;
                while(!ensureConnected()   && stopRequested == false && paused == false)
                {
                    if(pauseNotfCounter == 1)
                    {
                        BotUtils.appendLog(  context,  "Pause due to lost internet connection...");
                        pauseNotfCounter = 0;
                    }
                    try
                    {
                        Thread.sleep(5000);
                    }
                    catch(Throwable e)
                    {

                    }

                }

                if(pauseNotfCounter == 0 && !stopRequested && !paused)
                {
                    BotUtils.appendLog(  context,  "Resuming after internet connection back...");
                }

                // onPostExecute clears the queue once a stop ends the run, maybe while this worker waited.
                if(stopRequested)
                {
                    break;
                }
                if(pendingUrls.get("common").isEmpty())
                {
                    BotUtils.putStringPref(context, "URL_CACHE","URL_CACHE", "");
                    if(retryCounter >= maxRetries  + (retryOnFail ? 0 : 20))
                    {
                        break;
                    }
                    else
                    {
                        try
                        {
                            Thread.sleep(1000);
                            retryCounter++;
                        }
                        catch(Throwable e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
                if(stopRequested || pendingUrls.get("common").isEmpty())
                {
                    break;
                }
                currentUrl = pendingUrls.get("common").remove(0);
                if((stepCounter.get() % 6) == 5 )
                {
                    handler.post(() -> {
                        try
                        {
                            mainActivity.reloadPage();
                        }
                        catch(Throwable t)
                        {   t.printStackTrace();  }
                    });

                }
                stepCounter.incrementAndGet();
                likeCount ++;

                if(likeCount % 200 == 0)
                {
                    System.gc();
                }
                try {
                    handler.post(() -> {
                        try {
                            if (System.currentTimeMillis() - lastResumeTime > PrefKeys.minuteMillis )
                            {
                                lastResumeTime = System.currentTimeMillis();
                                mainActivity.resumeLiking();
                            }
                        } catch (Throwable e) {

                            e.printStackTrace();
                        }
                    });


                    mainActivity.checkState();
                    mainActivity.openUrl(currentUrl);
                    mainActivity.checkState();
                    Thread.sleep(1000);

                    mainActivity.checkState();
                    Thread.sleep(1000);

                    mainActivity.checkState();
                    mainActivity.requestPageHtml();

                    Thread.sleep(1000);
                    mainActivity.checkState();
                    mainActivity.checkState();



                    // Re-request the page HTML until the like button shows up
                    for(int i=0; i < 12; i++)
                    {
                        if(mainActivity.pageHtml == null || mainActivity.pageHtml.indexOf(">Like<") < 0)
                        {
                            mainActivity.requestPageHtml();
                            Thread.sleep(1000);
                        }
                    }



                    try {

                        Thread.sleep(new Random().nextInt(2000)+1000);
                        mainActivity.clickLike(null);

                        BotUtils.appendLog(  context, "Liked: " + currentUrl);
                        StringBuffer buff = new StringBuffer("");
                        for(String url: pendingUrls.get("common"))
                        {
                            buff.append(url);
                            buff.append("\n");
                        }
                        BotUtils.putStringPref(context, "URL_CACHE","URL_CACHE", buff.toString());
                        totalSent++;
                        int doublePostWaitMillis = 3000 + new Random().nextInt(2000);
                        Thread.sleep(doublePostWaitMillis);
                        mainActivity.pageHtml = null;
                    }catch(Throwable t)
                    {   t.printStackTrace(); }

                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                            if(pendingUrls == null)
                            {
                                pendingUrls = new ConcurrentHashMap<String, List<String>>();
                                pendingUrls.put("common", Collections.synchronizedList(
                                        new ArrayList<String>(pauseTimeout+100)));
                            }

                            bufferView.setText("Buffer: " + pendingUrls.get("common").size());

                            if( new Random().nextInt(4) == 1 && statusView.getText().toString().length() > 5000)
                            {
                                statusView.setText(statusView.getText().toString().substring(0, 3000));
                            }
                            counterView.setText("" + totalSent);
                            BotUtils.putIntPref(  context, "TOTAL_EMAILS","TOTAL_EMAILS", totalSent);
                        }
                    });

                    int randomWaitSeconds = toCommentTime > fromCommentTime
                            ? new Random().nextInt(toCommentTime - fromCommentTime) + fromCommentTime
                            : fromCommentTime;


                    while(stopRequested == false && randomWaitSeconds > 0)
                    {
                        Thread.sleep(3000);
                        randomWaitSeconds -= 3;
                        if(ScreenReceiver.screenOn == true && PhoneUnlockedReceiver.unlocked == true )
                        {
                            System.currentTimeMillis();
                        }
                    }




                }
                catch(Throwable e)
                {
                    try
                    {
                        Thread.sleep(2000);
                    }
                    catch(Throwable cq)
                    {
                        cq.printStackTrace();
                    }

                    e.printStackTrace();
                }

            }
        }
    }

    public void stop(boolean requested){
        running = false;
        stopRequested = requested;

    }

    public void stopHard(boolean requested){
        running = false;
        stopRequested = requested;
        hardStop = true;

    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setMessage(String message) {
    }

    public void setUrlSet(Set<String> urlSet) {
        this.urlSet = urlSet;
    }
}
