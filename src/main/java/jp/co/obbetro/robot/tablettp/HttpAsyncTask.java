/*
 * Runs one HTTP GET on a new single-thread executor, turns the response body into a string
 * according to a numeric mode, and reports success or failure to a callback on the main thread.
 * Each execute overload stores its arguments in fields; AsyncRunnable copies the URL and mode when
 * it is created, runs doInBackground off the main thread, then posts onPostExecute to the main
 * looper if a callback is set. Results are read back through getResponseStr and getCurrAlarm, so
 * every call on the same object shares those fields.
 */
package jp.co.obbetro.robot.tablettp;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HttpAsyncTask {
    /**
     * The default CallBack only logs; override it to act on the result delivered by onPostExecute.
     */
    public static class CallBackTask {
        public void CallBack(Boolean result) {
            Log.w("[HTTP Async]", "Callback result=(" + result + ")");
        }
    }

    private CallBackTask callbacktask;
    private String responseStr = "";
    private String requestUrl = null;
    private String requestMode = null;
    /**
     * oldAlarm is set only by the three-argument execute and stays for later calls on the same
     * object; currAlarm is captured only while null, so a reused object keeps the first alarm it
     * read.
     */
    private String oldAlarm = null;
    private String currAlarm = null;
    /**
     * Used for both connect and read timeouts; a value set by the int overload persists for later
     * calls on this object.
     */
    private int timeoutMillis = 3000;
    private final int threshold = 1000;
    /**
     * Each entry is a regex alternation of month abbreviations, and its index plus one is the
     * month number, e.g. "AVR" matches index 3 and gives month 4.
     */
    public final static List<String> CONTROLLER_MONTH_LIST = Collections.unmodifiableList(
            Arrays.asList(
                    "JAN|GEN|ENE",
                    "FEB|FEV",
                    "MAR|MAE",
                    "APR|AVR|ABR",
                    "MAY|MAI|MAG",
                    "JUN|JUI|GIU",
                    "JUL|LUG",
                    "AUG|AOU|AGO",
                    "SEP|SET",
                    "OCT|OKT|OTT",
                    "NOV",
                    "DEC|DEZ|DIC"
            )
    );

    HttpAsyncTask() { }

    /**
     * The fields must be set before submit because the runnable copies requestUrl and requestMode
     * in its constructor; shutdown lets the submitted task finish but accepts no further work.
     */
    public void execute(String requestUrl, String requestMode) {
        this.requestUrl = requestUrl;
        this.requestMode = requestMode;

        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.submit(new AsyncRunnable());
        executorService.shutdown();
    }

    public void execute(String requestUrl, String requestMode, String oldalarm) {
        this.oldAlarm = oldalarm;
        execute(requestUrl, requestMode);
    }

    public void execute(String requestUrl, String requestMode, int timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
        execute(requestUrl, requestMode);
    }

    /**
     * urls[0] is the address and urls[1] the mode as a decimal string, which parseInt must accept.
     */
    protected Boolean doInBackground(String ...urls) {
        // isDisconnect is null until an "ERRALL.LS" line is seen, true while scanning alarm lines
        // after it, and false once reading should stop.
        Boolean result = false, isDisconnect = null;
        HttpURLConnection connection = null;
        if (urls[0] == null || urls[1] == null) {
            return false;
        }
        int mode = Integer.parseInt(urls[1]);
        try {
            URL url = new URL(urls[0]);
            // connect
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis);
            connection.setRequestMethod("GET");
            connection.setUseCaches(false);
            connection.setDoOutput(false);
            connection.setDoInput(true);
            long wsStart = System.currentTimeMillis();
            long wsEnd = 0;
            try {
                connection.connect();
            } catch (SocketTimeoutException e) {
                // A timeout leaves wsEnd at 0, so the pause below is skipped.
                Log.e("[Http Connect Timeout]", Objects.requireNonNull(e.getLocalizedMessage()));
            } catch (Exception e) {
                e.printStackTrace();
                // wsEnd is recorded only for non-timeout failures, which enables the pause below.
                wsEnd = System.currentTimeMillis();
            }
            //if wsEnd count valid, then...
            if ((wsEnd > 0) && (wsEnd - wsStart < threshold)) {
                // Example: a connection refused after 200 ms gives 200 < 1000, so the thread waits
                // 1000 ms before getResponseCode is called.
                try {
                    Thread.sleep(threshold);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // If the connection still cannot be made, getResponseCode throws an IOException,
            // caught below, giving false.
            int responseCode = connection.getResponseCode(); //ファイルオープンチェック
            // Software-update mode returns true for any response code and leaves responseStr
            // unchanged.
            if (mode == CommonConst.HTTP_SEND_SOFTWARE_UPDATE) {
                return true;
            }
            if (responseCode != HttpURLConnection.HTTP_OK) {
                return false;
            }
            // true once the response is OK; a later read error sets it back to false
            result = true;
            InputStream inputStream = connection.getInputStream();
            StringBuilder builder = new StringBuilder();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
            // These two modes decode with the charset from Content-Type, e.g. "text/plain;
            // charset=Shift_JIS" splits into "text/plain; " and "Shift_JIS"; an unknown charset
            // name throws an IOException and the result becomes false.
            if( mode == CommonConst.HTTP_GET_CTRL_PROG_MODE || mode == CommonConst.HTTP_GET_OPRT_LOG) {
                String content = Objects.toString(connection.getContentType(), "");
                String[] contentTypeParts = content.split("charset=");

                if(contentTypeParts.length > 1 && !contentTypeParts[1].equals("")) {
                    bufferedReader = new BufferedReader(new InputStreamReader(inputStream, contentTypeParts[1]));
                }
            }
            boolean verMode = false;
            while (true) {
                String line = bufferedReader.readLine();
                if (line == null) {
                    break;
                }
                if (mode == CommonConst.HTTP_GET_SYSTEM_VAL) {
                    builder.append(line);
                } else if (mode == CommonConst.HTTP_GET_ORDER_INFO) {
                    // Lines starting with "!" are skipped; for "A-B-C12 x" the third hyphen token
                    // is "C12 x", and only "C12" is appended.
                    if (!line.startsWith("!")) {
                        String[] tokens = line.split("-");
                        if (tokens.length >= 3) {
                            builder.append(tokens[2].split(" ")[0]);
                        }
                    }
                } else if (mode == CommonConst.HTTP_GET_CTRL_VERSION) {
                    builder.append(line);
                } else if (mode == CommonConst.HTTP_GET_CTRL_DATE) {
                    // the line following "$version" holds the controller date
                    if(verMode){
                        // Whitespace runs become single hyphens, so " X 24-3-5 9:07" becomes
                        // "X-24-3-5-9:07" with tokens X, 24, 3, 5, 9:07, giving "2024/03/05 09:07"
                        // in the numeric branch.
                        line = line.trim();
                        line = line.replaceAll("\\s+", "-");
                        line = line.replaceAll("-{2,}", "-");
                        String[] dateTokens = line.split("-");
                        if(dateTokens.length >= 5) {
                            // Stays true only if every character of the month token is a digit.
                            boolean isNumericMonth = true;
                            for (int i = 0; i < dateTokens[2].length(); i++) {
                                isNumericMonth = Character.isDigit(dateTokens[2].charAt(i));
                                if (!isNumericMonth) {
                                    break;
                                }
                            }
                            // Remains "none" when the time token has no colon.
                            String dtStr = "none";
                            String[] time = dateTokens[4].split(":");
                            if(time.length >= 2) {
                                String timeDate = String.format("%2s:%2s", time[0], time[1]).replace(" ", "0");
                                if(isNumericMonth) {
                                    dtStr = String.format("20%2s/%2s/%2s", dateTokens[1], dateTokens[2],dateTokens[3]).replace(" ", "0");
                                } else {
                                    String mValue = "0";
                                    // The loop does not break, so the last matching entry wins;
                                    // with no match mValue stays "0" and formats as "00". Example:
                                    // "X 5-MAR-24 10:30" gives "2024/03/05 10:30".
                                    for (int i = 0; i < CONTROLLER_MONTH_LIST.size(); i++) {
                                        Pattern p = Pattern.compile(CONTROLLER_MONTH_LIST.get(i));
                                        Matcher m = p.matcher(dateTokens[2]);
                                        if(m.find()){
                                            mValue = String.valueOf(i+1);
                                        }
                                    }
                                    dtStr = String.format("20%2s/%2s/%2s", dateTokens[3], mValue, dateTokens[1]).replace(" ", "0");
                                }
                                dtStr = dtStr.concat(" ").concat(timeDate);
                                Log.d("[controller date(convert)]", dtStr);
                            }
                            // Any appended text makes builder non-empty, which ends the loop
                            // below.
                            builder.append(dtStr);
                        } else {
                            builder.append("none");
                        }
                        verMode = false;
                    }

                    // The marker check runs after the date handling, so the line holding
                    // "$version" is never parsed as a date itself.
                    Pattern pattern = Pattern.compile(Pattern.quote("$version"), Pattern.CASE_INSENSITIVE);
                    Matcher matcher = pattern.matcher(line);
                    if(matcher.find()){
                        verMode = true;
                    }
                } else if (mode == CommonConst.HTTP_GET_CTRL_TP_MODE || mode == CommonConst.HTTP_GET_CTRL_PROG_MODE) {
                    builder.append(line);
                } else if (mode == CommonConst.HTTP_GET_OPRT_LOG) {
                    if(!line.isEmpty()) {
                        // The first non-empty line after "ERRALL.LS" becomes currAlarm with a
                        // leading digits-quote-spaces prefix removed, e.g. `12"  SYST-023 ...`
                        // becomes "SYST-023 ...". Reading stops with an empty response if oldAlarm
                        // is null or the line contains it; otherwise it continues until a listed
                        // code is found.
                        if(line.contains("ERRALL.LS")) {
                            isDisconnect = true;
                        } else if (Boolean.TRUE.equals(isDisconnect)) {
                            if(currAlarm == null) {
                                line = line.replaceFirst("\\d+\"\\s+","");
                                currAlarm = line;
                            }
                            if(oldAlarm != null && !line.contains(oldAlarm)) {
                                String regex = "SYST-023|SYST-066|SYST-164|ｼｽﾃﾑ-023|ｼｽﾃﾑ-066|ｼｽﾃﾑ-164";
                                Pattern p = Pattern.compile(regex);
                                Matcher m = p.matcher(line);
                                if(m.find()) {
                                    // The half-width katakana prefix is rewritten, so both
                                    // spellings yield e.g. "SYST-066".
                                    builder.append(m.group().replaceAll("ｼｽﾃﾑ","SYST"));
                                    isDisconnect = false;
                                }
                            } else {
                                isDisconnect = false;
                            }
                        }
                    }
                }
                // Date mode stops at the first appended value; log mode stops once isDisconnect
                // turns false.
                if ((mode == CommonConst.HTTP_GET_CTRL_DATE && builder.length() > 0) || (mode == CommonConst.HTTP_GET_OPRT_LOG && Boolean.FALSE.equals(isDisconnect))) {
                    break;
                }
            }
            try {
                inputStream.close();
            } catch(Exception e) {
                e.printStackTrace();
            }
            // Only a fully read body updates responseStr; earlier returns and exceptions keep the
            // previous value.
            responseStr = builder.toString();
        } catch (IOException e) {
            e.printStackTrace();
            // Overrides the true set after HTTP_OK when reading fails part way.
            result = false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }

    /**
     * Runs on the main thread through the runnable's handler, which posts here only when
     * callbacktask is non-null.
     */
    protected void onPostExecute(Boolean result) {
        if (!result) {
            Log.w("[HTTP Async]", "result is false.");
        }

        callbacktask.CallBack(result);
    }

    String getResponseStr()
    {
        return responseStr;
    }

    String getCurrAlarm()
    {
        return currAlarm;
    }

    void setOnCallBack(CallBackTask callBack)
    {
        callbacktask = callBack;
    }

    private class AsyncRunnable implements Runnable {
        /**
         * Bound to the main looper so the callback runs on the main thread.
         */
        Handler handler = new Handler(Looper.getMainLooper());
        // URL and mode of the execute call that made this runnable
        private final String url = requestUrl;
        private final String mode = requestMode;
        private boolean result;
        @Override
        public void run() {
            result = doInBackground(url, mode);
            if(callbacktask != null) {
                // setOnCallBack must be called before the background work finishes, or no callback
                // is posted.
                handler.post(() -> onPostExecute(result));
            }
        }
    }
}
