/*
 * Turns spoken commands into JavaScript calls on a WebView page and speaks replies aloud,
 * switching between listening and speaking. Each listening session builds a fresh SpeechRecognizer
 * from one shared intent. Partial and final hypotheses collect in candidateList and are matched
 * against regex patterns loaded from string resources; a match becomes a script call from
 * ORDER_LIST. The isRestartVoiceRecogn flag is shared by the listener callbacks, requestSpeech and
 * the TTS callbacks, and decides which of them starts the next session. setlanguage must run
 * before requestSpeech can speak, since it creates the TTS engine. Three audio streams are muted
 * while listening and unmuted a second after stopping or right before speech.
 */
package jp.co.obbetro.robot.tablettp;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Owns one recognizer session at a time, the TTS engine, the dialogs and the optional debug popup;
 * every method expects appContext to be the hosting MainActivity.
 */
public class VoiceRecognition {

    /**
     * Status codes passed to showOprtRes through the callStatus template; they are sent only to
     * controllers matching the two version constants below.
     */
    private static final int STATUS_MUTE = 0;
    private static final int STATUS_LISTEN = 1;
    private static final int STATUS_ANALYZE = 2;

    /**
     * Pitch reuses the speech rate value, so both are the normal 1.0.
     */
    private static final Float SPEECH_RATE = (float) 1.0;
    private static final Float SPEECH_PITCH = SPEECH_RATE;

    /**
     * Status updates go only to a controller whose version is exactly 9.4 and whose patch number
     * is below 35; the version is compared with == on a double.
     */
    private static final double CONTROLLER_VERSION_FIRST = 9.4;
    private static final int CONTROLLER_VERSION_SECOND = 35;

    private final Context appContext;
    private final WebView myWebView;

    /**
     * Each pattern is compiled from a string resource and used with find(), so it may match
     * anywhere inside a hypothesis, not only the whole text.
     */
    private final Pattern WAKE_WORD;
    private final Pattern PATTERN_START;
    private final Pattern PATTERN_STOP;
    private final Pattern PATTERN_ABORT;
    private final Pattern PATTERN_RESET;
    private final Pattern PATTERN_SELECT;
    private final Pattern PATTERN_PREV;
    private final Pattern PATTERN_NEXT;
    private final Pattern PATTERN_OK;
    private final Pattern PATTERN_CANCEL;
    private final Pattern PATTERN_YES;
    private final Pattern PATTERN_NO;

    /**
     * When true, requestSpeech routes speech to the voice call stream instead of the default one.
     */
    private boolean isOnHeadsetSco = false;
    /**
     * One intent is reused for every startListening call; setlanguage replaces its language extra,
     * which takes effect at the next session.
     */
    private Intent intent;
    private TextToSpeech tts;
    /**
     * Pending one-second check that the selected TTS voice is installed; replaced on each
     * successful engine init.
     */
    private Handler ttsLangHandler = null;
    private Runnable ttsLangRunnable = null;
    private AudioManager audioManager;
    /**
     * Pending unmute posted by stopVoiceRecogn; startVoiceRecogn cancels it so a quick restart
     * keeps the streams muted.
     */
    private Handler unmuteHandler = null;
    private Runnable unmuteRunnable = null;
    /**
     * Non-null while a session exists; onError restarts only if it is still set, and requestSpeech
     * destroys it and nulls it before speaking.
     */
    private SpeechRecognizer mRecognizer = null;
    /**
     * When true, onResults and onPartialResults ignore input, onError does not restart, and the
     * TTS done/error callbacks start a new session. startVoiceRecogn and stopVoiceRecogn reset it
     * to false.
     */
    private boolean isRestartVoiceRecogn = false;
    private AlertDialog restartDialog = null;
    /**
     * Counts network or server errors since the last speech start, stop or language change; the
     * third one ends recognition.
     */
    private int errorCount = 0;

    /**
     * Script templates run in the page through sendOrder. The %s slots are filled with
     * String.format: callSelect puts its argument inside single quotes, so it must go through
     * escapeJsString, while callNumber and callStatus take bare numbers.
     */
    private final static Map<String, String> ORDER_LIST = new HashMap<String, String>() {
        {
            put("startRecogn", "top.voiceApi.startRecogn()");
            put("stopRecogn", "top.voiceApi.stopRecogn()");
            put("callSelect", "top.voiceApi.callSelect('%s')");
            put("callStart", "top.voiceApi.callStart()");
            put("callStop", "top.voiceApi.callStop()");
            put("callAbort", "top.voiceApi.callAbort()");
            put("callReset", "top.voiceApi.callReset()");
            put("callNumber", "top.voiceApi.callNumber(%s)");
            put("callPrev", "top.voiceApi.callPrev()");
            put("callNext", "top.voiceApi.callNext()");
            put("callOK", "top.voiceApi.callOK()");
            put("callCancel", "top.voiceApi.callCancel()");
            put("callYes", "top.voiceApi.callYes()");
            put("callNo", "top.voiceApi.callNo()");
            put("callStatus", "top.voiceApi.showOprtRes(%s)");
        }
    };

    /**
     * Hypotheses of the current session: the top partial result of each onPartialResults call,
     * then the final results appended in reverse. Cleared at each start and after a dispatched
     * command.
     */
    private ArrayList<String> candidateList = new ArrayList<>();
    /**
     * While this dialog shows, final results are appended to resultTestView instead of being
     * matched as commands, and partial-result commands are skipped.
     */
    private AlertDialog recognizerTestDialog = null;
    private TextView resultTestView;

    /**
     * Popup offset from screen center; reset on creation and moved by dragging, and reused by
     * showVoiceRecognWindow.
     */
    private int mPosX = -5;
    private int mPosY = 30;
    private PopupWindow mPopupWindow = null;
    private View recognizerView = null;
    /**
     * These views exist only when the debug popup has been built, which happens only with
     * CommonUtil.isDebugDump set; viewDebugWindow checks the same flag before touching them.
     */
    private TextView titleView, statusView, resultView, exeView, analysisView;
    private String titleLanguage = "";

    /**
     * Loads all command patterns, prepares the recognizer intent and, in debug mode, builds the
     * popup; no recognizer or TTS engine is created until startVoiceRecogn and setlanguage are
     * called.
     */
    public VoiceRecognition(Context context, WebView webView) {
        appContext = context;
        myWebView = webView;

        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // The wake phrase is wake_ok followed by wake_obbetro. Command text is read from just after
        // the end of the match.
        WAKE_WORD = Pattern.compile(appContext.getResources().getString(R.string.wake_ok) + "(" + appContext.getResources().getString(R.string.wake_obbetro) + ")");
        PATTERN_START = Pattern.compile(appContext.getResources().getString(R.string.call_start));
        PATTERN_STOP = Pattern.compile(appContext.getResources().getString(R.string.call_stop));
        PATTERN_ABORT = Pattern.compile(appContext.getResources().getString(R.string.call_abort));
        PATTERN_RESET = Pattern.compile(appContext.getResources().getString(R.string.call_reset));
        PATTERN_SELECT = Pattern.compile(appContext.getResources().getString(R.string.call_select));
        PATTERN_PREV = Pattern.compile(appContext.getResources().getString(R.string.call_prev));
        PATTERN_NEXT = Pattern.compile(appContext.getResources().getString(R.string.call_next));
        PATTERN_OK = Pattern.compile(appContext.getResources().getString(R.string.call_ok));
        PATTERN_CANCEL = Pattern.compile(appContext.getResources().getString(R.string.call_cancel));
        PATTERN_YES = Pattern.compile(appContext.getResources().getString(R.string.call_yes));
        PATTERN_NO = Pattern.compile(appContext.getResources().getString(R.string.call_no));

        // Free-form model with partial results enabled; partial results let onPartialResults act
        // on a wake command before the utterance ends.
        intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        // Offline recognition is preferred only below Android Q; from Q on the extra is set to
        // false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            intent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, false);
        } else {
            intent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
        }
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        // Allows up to 100 final hypotheses, all of which onResults tries in order.
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 100);

        // Does nothing unless debug dumping is on.
        createVoiceRecognWindow();
    }

    /**
     * Builds the debug popup once; closing it nulls mPopupWindow so the next showVoiceRecognWindow
     * call rebuilds it from scratch.
     */
    public void createVoiceRecognWindow() {
        if (!CommonUtil.isDebugDump) {
            return;
        }
        if (mPopupWindow == null) {
            LayoutInflater inflate = LayoutInflater.from(appContext);
            recognizerView = inflate.inflate(R.layout.speech_recognizer, null);
            // The popup is created non-focusable, so it does not take key focus from the activity
            // underneath.
            mPopupWindow = new PopupWindow(recognizerView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);

            titleView = recognizerView.findViewById(R.id.title);
            statusView = recognizerView.findViewById(R.id.text_view);
            resultView = recognizerView.findViewById(R.id.text_view2);
            exeView = recognizerView.findViewById(R.id.text_view3);
            analysisView = recognizerView.findViewById(R.id.text_view4);

            ImageView closeButton = recognizerView.findViewById(R.id.close);
            closeButton.setOnClickListener(v -> {
                mPopupWindow.dismiss();
                mPopupWindow = null;
            });

            mPopupWindow.setBackgroundDrawable(ResourcesCompat.getDrawable(appContext.getResources(), R.drawable.console_background, null));
            mPosX = -5;
            mPosY = 30;
            // Dragging stores the offset between the popup position and the finger on ACTION_DOWN,
            // then adds it to each new finger position. Example: mPosX -5 with the finger at raw x
            // 100 gives dx -105; moving to x 150 gives mPosX 45.
            recognizerView.setOnTouchListener(new View.OnTouchListener() {
                private int dx = 0;
                private int dy = 0;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            dx = (int) (mPosX - event.getRawX());
                            dy = (int) (mPosY - event.getRawY());
                            break;
                        case MotionEvent.ACTION_MOVE:
                            mPosX = (int) (event.getRawX() + dx);
                            mPosY = (int) (event.getRawY() + dy);
                            // The -1 width and height keep the popup's current size while moving
                            // it.
                            mPopupWindow.update(mPosX, mPosY, -1, -1, true);
                            break;
                    }
                    // Consumes every touch so the drag gesture is not passed on.
                    return true;
                }
            });
        }
    }

    /**
     * Rebuilds the popup if it was closed and shows it at the stored offset from the center; a
     * popup already showing is left where it is.
     */
    public void showVoiceRecognWindow() {
        if (!CommonUtil.isDebugDump) {
            return;
        }
        if (mPopupWindow == null) {
            createVoiceRecognWindow();
        }

        if (mPopupWindow != null && !mPopupWindow.isShowing()){
            mPopupWindow.showAtLocation(recognizerView, Gravity.CENTER, mPosX, mPosY);
        }

    }

    /**
     * Opens at most one test dialog; while one exists, repeated calls do nothing.
     */
    public void showVoiceRecognTest() {
        if (recognizerTestDialog == null) {
            View speechRecognizerDialog = View.inflate(appContext, R.layout.speech_recognizer_test, myWebView.findViewById(R.id.speechRecognizerTest));

            resultTestView = speechRecognizerDialog.findViewById(R.id.result_view);

            ImageView close = speechRecognizerDialog.findViewById(R.id.close_btn);
            Button finishBtn = speechRecognizerDialog.findViewById(R.id.finish_btn);
            Button clearBtn = speechRecognizerDialog.findViewById(R.id.clear_btn);

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(appContext);
            // Not cancelable, so only the close or finish button, or stopVoiceRecogn, dismisses
            // it.
            alertDialogBuilder.setView(speechRecognizerDialog).setCancelable(false);

            recognizerTestDialog = alertDialogBuilder.show();

            // Both buttons null the field, which is how onResults and onPartialResults learn that
            // test mode has ended.
            close.setOnClickListener(v -> {
                        recognizerTestDialog.dismiss();
                        recognizerTestDialog = null;
                    }
            );

            finishBtn.setOnClickListener(v -> {
                        recognizerTestDialog.dismiss();
                        recognizerTestDialog = null;
                    }
            );

            clearBtn.setOnClickListener(v -> resultTestView.setText(""));
        }
    }

    /**
     * Maps "1" to Japanese and "2" to Chinese; any other code, "3" for instance, falls to English.
     * Sets the recognizer language for the next session and rebuilds the TTS engine for the same
     * language.
     */
    public void setlanguage(String language) {
        // A language change starts the network/server error count over.
        errorCount = 0;
        Locale ttsLanguage;
        switch (language) {
            case "1":
                ttsLanguage = Locale.JAPANESE;
                titleLanguage = "Japanese";
                language = "ja-JP";
                break;
            case "2":
                ttsLanguage = Locale.SIMPLIFIED_CHINESE;
                titleLanguage = "Chinese";
                language = "zh-CN";
                break;
            default:
                ttsLanguage = Locale.ENGLISH;
                titleLanguage = "English";
                language = "en-US";
                break;
        }

        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);

        // A new engine is created on every call, after the previous one is shut down. The language
        // is applied only if the engine reports it available (result >= 0).
        if (tts != null) {
            tts.shutdown();
        }
        tts = new TextToSpeech(appContext, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    try {
                        if (tts.isLanguageAvailable(ttsLanguage) >= 0) {
                            tts.setLanguage(ttsLanguage);
                            tts.setSpeechRate(SPEECH_RATE);
                            tts.setPitch(SPEECH_PITCH);
                            // Drops any check still pending from an earlier init so only one runs.
                            if (ttsLangHandler != null) {
                                ttsLangHandler.removeCallbacks(ttsLangRunnable);
                                ttsLangHandler.removeCallbacksAndMessages(null);
                                ttsLangHandler = null;
                                ttsLangRunnable = null;
                            }
                            ttsLangHandler = new Handler(Looper.getMainLooper());
                            // One second after init, a voice flagged notInstalled triggers a
                            // toast; if a restart was pending, listening is started directly from
                            // here.
                            ttsLangRunnable = () -> {
                                if (tts.getVoice() == null) {
                                    return;
                                }
                                if (tts.getVoice().getFeatures().contains("notInstalled")) {
                                    Toast.makeText(appContext, appContext.getResources().getString(R.string.toast_speech_language_not_install), Toast.LENGTH_LONG).show();
                                    if (isRestartVoiceRecogn) {
                                        startVoiceRecogn();
                                    }
                                }
                            };
                            ttsLangHandler.postDelayed(ttsLangRunnable, 1000);
                        }
                    } catch (Exception e) {
                        // Failures while configuring the engine are only logged; the engine stays
                        // with its default settings.
                        CommonUtil.writeDebugText("TTS_POST_ERROR");
                    }
                } else {
                    CommonUtil.writeDebugText("TTS_ERROR_INIT");
                }
            }
        });
        // Null arguments leave the status fields alone and only refresh the title with the new
        // language name.
        viewDebugWindow(null,null, null,null);
    }

    /**
     * Starts a new session. The pending unmute is cancelled first so the three streams stay muted,
     * the old recognizer is destroyed, and the restart flag and candidates are reset before
     * listening begins.
     */
    public void startVoiceRecogn() {
        if (unmuteHandler != null) {
            unmuteHandler.removeCallbacks(unmuteRunnable);
            unmuteHandler.removeCallbacksAndMessages(null);
            unmuteHandler = null;
            unmuteRunnable = null;
        }

        // Notification, music and system streams stay muted for the whole session and are unmuted
        // by stopVoiceRecogn or requestSpeech.
        audioManager.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_MUTE, 0);
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_MUTE, 0);
        audioManager.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_MUTE, 0);

        if (mRecognizer != null) {
            mRecognizer.destroy();
            mRecognizer = null;
        }

        // Tells the page that recognition is on; sendOrder does nothing unless the loaded URL
        // contains "irprog.stm".
        sendOrder(ORDER_LIST.get("startRecogn"));

        changeDrawerMenu(true);
        isRestartVoiceRecogn = false;
        candidateList.clear();

        mRecognizer = SpeechRecognizer.createSpeechRecognizer(appContext);
        mRecognizer.setRecognitionListener(mRecognitionListener);
        // A failure to start listening stops recognition and opens the error dialog rather than
        // retrying.
        try {
            mRecognizer.startListening(intent);
        } catch (Exception e) {
            startVoiceErr(e.getClass().getSimpleName(), e.getMessage());
        }

    }

    /**
     * Stops recognition, which also schedules the unmute and hides the drawer items, then explains
     * the failure in a dialog.
     */
    private void startVoiceErr(String typeName, String typeMessage) {
        Log.e("[VoiceRecognition]", "Start listening " + typeName + " : " + typeMessage);
        stopVoiceRecogn();

        String errText = appContext.getResources().getString(R.string.dialog_voice_recognition_start_err) + appContext.getResources().getString(R.string.dialog_voice_input_setup);

        AlertDialog.Builder alert = new AlertDialog.Builder(appContext);
        alert.setTitle("")
                .setMessage(errText)
                .setNegativeButton(R.string.dialog_btn_cancel, null)
                .setCancelable(false);

        // The setup button is added only when some activity can handle the voice input settings
        // screen, so the dialog may offer only cancel.
        Intent intentSettings = new Intent(Settings.ACTION_VOICE_INPUT_SETTINGS);
        if (intentSettings.resolveActivity(appContext.getPackageManager()) != null) {
            alert.setPositiveButton(R.string.dialog_btn_setup, (dialog, which) -> {
                try {
                    appContext.startActivity(intentSettings);
                } catch (ActivityNotFoundException e) {
                    Log.e("[ActivityNotFoundException]", String.valueOf(e));
                }
            });
        }

        alert.show();
    }

    /**
     * Used when a result or error arrives while the activity is in the background. Recognition
     * stops, and OK or cancelling the dialog starts a new session.
     */
    public void setRestartDialog() {
        // stopVoiceRecogn dismisses and nulls a restart dialog that is showing, so the check below
        // then builds a fresh one.
        stopVoiceRecogn();
        if (restartDialog == null) {
            AlertDialog.Builder restartDialogBuilder = new AlertDialog.Builder(appContext);
            restartDialogBuilder.setTitle("").setMessage(appContext.getResources().getString(R.string.dialog_voice_recognition_restart))
                    .setPositiveButton("OK", (dialog, which) -> {
                        restartDialog.dismiss();
                        restartDialog = null;
                        startVoiceRecogn();
                    })
                    .setOnCancelListener(dialog -> {
                        restartDialog.dismiss();
                        restartDialog = null;
                        startVoiceRecogn();
                    });
            restartDialog = restartDialogBuilder.create();
            restartDialog.show();
        }
    }

    /**
     * Ends the session and tells the page, resets the restart flag and error count, hides the
     * drawer items, closes the test and restart dialogs, and unmutes the streams after one second.
     */
    public void stopVoiceRecogn() {
        // The " " arguments blank the result, command and analysis fields, while null would leave
        // them as they were.
        viewDebugWindow(appContext.getResources().getString(R.string.voice_recognition_stop)," "," ", " ");
        sendOrder(ORDER_LIST.get("stopRecogn"));

        isRestartVoiceRecogn = false;
        errorCount = 0;

        // The recognizer is stopped, cancelled and destroyed in that order, and the field is
        // nulled so onError will not restart it.
        if (mRecognizer != null) {
            mRecognizer.stopListening();
            mRecognizer.cancel();
            mRecognizer.destroy();
            mRecognizer = null;
        }

        changeDrawerMenu(false);

        if (recognizerTestDialog != null && recognizerTestDialog.isShowing()) {
            recognizerTestDialog.dismiss();
            recognizerTestDialog = null;
        }

        if (restartDialog != null && restartDialog.isShowing()) {
            restartDialog.dismiss();
            restartDialog = null;
        }

        if (unmuteHandler != null) {
            unmuteHandler.removeCallbacks(unmuteRunnable);
            unmuteHandler.removeCallbacksAndMessages(null);
            unmuteHandler = null;
            unmuteRunnable = null;
        }
        // The unmute waits one second; a startVoiceRecogn call within that second cancels it, so a
        // quick restart never unmutes.
        unmuteHandler = new Handler(Looper.getMainLooper());
        unmuteRunnable = () -> {
            audioManager.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_UNMUTE, 0);
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
            audioManager.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_UNMUTE, 0);
        };
        unmuteHandler.postDelayed(unmuteRunnable, 1000);
    }

    private static String escapeJsString(String text) {
        // The capacity is only the starting size; escapes make the result longer.
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\'':
                    sb.append("\\'");
                    break;
                case '"':
                    sb.append("\\\"");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                default:
                    if (c < 0x20 || c == 0x2028 || c == 0x2029 || c == '<' || c == '>') {
                        sb.append(String.format(Locale.ROOT, "\\u%04X", (int) c));
                    } else {
                        sb.append(c);
                    }
                    break;
            }
        }
        return sb.toString();
    }

    /**
     * Runs a script in the page wrapped in a function expression, only when the WebView's original
     * URL contains "irprog.stm"; any returned value is ignored.
     */
    private void sendOrder(String orderText) {
        if (myWebView != null && myWebView.getOriginalUrl() != null && myWebView.getOriginalUrl().contains("irprog.stm")) {
            myWebView.evaluateJavascript("(function(){" + orderText + "})();", null);
        }
    }

    /**
     * Requires appContext to be an Activity with a navigation_view; the debug item is toggled only
     * in debug mode, while the test item is toggled always.
     */
    private void changeDrawerMenu(boolean visible){
        NavigationView navigation = ((Activity) appContext).findViewById(R.id.navigation_view);
        Menu menu = navigation.getMenu();
        if (CommonUtil.isDebugDump) {
            menu.findItem(R.id.item_voice_recognition).setVisible(visible);
        }
        menu.findItem(R.id.item_voice_recognition_test).setVisible(visible);
    }

    /**
     * Speaks a message, pausing recognition first. Does nothing until setlanguage has created the
     * engine, and cuts off any speech in progress.
     */
    public void requestSpeech(String message) {
        if (tts == null) {
            return;
        }
        if (tts.isSpeaking()) {
            tts.stop();
        }

        // If a session is running, the restart flag is set and the recognizer destroyed so it does
        // not hear the speech. If no session is running, the flag keeps its earlier value: a
        // command dispatched from a partial result or after the wake phrase has already set it, so
        // listening resumes after this speech.
        if (mRecognizer != null) {
            isRestartVoiceRecogn = true;
            if (CommonUtil.getControllerVersion() == CONTROLLER_VERSION_FIRST && CommonUtil.getControllerPatch() < CONTROLLER_VERSION_SECOND) {
                sendOrder(String.format(ORDER_LIST.get("callStatus"), STATUS_MUTE));
            }
            viewDebugWindow(appContext.getResources().getString(R.string.voice_recognition_stop),null, null, null);
            mRecognizer.stopListening();
            mRecognizer.cancel();
            mRecognizer.destroy();
            mRecognizer = null;
        }

        // Streams are unmuted right away rather than after a delay, so the speech can be heard.
        audioManager.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION, AudioManager.ADJUST_UNMUTE, 0);
        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_UNMUTE, 0);
        audioManager.adjustStreamVolume(AudioManager.STREAM_SYSTEM, AudioManager.ADJUST_UNMUTE, 0);

        if (isOnHeadsetSco) {
            Bundle params = new Bundle();
            params.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, AudioManager.STREAM_VOICE_CALL);
            // QUEUE_FLUSH drops anything queued, and the same constant is used as the utterance id
            // for every call.
            tts.speak(message, TextToSpeech.QUEUE_FLUSH, params, TextToSpeech.ACTION_TTS_QUEUE_PROCESSING_COMPLETED);
        } else {
            tts.speak(message, TextToSpeech.QUEUE_FLUSH, null, TextToSpeech.ACTION_TTS_QUEUE_PROCESSING_COMPLETED);
        }

        // The listener is replaced on every call. Both outcomes restart listening only if a
        // restart is pending, and the restart is posted so startVoiceRecogn runs on the main
        // thread.
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
            }

            @Override
            public void onDone(String utteranceId) {
                if (isRestartVoiceRecogn) {
                    new Handler(Looper.getMainLooper()).post(VoiceRecognition.this::startVoiceRecogn);
                }
            }

            @Override
            public void onError(String utteranceId) {
                if (isRestartVoiceRecogn) {
                    new Handler(Looper.getMainLooper()).post(VoiceRecognition.this::startVoiceRecogn);
                }
            }
        });
    }

    public void setIsOnHeadsetSco(boolean set) {
        isOnHeadsetSco = set;
    }

    /**
     * Updates the debug popup in debug mode only; a null argument leaves that field unchanged, and
     * the title is always rewritten with titleLanguage.
     */
    private void viewDebugWindow(String status, String result, String command, String analysis) {
        if (!CommonUtil.isDebugDump) {
            return;
        }

        titleView.setText(appContext.getResources().getString(R.string.voice_recognition_title) + titleLanguage);
        if (status != null) {
            statusView.setText(appContext.getResources().getString(R.string.voice_recognition_status) + status);
        }
        if (result != null) {
            resultView.setText(appContext.getResources().getString(R.string.voice_recognition_result) + result);
        }
        if (command != null) {
            exeView.setText(appContext.getResources().getString(R.string.voice_recognition_command) + command);
        }
        if (analysis != null) {
            analysisView.setText(appContext.getResources().getString(R.string.voice_recognition_analysis_result) + analysis);
        }

    }

    /**
     * Callbacks of the current SpeechRecognizer session; they decide whether to dispatch a
     * command, restart listening or ask the user to restart.
     */
    private RecognitionListener mRecognitionListener = new RecognitionListener() {

        @Override
        public void onReadyForSpeech(Bundle params) {
            // Marks the page as listening, but only for the controller version range named by the
            // constants.
            if (CommonUtil.getControllerVersion() == CONTROLLER_VERSION_FIRST && CommonUtil.getControllerPatch() < CONTROLLER_VERSION_SECOND) {
                sendOrder(String.format(ORDER_LIST.get("callStatus"), STATUS_LISTEN));
            }
            viewDebugWindow(appContext.getResources().getString(R.string.voice_recognition_listening),null,null, null);
        }

        @Override
        public void onBeginningOfSpeech() {
            // Speech was heard, so the network/server error count starts over.
            errorCount = 0;
            if (CommonUtil.getControllerVersion() == CONTROLLER_VERSION_FIRST && CommonUtil.getControllerPatch() < CONTROLLER_VERSION_SECOND) {
                sendOrder(String.format(ORDER_LIST.get("callStatus"), STATUS_ANALYZE));
            }
            viewDebugWindow(appContext.getResources().getString(R.string.voice_recognition_analysis), null,null, " ");
        }

        @Override
        public void onRmsChanged(float rmsdB) {
        }

        @Override
        public void onBufferReceived(byte[] buffer) {
            CommonUtil.writeDebugText(String.valueOf(buffer));
        }

        @Override
        public void onEndOfSpeech() {

        }

        @Override
        public void onError(int error) {

            // Each error code is logged. Network and server errors are also counted; the third one
            // without speech in between stops recognition, shows a dialog and returns before any
            // restart. All other codes fall through to the restart logic below.
            switch (error) {
                case SpeechRecognizer.ERROR_AUDIO:
                    CommonUtil.writeDebugText("ERROR_AUDIO"); // error:3
                    break;
                case SpeechRecognizer.ERROR_CLIENT:
                    CommonUtil.writeDebugText("ERROR_CLIENT"); // error:5
                    break;
                case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                    CommonUtil.writeDebugText("ERROR_INSUFFICIENT_PERMISSIONS");
                    break;
                case SpeechRecognizer.ERROR_NETWORK:
                case SpeechRecognizer.ERROR_SERVER:
                    errorCount++;
                    CommonUtil.writeDebugText("ERROR_NETWORK or ERROR_SERVER");
                    if (errorCount >= 3) {
                        stopVoiceRecogn();
                        new AlertDialog.Builder(appContext).setTitle("").setMessage(R.string.dialog_voice_recognition_not_install).setNegativeButton("OK", null).show();
                        return;
                    }
                    break;
                case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                    CommonUtil.writeDebugText("ERROR_NO_INPUT"); // error:6
                    break;
                case SpeechRecognizer.ERROR_NO_MATCH:
                    CommonUtil.writeDebugText("ERROR_NO_MATCH_TEXT_DATA"); // error:7
                    break;
                case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                    CommonUtil.writeDebugText("ERROR_RECOGNIZER_BUSY"); // error:8
                    break;
            }

            // In the foreground, listening restarts only if a recognizer still exists and no
            // restart is pending; a pending restart is left to the TTS callbacks. In the
            // background the user is asked to restart.
            if (((MainActivity) appContext).isForeground()) {
                if (mRecognizer != null && !isRestartVoiceRecogn) {
                    startVoiceRecogn();
                }
            } else {
                setRestartDialog();
            }
        }

        // Matches the final hypotheses and any earlier partial ones against the commands,
        // dispatching at most one command, then usually starts a new session. Ignored while a
        // restart is pending.
        @Override
        public void onResults(Bundle results) {
            if (((MainActivity) appContext).isForeground()) {
                if (!isRestartVoiceRecogn) {
                    ArrayList<String> speechArray = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                    // Final results are appended in reverse so that walking the list from the end
                    // visits the best hypothesis first. Example: partials [a, b] and results [r0,
                    // r1] give [a, b, r1, r0], visited as r0, r1, b, a.
                    for (int i = speechArray.size() - 1; i >= 0; i--) {
                        candidateList.add(speechArray.get(i));
                    }
                    int candidateCount = candidateList.size();

                    if (mPopupWindow != null) {
                        String debugMessage = "\n";
                        for (int i = candidateCount - 1; i >= 0; i--) {
                            debugMessage =  debugMessage + candidateList.get(i) + "\n";
                        }
                        viewDebugWindow(null, speechArray.get(0), " ", debugMessage);
                    }

                    // Test mode records the top hypothesis and dispatches nothing.
                    if (recognizerTestDialog != null && recognizerTestDialog.isShowing()) {
                        resultTestView.setText(String.format("%s%s\n", resultTestView.getText(), speechArray.get(0)));
                    } else {
                        // The first candidate that yields a command wins. A candidate containing
                        // the wake phrase is tested only against the wake commands; any other is
                        // tested only against the plain commands and the number rule.
                        for (int i = candidateCount - 1; i >= 0; i--) {
                            Matcher call = WAKE_WORD.matcher(candidateList.get(i));
                            if (call.find()) {
                                // Command text is whatever follows the wake phrase match.
                                String findWord = candidateList.get(i).substring(call.end());

                                String order = "";

                                // Select is tested before start, stop, abort and reset, so text
                                // matching several patterns runs select.
                                Matcher areaSelect = PATTERN_SELECT.matcher(findWord);
                                if (areaSelect.find()) {
                                    String remaining = findWord.substring(areaSelect.end());
                                    // Removes the first space anywhere in the text after the
                                    // select match, then escapes it for the quoted argument; " A
                                    // 1" becomes "A 1", while "A 1" becomes "A1".
                                    order = String.format(ORDER_LIST.get("callSelect"), escapeJsString(remaining.replaceFirst(" ", "")));
                                } else {
                                    Matcher areaStart = PATTERN_START.matcher(findWord);
                                    if (areaStart.find()) {
                                        order = ORDER_LIST.get("callStart");
                                    } else {
                                        Matcher areaStop = PATTERN_STOP.matcher(findWord);
                                        if (areaStop.find()) {
                                            order = ORDER_LIST.get("callStop");
                                        } else {
                                            Matcher areaAbort = PATTERN_ABORT.matcher(findWord);
                                            if (areaAbort.find()) {
                                                order = ORDER_LIST.get("callAbort");
                                            } else {
                                                Matcher areaReset = PATTERN_RESET.matcher(findWord);
                                                if (areaReset.find()) {
                                                    order = ORDER_LIST.get("callReset");
                                                }
                                            }
                                        }
                                    }
                                }

                                // A wake command returns here, skipping the restart at the end;
                                // with the flag set, listening resumes once speech requested
                                // through requestSpeech finishes.
                                if (!order.equals("")) {
                                    viewDebugWindow(null,candidateList.get(i), order, null);
                                    candidateList.clear();
                                    isRestartVoiceRecogn = true;
                                    sendOrder(order);
                                    return;
                                }
                            } else {
                                String order = "";

                                // Plain commands are tried in the order prev, next, OK, cancel,
                                // yes, no, and digits come last.
                                Matcher areaPrev = PATTERN_PREV.matcher(candidateList.get(i));
                                if (areaPrev.find()) {
                                    order = ORDER_LIST.get("callPrev");
                                } else {
                                    Matcher areaNext = PATTERN_NEXT.matcher(candidateList.get(i));
                                    if (areaNext.find()) {
                                        order = ORDER_LIST.get("callNext");
                                    } else {
                                        Matcher areaOk = PATTERN_OK.matcher(candidateList.get(i));
                                        if (areaOk.find()) {
                                            order = ORDER_LIST.get("callOK");
                                        } else {
                                            Matcher areaCancel = PATTERN_CANCEL.matcher(candidateList.get(i));
                                            if (areaCancel.find()) {
                                                order = ORDER_LIST.get("callCancel");
                                            } else {
                                                Matcher areaYes = PATTERN_YES.matcher(candidateList.get(i));
                                                if (areaYes.find()) {
                                                    order = ORDER_LIST.get("callYes");
                                                } else {
                                                    Matcher areaNo = PATTERN_NO.matcher(candidateList.get(i));
                                                    if (areaNo.find()) {
                                                        order = ORDER_LIST.get("callNo");
                                                    } else {
                                                        // All digits in the candidate are joined into one
                                                        // number, so "room 12 and 3" sends callNumber(123).
                                                        // A candidate without digits yields no order.
                                                        String number = candidateList.get(i).replaceAll("[^0-9]", "");
                                                        if (candidateList.get(i).matches(".*[0-9].*")) {
                                                            order = String.format(ORDER_LIST.get("callNumber"), number);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }

                                // A plain command clears the restart flag and breaks out, so the
                                // code below starts listening again right away.
                                if (!order.equals("")) {
                                    viewDebugWindow(null,candidateList.get(i), order, null);
                                    isRestartVoiceRecogn = false;
                                    sendOrder(order);
                                    break;
                                }
                            }
                        }
                    }
                    // Reached when no command or a plain command was found; listening continues in
                    // a new session.
                    candidateList.clear();
                    startVoiceRecogn();
                }
            } else {
                // Results that arrive in the background end recognition and show the restart
                // dialog.
                setRestartDialog();
            }
        }


        // Watches each partial top hypothesis for a wake command so start, stop, abort or reset
        // can fire before the utterance ends.
        @Override
        public void onPartialResults(Bundle results) {
            ArrayList<String> speechArray = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

            if (((MainActivity) appContext).isForeground()) {
                // The partial hypothesis is added even while a restart is pending;
                // startVoiceRecogn clears the list before the next session.
                candidateList.add(speechArray.get(0));

                if (!isRestartVoiceRecogn) {
                    if (recognizerTestDialog == null || !recognizerTestDialog.isShowing()) {
                        Matcher call = WAKE_WORD.matcher(speechArray.get(0));
                        if (call.find()) {
                            String findWord = speechArray.get(0).substring(call.end());

                                String order = "";
                                Matcher areaStart, areaStop, areaAbort, areaReset, areaSelect;
                                areaSelect = PATTERN_SELECT.matcher(findWord);
                                // When select matches, nothing is sent here; onResults handles it
                                // with the final text.
                                if (!areaSelect.find()) {
                                    areaStart = PATTERN_START.matcher(findWord);
                                    if (areaStart.find()) {
                                        order = ORDER_LIST.get("callStart");
                                    } else {
                                        areaStop = PATTERN_STOP.matcher(findWord);
                                        if (areaStop.find()) {
                                            order = ORDER_LIST.get("callStop");
                                        } else {
                                            areaAbort = PATTERN_ABORT.matcher(findWord);
                                            if (areaAbort.find()) {
                                                order = ORDER_LIST.get("callAbort");
                                            } else {
                                                areaReset = PATTERN_RESET.matcher(findWord);
                                                if (areaReset.find()) {
                                                    order = ORDER_LIST.get("callReset");
                                                }
                                            }
                                        }
                                    }
                                    // On a match, the flag is set before stopListening, so the
                                    // final results from this session are ignored and the command
                                    // is not sent twice.
                                    if (!order.equals("")) {
                                        viewDebugWindow(null,speechArray.get(0), order, null);
                                        isRestartVoiceRecogn = true;
                                        mRecognizer.stopListening();
                                        candidateList.clear();
                                        sendOrder(order);
                                    }
                                }

                        }
                    }
                }
            } else {
                // In the background, listening is stopped; the final callback of the session then
                // shows the restart dialog.
                mRecognizer.stopListening();
            }
        }

        // Recognizer events are not used.
        @Override
        public void onEvent(int eventType, Bundle params) {
        }
    };
}
