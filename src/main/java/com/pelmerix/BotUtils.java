package com.pelmerix;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BotUtils {

    public static boolean isNetworkAvailable(Context context) {
        boolean connected = false;
        try {
            ConnectivityManager connMgr = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connMgr != null && connMgr.getActiveNetworkInfo() != null
                    && connMgr.getActiveNetworkInfo().isAvailable()
                    && connMgr.getActiveNetworkInfo().isConnected()) {
                connected = true;
            } else {
                connected = false;
            }
            if(!connected)
            {
                connected = canReachGoogle();
            }
        } catch (Throwable e) {
            e.printStackTrace();
            connected = false;
        }
        return connected;
    }

    public static boolean canReachGoogle() {
        boolean connected = false;
        try {
            URL url = new URL("http://www.google.com");
            HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
            urlc.setRequestProperty("User-Agent", "Test");
            urlc.setRequestProperty("Connection", "close");
            urlc.setConnectTimeout(10000);
            urlc.connect();
            if (urlc.getResponseCode() == 200) {
                connected = true;
            }
        }
        catch(Throwable e)
        {
            e.printStackTrace();
            connected = false;
        }
        return connected;
    }

    static public String getCountryCode(Context context)
    {
        try
        {
            TelephonyManager phone = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String countryCode = phone.getSimCountryIso();
            if(countryCode != null && countryCode.trim().length() > 0)
            {
                return countryCode.toUpperCase();
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        try
        {
            TelephonyManager phone = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String countryCode = phone.getNetworkCountryIso();
            if(countryCode != null && countryCode.trim().length() > 0)
            {
                return countryCode.toUpperCase();
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        return context.getResources().getConfiguration().locale.getCountry().toUpperCase();
    }

    static public String getAndroidId(Context context)
    {
        String androidID = "";
        try
        {
            androidID = android.provider.Settings.Secure.getString(
                    context.getContentResolver(),
                    android.provider.Settings.Secure.ANDROID_ID);

            if(androidID == null || androidID.length() == 0)
            {
                androidID = android.provider.Settings.System.getString(context.getContentResolver(), android.provider.Settings.System.ANDROID_ID);
            }
        }
        catch(Throwable e)
        {
            e.printStackTrace();
            androidID = "";
        }
        return androidID;
    }

    static public String getLogText(Context context)
    {
        return getStringPref( context, PrefKeys.logKey, PrefKeys.logKey, "");
    }

    static public void openUrlInBackground(final String url)
    {
        new AsyncTask<String, String, Void>() {
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected void onPostExecute(Void result) {

            }

            @Override
            protected Void doInBackground(String... message) {
                try
                {
                    okhttp3.OkHttpClient client = new okhttp3.OkHttpClient();
                    String xUrl = okhttp3.HttpUrl.get(url).newBuilder().build().toString();
                    okhttp3.Request.Builder build = new okhttp3.Request.Builder();
                    build.url(xUrl);
                    client.newCall(build.build()).execute().body().string();

                }
                catch(Throwable t)
                {
                    try
                    {
                        t.printStackTrace();
                    }
                    catch (Exception e1)
                    {
                        e1.printStackTrace();
                    }

                }



                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    static public boolean getBooleanPref(Context context, String prefName, String key, boolean defValue)
    {
        SharedPreferences pref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        return pref.getBoolean(key,defValue);
    }

    static public int getIntPref(Context context, String prefName, String key, int defValue)
    {
        SharedPreferences pref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        return pref.getInt(key,defValue);
    }
    static public long getLongPref(Context context, String prefName, String key, long defValue)
    {
        SharedPreferences pref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        return pref.getLong(key,defValue);
    }

    static public String getStringPref( Context context, String prefName, String key, String defValue)
    {
        SharedPreferences pref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        return pref.getString(key,defValue);
    }

    static public String spinText(String text) {
        Random random = new Random();

        Pattern pattern = Pattern.compile("(\\{[^{}]*\\})|(" + Pattern.quote("(") + "[^" +
                Pattern.quote("()") + "]*" + Pattern.quote(")") + ")|(" + Pattern.quote("[") + "[^" +
                Pattern.quote("[]") + "]*" + Pattern.quote("]") + ")");
        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            String group = text.substring(matcher.start() + 1, matcher.end() - 1);

            String[] choices = group.split(Pattern.quote("~") + "|" + Pattern.quote("|"), -1);

            String s1 = text.substring(0, matcher.start());
            String s2 = choices[random.nextInt(choices.length)];
            String s3 = text.substring(matcher.start() + matcher.group().length());

            text =  s1 + s2 + s3;

            matcher = pattern.matcher(text);
        }

        return text.trim();
    }

    static public boolean isAppInForeground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = am.getRunningAppProcesses();
        if (runningAppProcesses == null) {
            return false;
        }
        final String packageName = context.getPackageName();

        for (ActivityManager.RunningAppProcessInfo appProcess : runningAppProcesses) {
            // Check whether this app is the foreground application.
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                    appProcess.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    static public boolean isInSleepTime(Context context)
    {
        String fromTime = getStringPref(context, PrefKeys.sleepFromKey,PrefKeys.sleepFromKey, PrefKeys.noFlag);
        String toTime = getStringPref(context, PrefKeys.sleepToKey,PrefKeys.sleepToKey, PrefKeys.noFlag);
        if(PrefKeys.noFlag.equals(fromTime) || PrefKeys.noFlag.equals(toTime))
        {
            return false;
        }
        else
        {
            String curDateString = new SimpleDateFormat("HH:mm").format(new Date());
            if(fromTime.compareTo(curDateString) <= 0 && toTime.compareTo(curDateString) >= 0)
            {
                return true;
            }
            else if(fromTime.compareTo(toTime) > 0)
            {
                // The sleep window spans midnight: compare on two consecutive fixed days
                SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd-yyy HH:mm");
                try
                {
                    long curtimev = dateFormat.parse("06-17-2019 " + curDateString).getTime();
                    long fromtimev = dateFormat.parse("06-16-2019 " + fromTime).getTime();
                    long totimev = dateFormat.parse("06-17-2019 " + toTime).getTime();
                    if(fromtimev < curtimev && totimev < curtimev)
                    {
                        curtimev =  dateFormat.parse("06-16-2019 " + curDateString).getTime();
                    }
                    if(fromtimev <= curtimev && curtimev <= totimev)
                    {
                        return true;
                    }
                    else
                    {
                        return false;
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    return false;
                }
            }
            else
            {
                return false;
            }
        }
    }

    public static  boolean isNumeric(String str) {
        return str.matches("-?\\d+(\\.\\d+)?");  //match a number with optional '-' and decimal.
    }

    static public void appendLog(Context context, String log)
    {
        String old = getStringPref(context, PrefKeys.logKey, PrefKeys.logKey, "");
        if(old.length() > 100000)
        {
            old = old.substring(0, 50000);
        }
        String date = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
        context.getSharedPreferences(PrefKeys.logKey, Context.MODE_PRIVATE).edit().putString(PrefKeys.logKey, date + " - " + log + "\n" + old).commit();
    }

    static public void putIntPref(Context context, String prefName, String key, int value)
    {
        SharedPreferences pref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        pref.edit().putInt(key,value).commit();
    }
    static public void putLongPref(Context context, String prefName, String key, long value)
    {
        SharedPreferences pref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        pref.edit().putLong(key,value).commit();
    }
    static public void putStringPref(Context context, String prefName, String key, String value)
    {
        SharedPreferences pref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        pref.edit().putString(key,value).commit();
    }
    static public void putBooleanPref(Context context, String prefName, String key, boolean value)
    {
        SharedPreferences pref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
        pref.edit().putBoolean(key,value).commit();
    }


}
