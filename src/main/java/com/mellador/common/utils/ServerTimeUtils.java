/*
 * Gets the current time from a remote server, falling back to the device clock or to an empty
 * string. fetchDateString returns the body text that NetworkClient's get yields for its request.
 * The other three methods open a connection to a JSON file but read only the HTTP Date response
 * header, not the body. fetchDateMillis and fetchFormattedDateAsync make the request on a new
 * thread and wait up to 2000 ms for it, while fetchFormattedDate blocks its caller. No state is
 * kept between calls.
 */
package com.mellador.common.utils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public class ServerTimeUtils {
    /**
     * 从服务器获取时间，返回时间文本
     * */
    public static String fetchDateString() {
        // Unlike the other methods, this returns the response body, from a different path, instead
        // of the Date header.
        String TIME_URL = "https://cdn.example/union_sdk/v1.1/date.json";
        return NetworkClient.getInstance().get(TIME_URL);
    }

    /**
     * 网络连接获取服务器时间
     * */
    public static Long fetchDateMillis(){
        //通过FutureTask和Thread结合方式获取时间
        FutureTask<Long> futureTask = new FutureTask<>(new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                try {
                    URL url = new URL("https://cdn.example/union_sdk/date.json");
                    URLConnection uc = url.openConnection();
                    uc.setConnectTimeout(2000);
                    uc.setReadTimeout(2000);
                    uc.connect();
                    // URLConnection.getDate returns the Date header as milliseconds since the
                    // epoch, or 0 when the header is missing; a 0 is returned as is and is not
                    // replaced by the device clock.
                    long ld = uc.getDate();
                    ((HttpURLConnection) uc).disconnect();
                    return ld;
                }catch (Exception e){
                    e.printStackTrace();
                }
                return System.currentTimeMillis();
            }
        });
        // Waits at most 2000 ms; the worker thread keeps running after a timeout until its own
        // connect and read timeouts end it. A timeout, interrupt or failed connection returns the
        // device clock.
        new Thread(futureTask).start();
        // The 0L is overwritten on both paths below, either by the task's result or by the device
        // clock.
        Long result = 0L;
        try {
            //设置等待时间
            result = futureTask.get(2000, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            // A TimeoutException from get lands here as well, and the task is not cancelled.
            e.printStackTrace();
            result = System.currentTimeMillis();
        }
        return result;
    }

    public static String fetchFormattedDate(){
        String res = "";
        // Runs on the calling thread; connect and read each time out after 2000 ms. Any failure
        // returns "".
        try {
            URL url = new URL("https://cdn.example/union_sdk/date.json");
            URLConnection uc = url.openConnection();
            uc.setConnectTimeout(2000);
            uc.setReadTimeout(2000);
            uc.connect();
            long ld = uc.getDate();
            ((HttpURLConnection) uc).disconnect();
            // Formats in the device's default time zone; for example, ld = 0 (no Date header)
            // gives "1970-01-01 08:00:00" on a GMT+8 device rather than "".
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // The Calendar round trip yields the same instant as new Date(ld).
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(ld);
            Date dt = calendar.getTime();
            res = format.format(dt);
        }catch (Exception e){
            e.printStackTrace();
        }
        return res;
    }

    public static String fetchFormattedDateAsync(){
        String res = "";
        // Used only for the timeout fallback below; call() creates its own instance, so the two
        // threads never share one SimpleDateFormat, which is not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        //通过FutureTask和Thread结合方式获取时间
        FutureTask<String> futureTask = new FutureTask<>(new Callable<String>() {
            @Override
            public String call() throws Exception {
                try {
                    URL url = new URL("https://cdn.example/union_sdk/date.json");
                    URLConnection uc = url.openConnection();
                    uc.setConnectTimeout(2000);
                    uc.setReadTimeout(2000);
                    uc.connect();
                    long ld = uc.getDate();
                    ((HttpURLConnection) uc).disconnect();
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(ld);
                    Date dt = calendar.getTime();
                    return  format.format(dt);
                }catch (Exception e){
                    e.printStackTrace();
                }
                // A failed fetch returns the device time, as a timeout does below.
                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(System.currentTimeMillis());
            }
        });
        // Each call starts a new thread.
        new Thread(futureTask).start();
        try {
            //设置等待时间
            res = futureTask.get(2000, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            e.printStackTrace();
            // format(Object) accepts the long millis as a Number and treats it as an instant.
            res = format.format(System.currentTimeMillis());
        }
        return res;
    }
}
