/*
 * Represents one dialog drawn on a remote screen and mirrors its state to a service through a
 * single static Communicator that every dialog shares. Each setter stores the value in a field
 * and, when the value changed or a forced replay asks for it, sends a command made of the dialog
 * id twice, class code 2, a command code and typed values. The constructor allocates an id and
 * connects or registers. The dialog can send commands only after onCreate has set created, since
 * getCommunicator throws before that and after destruction. Incoming commands reach
 * dispatchCommand, which parses typed values, calls the matching listener or forwards to a widget,
 * and restoreState replays every cached property after a recovery. Bitmaps are encoded, keyed by
 * the CRC32 of their bytes, and held in bitmapCache until the service asks for them, then sent in
 * chunks.
 */
package com.samsung.android.sdk.cup;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.LongSparseArray;

import java.net.BindException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.zip.CRC32;

/**
 * A class representing a dialog on the Scup.
 * <p>
 * The following code sample demonstrate basic usage of ScupDialog:
 * 
 * <pre>
 * public class MyScupDialog extends ScupDialog {
 *     public MyScupDialog(Context context) {
 *         super(context);
 *         setActionButton(R.drawable.ic_action); // Optional
 *     }
 * 
 *     &#064;Override
 *     protected void onCreate() {
 *         setBackgroundColor(0xff000000);
 * 
 *         // Do the dialog layout
 *         ...
 *     }
 * 
 *     &#064;Override
 *     protected void onDestroy() {
 *         // Clean-up if necessary
 *     }
 * }
 * </pre>
 * 
 * @see Scup
 * @see ScupWidgetBase
 */
public class ScupDialog {
    /**
     * The title border style does not draw.
     */
    public static final int TITLE_BORDER_NONE = 0;
    /**
     * Vibration is short kind
     */
    public static final int VIBRATION_TYPE_SHORT = 5;
    /**
     * Vibration is long kind
     */
    public static final int VIBRATION_TYPE_LONG = 7;
    /**
     * Vibration is medium kind
     */
    public static final int VIBRATION_TYPE_MID = 8;
    /**
     * Toast message is short kind
     */
    public static final int TOAST_DURATION_SHORT = 0;
    /**
     * Toast message is long kind
     */
    public static final int TOAST_DURATION_LONG = 1;
    /**
     * Widget alignment: horizontal center
     */
    public static final int WIDGET_ALIGN_HORIZONTAL_CENTER = 2;
    /**
     * Widget alignment: vertical center
     */
    public static final int WIDGET_ALIGN_VERTICAL_CENTER = 1;
    /**
     * Widget alignment: none
     */
    public static final int WIDGET_ALIGN_NONE = 0;

    /**
     * The title border style draws a line at the bottom of the title
     */
    public static final int TITLE_BORDER_UNDERLINE = 4;
    /**
     * The upper bound (exclusive) of the title border style.
     */
    public static final int TITLE_BORDER_MAX = 5;
    /**
     * The maximum value of title text size.
     * 
     * @see #setTitleTextSize
     * @see #getTitleTextSize
     */
    public static final float TITLE_TEXT_SIZE_MAX = 12.5f;
    /**
     * Static list shared by all dialogs, created lazily in init. registerDialog appends to it, and
     * onDestroy and onCreateFailed remove from it. resume treats the last element as the top
     * dialog, so the order of registration matters.
     */
    private static ArrayList<ScupDialog> dialogs = null;
    /**
     * Shared by every dialog. init builds it through CommunicatorFactory only while it is null.
     * The deferred disconnect sets it back to null once sequence drops to 0 or below, so the next
     * dialog constructed after that builds a fresh one.
     */
    private static Communicator communicator = null;
    /**
     * Static and shared, so the first dialog gets 100, the next 101, and so on. Ids are not reused
     * when dialogs are destroyed, and the short wraps from 32767 to -32768.
     */
    private static short nextDialogIdCounter = 100;
    /**
     * Per-dialog widget id counter. allocateWidgetId returns the current value and then increments
     * it, so the first widget of every dialog gets 10001.
     */
    private short nextWidgetIdCounter = 10001;
    /**
     * 0 until init allocates an id, and set back to 0 by onDestroy and onCreateFailed. Every
     * outgoing command carries it, and dispatchCommand compares incoming ids against it.
     */
    private short dialogId = 0;

    /**
     * The listener setters send each listener's hashCode as its id. dispatchCommand calls a
     * listener only when the id in the incoming command equals the current listener's hashCode, so
     * a reply meant for a replaced listener is logged and dropped.
     */
    private ActionButtonClickListener actionButtonClickListener = null;
    private TitleButtonClickListener titleButtonClickListener = null;
    private BackPressedListener backPressedListener = null;
    private GestureListener gestureListener = null;
    private UpdateCompleteListener updateCompleteListener = null;
    private LcdStateChangedListener lcdStateListener;
    private CaptureListener captureListener;

    /**
     * Created in the constructor on the constructing thread. registerDialog uses it to post
     * onCreateFailed, so that callback runs later on that thread rather than inside the failing
     * call.
     */
    private final Handler handler;
    private final Context context;
    /**
     * Keyed by the CRC32 of the encoded bytes, a value from 0 to 2^32-1 held in a long.
     * storeBitmap adds entries, sendBitmap removes an entry once it has sent it, and onDestroy
     * clears the map.
     */
    private final LongSparseArray<BitmapEntry> bitmapCache = new LongSparseArray<BitmapEntry>();
    /**
     * Holds the top-level widgets in the order they were added. findWidget searches them in this
     * order, and restoreState re-adds them in this order.
     */
    private final LinkedList<ScupWidgetBase> widgets = new LinkedList<ScupWidgetBase>();
    /**
     * This field and the ones after it hold the last value each setter accepted. Setters compare
     * against them to skip repeats, and restoreState replays them.
     */
    private int backgroundColor = 0xff000000;
    private String title = "";
    private int titleTextColor = 0xffffffff;
    private float titleTextSize = 4.63f;
    private boolean titleTransparencyEnabled = false;
    /**
     * Four slots compared element by element in applyColors. init fills the first three and the
     * fourth stays 0.
     */
    private final int[] colors = new int[4];
    private boolean backEnabled = true;
    /**
     * registerDialog sends create mode 4 while this is true and mode 0 otherwise. The constructor
     * sets it to true.
     */
    private boolean initialCreate;
    /**
     * destroyed and created together gate getCommunicator: commands go out only while created is
     * true and destroyed is false.
     */
    private boolean destroyed = false;
    private boolean created = false;
    private int titleBorderColor = 0xff48413c;
    private float titleBorderWidth = 0.24f;
    /**
     * The default 4 equals TITLE_BORDER_UNDERLINE.
     */
    private int titleBorderStyle = 4;
    private Bitmap backgroundImage;
    /**
     * Each key field holds 0 for no bitmap, because cacheBitmap returns 0 for null and storeBitmap
     * returns 0 when encoding fails.
     */
    private long backgroundImageKey = 0;
    /**
     * imageKeys and images are the four slots applyImages compares and replays. The keys are
     * stored as sign-extended ints, matching the int keys applyImages builds.
     */
    private final long[] imageKeys = new long[4];
    private final Bitmap[] images = new Bitmap[4];
    private Bitmap actionButtonImage;
    private long actionButtonKey = 0;
    private Bitmap titleImage;
    private long titleImageKey = 0;
    private Bitmap titleButtonImage;
    private long titleButtonKey = 0;
    private float widgetGap = 0.0f;
    private int widgetAlignment = WIDGET_ALIGN_NONE;
    private int titleBackgroundColor = 0xff000000;
    /**
     * Defaults to 0. onCreate sends it through applyDialogType.
     */
    private int dialogType;
    /**
     * Last value received through incoming command 21. restoreState sends it back with command 43.
     */
    private int widgetState = 0;
    /**
     * Capture chunks from command 13 are copied in here. A capture is only accepted when its total
     * size equals the remaining space in this buffer.
     */
    private final ByteBuffer captureBuffer = ByteBuffer.allocate(110592);
    /**
     * The screen fields stay 0 until incoming command 16 fills them. The capture code sizes its
     * bitmap from the two pixel fields.
     */
    private float screenWidth = 0;
    private float screenHeight = 0;
    private int screenWidthPixel;
    private int screenHeightPixel;
    private float screenDensity = 0;
    private final static String logTag = ScupDialog.class.getSimpleName();
    /**
     * Stays 0 until readVersionCode queries it. Values below 2 select the legacy command codes,
     * the scaled title sizes and the gap resends.
     */
    private int apiVersion = 0;
    /**
     * While this is true, resume throws.
     */
    private boolean paused = false;
    /**
     * Called from dispatchCommand command 2 when the incoming listener id equals this listener's
     * hashCode and the button byte is 0.
     */
    public interface ActionButtonClickListener {
        public void onClick(ScupDialog dialog);
    }

    /**
     * Called from dispatchCommand command 10, under the same id and button byte checks as the
     * action button.
     */
    public interface TitleButtonClickListener {
        public void onClick(ScupDialog dialog);
    }

    /**
     * Called from dispatchCommand command 17 with the tag string carried in the reply.
     */
    public interface UpdateCompleteListener {
        public void onUpdateComplete(ScupDialog dialog, String tag);
    }

    /**
     * Called once after all capture chunks have arrived. The dialog then drops its reference, so
     * each request gets at most one callback.
     */
    public interface CaptureListener {
        public void onCapture(ScupDialog dialog, Bitmap bitmap);
    }

    /**
     * Called from dispatchCommand command 4. Button byte 1 selects onSingleTap and 2 selects
     * onDoubleTap, each with two float coordinates.
     */
    public interface GestureListener {
        public void onSingleTap(ScupDialog dialog, float x, float y);

        public void onDoubleTap(ScupDialog dialog, float x, float y);
    }

    /**
     * Called from dispatchCommand command 3. If no listener is set, the dialog calls finish
     * instead.
     */
    public interface BackPressedListener {
        public void onBackPressed(ScupDialog dialog);
    }

    /**
     * Pairs the source bitmap with its encoded bytes and a type code. storeBitmap always uses type
     * 3, sendBitmap sends the type as one byte, and resource-shortage handling hands back the
     * source bitmap.
     */
    static class BitmapEntry {
        private final Bitmap bitmap;
        private final byte[] data;
        private final int type;

        BitmapEntry(int type, Bitmap bitmap, byte[] data) {
            this.type = type;
            this.bitmap = bitmap;
            this.data = data;
        }

        int getType() {
            return type;
        }

        Bitmap getBitmap() {
            return bitmap;
        }

        byte[] getData() {
            return data;
        }
    }

    /**
     * Construct a new ScupDialog object
     * 
     * @param context
     *            the application context
     */
    public ScupDialog(Context context) {
        // Both checks run before any state is touched, so a failed construction allocates no id
        // and does not change sequence.
        if (!Scup.isInitialized())
            throw new IllegalStateException("Scup is not initialized");

        if (context == null)
            throw new IllegalArgumentException("context can not be null.");

        this.context = context;
        // A Handler built with no arguments binds to the current thread's Looper. Constructing a
        // dialog on a thread without a Looper therefore throws here.
        this.handler = new Handler();
        this.initialCreate = true;
        init();
    }

    private void init() {
        // Runs for every new dialog. The id is allocated before the communicator is touched, so
        // registerDialog, whether called here or from onReady, always sends a real id.
        if (dialogs == null)
            dialogs = new ArrayList<ScupDialog>();

        dialogId = allocateDialogId();
        Log.i(logTag, "New Dialog (" + dialogId + ")");
        // The first dialog creates the communicator, attaches its listener and connects. A failed
        // connect is only printed as a stack trace, and construction continues.
        if (communicator == null) {
            communicator = CommunicatorFactory.getInstance(context);
            communicator.addListener(commandCallback);
            if (!communicator.connect(""))
                try {
                    throw new BindException("cannot bind service.");
                } catch (BindException e) {
                    e.printStackTrace();
                }
            // If the communicator is ready at once, the dialog registers now. Otherwise the
            // listener's onReady does it when the connection comes up.
            if (communicator.isReady())
                registerDialog();
        } else {
            // When a communicator already exists but is not ready, this dialog attaches its own
            // listener and calls connect again, so its own onReady will register it.
            if (communicator.isReady())
                registerDialog();
            else {
                communicator.addListener(commandCallback);
                if (!communicator.connect(""))
                    try {
                        throw new BindException("cannot bind service.");
                    } catch (BindException e) {
                        e.printStackTrace();
                    }
            }
        }
        // sequence counts the dialogs constructed on the shared communicator. The deferred
        // disconnect of each destroyed dialog decrements it and resets the communicator once it
        // falls to 0 or below.
        communicator.sequence++;
        // Default title colors. The fourth slot stays 0 until applyColors replaces the array.
        colors[0] = 0xff48413c;
        colors[1] = 0xff635d59;
        colors[2] = 0xffff0000;
    }

    /**
     * True after finish or onDestroy has run.
     */
    boolean isFinished() {
        return destroyed;
    }

    /**
     * Destroy the ScupDialog object
     * <p>
     * The application can destroy the dialog by calling this method. Do not directly call the onDestroy() method, call this finish() method to destroy the dialog
     */
    public void finish() {
        // The guard makes repeat calls do nothing. removeDialog sends removal command 1 while
        // dialogId is still valid, and onDestroy clears it afterwards. An override of onDestroy
        // that does not call super skips the widget detach, the list removal and the communicator
        // release.
        Log.i(logTag, "Finish dialog (" + dialogId + ")");
        if (!destroyed) {
            removeDialog();
            destroyed = true;
            onDestroy();
        }
    }

    /**
     * Create dialog. Do not directly call this method. Use {@link #finish()} when you request destruction of the dialog.
     * 
     * @see #finish()
     */
    protected void onCreate() {
        // created must be set before readVersionCode and applyDialogType, because both go through
        // getCommunicator, which throws while created is false. An override that does not call
        // super leaves created false, so every setter then throws.
        Log.i(logTag, "Dialog is created (" + dialogId + ")");
        created = true;
        readVersionCode();
        applyDialogType(dialogType);
    }

    /**
     * Undoes registration only if the dialog is in the list. The deferred disconnect is posted
     * only when this was the last registered dialog, so while others remain, sequence is not
     * decremented here.
     */
    protected void onCreateFailed(String message) {
        Log.i(logTag, "Dialog is not created (" + dialogId + ") : cause : " + message);
        if (dialogs.contains(this)) {
            dialogs.remove(this);
            communicator.removeListener(commandCallback);
            if (dialogs.size() == 0) {
                // The Handler is bound to the calling thread and the message is handled later on
                // its Looper, so the decrement and reset run after the current call returns.
                new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        Log.i(logTag, "Disconnect communicator");
                        communicator.sequence--;
                        // Example: two dialogs constructed make sequence 2. The first disconnect
                        // drops it to 1 and leaves the communicator alone. The second drops it to
                        // 0, resets the communicator and sets the static to null.
                        if (communicator.sequence <= 0) {
                            Log.i(ScupDialog.logTag, "Really dsconnect");
                            if (communicator != null) {
                                // Here reset is called only if the communicator reports a
                                // connection, whereas onDestroy calls reset unconditionally.
                                if (communicator.isConnected())
                                    communicator.reset();
                                communicator = null;
                            }
                        }
                        super.handleMessage(msg);
                    }
                }.sendEmptyMessage(0);
            }
        }
        // Clearing the id means any later command from this object carries id 0.
        dialogId = 0;
    }

    /**
     * Throws when no communicator exists, which getCommunicator returns as null after a reset.
     * Because apiVersion is queried only once, a recreated dialog keeps its first answer.
     */
    private void readVersionCode() {
        Communicator sc = getCommunicator();
        if (sc == null)
            throw new IllegalStateException("not binded");

        try {
            // The version is queried only while apiVersion is still 0. A non-numeric or null
            // answer leaves it at 0, which selects the legacy (below 2) paths.
            if (apiVersion == 0)
                apiVersion = Integer.parseInt(sc.queryString("VERSIONCODE"));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        // Legacy services get the scaled widget gap once at creation, through the same command 38
        // that applyWidgetGap uses.
        if (apiVersion < 2)
            sendLegacyGap();
    }

    /**
     * Destroy dialog.
     */
    protected void onDestroy() {
        // Widgets are detached before the list is cleared. The bitmap cache is emptied, so later
        // bitmap requests for this dialog find nothing.
        Log.i(logTag, "Dialog is destroyed (" + dialogId + ")");
        for (int i = 0; i < widgets.size(); i++)
            widgets.get(i).detach();

        widgets.clear();
        bitmapCache.clear();
        dialogs.remove(this);
        // communicator may already be null if another dialog's deferred disconnect has reset it.
        if (communicator != null) {
            communicator.removeListener(commandCallback);
            // Unlike onCreateFailed, a disconnect is posted for every destroyed dialog, so
            // sequence falls by one per dialog and reaches 0 when the last one goes.
            new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    Log.i(logTag, "Disconnect communicator");
                    communicator.sequence--;
                    if (communicator.sequence <= 0) {
                        Log.i(ScupDialog.logTag, "Really dsconnect");
                        if (communicator != null) {
                            communicator.reset();
                            communicator = null;
                        }
                    }
                    super.handleMessage(msg);
                }
            }.sendEmptyMessage(0);
        }
        // Set here as well, so that calling onDestroy directly also marks the dialog destroyed and
        // makes getCommunicator throw afterwards.
        destroyed = true;
        dialogId = 0;
    }

    /**
     * Called when the dialog is paused.
     * 
     * @see #resume()
     */
    protected void onPause() {
        Log.i(logTag, "Dialog is paused (" + dialogId + ")");
    }

    /**
     * Called when the dialog is resumed.
     */
    protected void onResume() {
        Log.i(logTag, "Dialog is resumed (" + dialogId + ")");
    }

    /**
     * Called from outside this class around onPause, and resume refuses to run while the flag is
     * set.
     */
    void setPaused(boolean paused) {
        this.paused = paused;
    }

    /**
     * Register dialog. This method is used only by SDK. Do not call this function directly.
     */
    void registerDialog() {
        // Uses the static communicator directly because created is still false at this point, so
        // getCommunicator would throw. The dialog is appended only once, which makes the newest
        // dialog the top one. A negative flush result posts onCreateFailed, which removes the
        // entry just added.
        if (dialogs.contains(this) == false) {
            Log.i(logTag, "Add dialog (" + dialogId + ")");
            dialogs.add(this);
            if (initialCreate)
                communicator.beginCommand(dialogId, dialogId, 2, 4);
            else
                communicator.beginCommand(dialogId, dialogId, 2, 0);
            communicator.endCommand();

            if (communicator.flush() < 0)
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onCreateFailed("FAILED_TO_SEND_THE_COMMANND");
                    }
                });
        }
    }

    /**
     * Sends removal command 1 using the static field directly, so it works before onCreate as
     * well. The flush result is ignored.
     */
    void removeDialog() {
        Log.i(logTag, "Remove dialog (" + dialogId + ")");
        if (communicator != null) {
            communicator.beginCommand(dialogId, dialogId, 2, 1);
            communicator.endCommand();
            communicator.flush();
        }
    }

    /**
     * Sends command 2 with an int that holds the dialog id in both halves. Example: id 100 (0x64)
     * gives (100 << 16) | 100 = 0x00640064 = 6553700.
     */
    private void requestRecovery() {
        Log.i(logTag, "Dialog recovery is requested");
        if (communicator != null) {
            communicator.beginCommand(dialogId, dialogId, 2, 2);
            communicator.writeInt((getId() << 16) | getId(), false);
            communicator.flush();
        }
    }

    /**
     * Send a debug command. A special key additionally requests the dialog recovery.
     */
    public void setDebugCommand(String string, int value) {
        // A null string throws here. When the string equals the fixed key, recovery command 2 goes
        // out first through the static communicator. Debug command 57 with the string and the
        // value follows, but only through getCommunicator, so it needs a created, live dialog.
        if (string.equals("7bcc81c0-8e43-11e3-baa8-0800200c9a66")) {
            requestRecovery();
        }
        Communicator sc = getCommunicator();
        if (sc != null) {
            sc.beginCommand(dialogId, dialogId, 2, 57);
            sc.writeString(string, true);
            sc.writeInt(value, false);
            sc.flush();
        }
    }

    /**
     * Return the Screen shot of the Dialog
     * 
     * @param listener
     *            listener called back when a Dialog capture is completed
     * @see ScupDialog.CaptureListener
     */
    public void requestCapture(CaptureListener listener) {
        // The listener is stored before the request goes out, so a second request made before the
        // first capture completes replaces the first listener. The reply arrives in chunks through
        // dispatchCommand command 13.
        Log.i(logTag, "Capture dialog is requested");
        if (listener == null)
            throw new IllegalArgumentException("listener can not be null.");

        captureListener = listener;
        Communicator sc = getCommunicator();
        if (sc != null) {
            sc.beginCommand(dialogId, dialogId, 2, 55);
            sc.endCommand();
            sc.flush();
        }
    }

    /**
     * Play haptic vibration
     * 
     * @param vibrationType
     *            {@link #VIBRATION_TYPE_SHORT}, {@link #VIBRATION_TYPE_MID} or {@link #VIBRATION_TYPE_LONG}
     */
    public void vibrate(int vibrationType) {
        // Only the codes 5, 7 and 8 pass. Any other value throws before anything is sent, and a
        // valid code is sent as a single byte with command 58.
        Log.i(logTag, "Play haptic vibration is requested");
        if (vibrationType == VIBRATION_TYPE_SHORT || vibrationType == VIBRATION_TYPE_MID ||
         vibrationType == VIBRATION_TYPE_LONG) {
            Communicator sc = getCommunicator();
            if (sc != null) {
                sc.beginCommand(dialogId, dialogId, 2, 58);
                sc.writeByte((byte) vibrationType, false);
                sc.flush();
            }
        } else
            throw new IllegalArgumentException("vibrationType is invalid.");
    }

    /**
     * Returns the current static value and then increments it. It is shared across all dialogs, so
     * ids are unique for each construction until the short wraps.
     */
    short allocateDialogId() {
        return nextDialogIdCounter++;
    }

    short allocateWidgetId() {
        return nextWidgetIdCounter++;
    }

    /**
     * Throws before onCreate and after destruction. It can still return null when the shared
     * communicator has been reset, which is why every caller checks for null.
     */
    Communicator getCommunicator() {
        if (created == false)
            throw new IllegalStateException("OnCreate is not called");

        if (destroyed)
            throw new IllegalStateException("Dialog is already destroyed");

        return communicator;
    }

    /**
     * Return the dialog identifier, assigned when the dialog object is created.
     * 
     * @return the dialog identifier
     */
    public short getId() {
        return dialogId;
    }

    /**
     * Resources.getString throws Resources.NotFoundException for an unknown id.
     */
    String getResourceString(int resId) {
        return context.getResources().getString(resId);
    }

    /**
     * decodeResource returns null when the resource is missing or cannot be decoded, and that case
     * is turned into Resources.NotFoundException naming the id.
     */
    Bitmap loadBitmap(int imgResId) {
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), imgResId);
        if (bitmap == null)
            throw new Resources.NotFoundException("Can't find Bitmap. imgResId - " + imgResId);
        else
            return bitmap;
    }

    /**
     * The application context which this dialog is running.
     */
    public Context getContext() {
        return context;
    }

    /**
     * Sends the fixed tag "Unknown". The completion callback then receives whatever tag the
     * service echoes.
     */
    public void update() {
        update("Unknown");
    }

    /**
     * Request an update of the dialog. The tag is sent with the request.
     */
    public void update(String tag) {
        // Sends command 56 with the tag. Completion is reported through incoming command 17 to the
        // UpdateCompleteListener.
        Communicator sc = getCommunicator();
        if (sc != null) {
            sc.beginCommand(dialogId, dialogId, 2, 56);
            sc.writeString(tag, false);
            sc.flush();
        }
    }

    /**
     * Only the last registered dialog may resume. With an empty list, get(-1) throws
     * IndexOutOfBoundsException before the top-dialog check. The paused check follows, and then
     * command 59 goes out.
     */
    public void resume() {
        ArrayList<ScupDialog> dialogs = ScupDialog.dialogs;
        if (dialogs.get(dialogs.size() - 1) != this)
            throw new IllegalArgumentException("Only top level dialog can be resumed.");
        if (paused)
            throw new IllegalStateException("Can not call the resume() method in onPause().");
        Communicator sc = getCommunicator();
        if (sc != null) {
            sc.beginCommand(dialogId, dialogId, 2, 59);
            sc.endCommand();
            sc.flush();
        }
    }

    /**
     * Set the background color of the dialog.
     * 
     * @param color
     *            color value in 'AARRGGBB' format
     * @see #setBackgroundImage(Bitmap)
     */
    public void setBackgroundColor(int color) {
        // Like the other public setters, this passes forceUpdate false, so a value equal to the
        // cached one is not sent again.
        applyBackgroundColor(color, false);
    }

    /**
     * The field is updated before getCommunicator, so a call made before onCreate throws but still
     * leaves the new color cached. A later call with the same color is then skipped. Sends command
     * 16 with the color as an int.
     */
    private void applyBackgroundColor(int color, boolean forceUpdate) {
        if (backgroundColor != color || forceUpdate) {
            backgroundColor = color;
            Communicator sc = getCommunicator();
            if (sc != null) {
                sc.beginCommand(dialogId, dialogId, 2, 16);
                sc.writeInt(color, false);
                sc.flush();
            }
        }
    }

    /**
     * Return the dialog background color.
     * 
     * @return the background color
     * @see #setBackgroundColor
     */
    public int getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Set the background image of the dialog.
     */
    public void setBackgroundImage(Bitmap bitmap) {
        // Passing null clears the image: cacheBitmap returns key 0 for null.
        applyBackgroundImage(bitmap, false);
    }

    /**
     * The bitmap is encoded and hashed on every call, even when unchanged. Identical pixel data
     * gives the same CRC32 key, so a repeat is skipped unless forced. The encoded bytes stay in
     * bitmapCache until incoming command 11 asks for this key.
     */
    private void applyBackgroundImage(Bitmap bitmap, boolean forceUpdate) {
        Communicator sc = getCommunicator();
        if (sc != null) {
            long key = cacheBitmap(bitmap);
            if (forceUpdate || backgroundImageKey != key) {
                backgroundImage = bitmap;
                backgroundImageKey = key;
                sc.beginCommand(dialogId, dialogId, 2, 17);
                sc.writeBitmap(key, bitmap, false);
                sc.flush();
            }
        }
    }

    /**
     * Set the background image of the dialog from a resource.
     */
    public void setBackgroundImage(int imgResId) {
        // loadBitmap throws Resources.NotFoundException when the resource cannot be decoded.
        setBackgroundImage(loadBitmap(imgResId));
    }

    /**
     * Set the title text of the dialog.
     * 
     * @param strResId
     *            the string identifier
     */
    public void setTitle(int strResId) {
        setTitle(getResourceString(strResId));
    }

    /**
     * Set the title text of the dialog.
     * 
     * @param text
     *            the text of the title
     */
    public void setTitle(String text) {
        // Null-aware comparison: a change from null to "" counts as a change and is sent, while
        // equal strings are skipped. A null title is stored as null but sent as an empty string
        // with command 18.
        if ((title == null && text != null) || (title != null && text == null) ||
         (title != null && text != null && title.compareTo(text) != 0)) {
            title = text;
            String internTitle = title == null ? "" : title;
            Communicator sc = getCommunicator();
            if (sc != null) {
                sc.beginCommand(dialogId, dialogId, 2, 18);
                sc.writeString(internTitle, false);
                sc.flush();
            }
        }
    }

    /**
     * Set the title of the dialog with a title image. A null text is sent as an empty string.
     * 
     * @param text
     *            the title string.
     * @param titleBitmap
     *            a title image
     * @see #setTitle(String)
     */
    public void setTitle(String text, Bitmap titleBitmap) {
        // Always sends command 19, with no equality check, which is why restoreState uses this
        // variant to replay the title and its image. The title field changes even if
        // getCommunicator then throws.
        title = text;
        Communicator sc = getCommunicator();
        if (sc != null) {
            titleImageKey = cacheBitmap(titleBitmap);
            titleImage = titleBitmap;
            String t = text == null ? "" : text;
            sc.beginCommand(dialogId, dialogId, 2, 19);
            sc.writeString(t, true);
            sc.writeBitmap(titleImageKey, titleBitmap, false);
            sc.flush();
        }
    }

    /**
     * Set the title of the dialog with a title image resource.
     * 
     * @param text
     *            the title string.
     * @param resId
     *            an image resource identifier
     * @see #setTitle(String, Bitmap)
     * @see #setTitle(String)
     */
    public void setTitle(String text, int resId) {
        // loadBitmap throws for a missing or undecodable resource.
        setTitle(text, loadBitmap(resId));
    }

    /**
     * Return the string of the dialog title
     * 
     * @return the string of the dialog title
     * @see #setTitle
     */
    public String getTitle() {
        return title;
    }

    /**
     * Set the color of the title text.
     * 
     * @param color
     *            the color in 'RRGGBB' format
     */
    public void setTitleTextColor(int color) {
        // The Javadoc says RRGGBB, but the int is stored and sent as given.
        applyTitleTextColor(color, false);
    }

    /**
     * Same pattern as applyBackgroundColor: the field is cached before the communicator check, and
     * the color goes out with command 20.
     */
    private void applyTitleTextColor(int color, boolean forceUpdate) {
        if (titleTextColor != color || forceUpdate) {
            titleTextColor = color;
            Communicator sc = getCommunicator();
            if (sc != null) {
                sc.beginCommand(dialogId, dialogId, 2, 20);
                sc.writeInt(color, false);
                sc.flush();
            }
        }
    }

    /**
     * Return the dialog title text color.
     * 
     * @return the color of the title text
     * @see #setTitleTextColor
     */
    public int getTitleTextColor() {
        return titleTextColor;
    }

    /**
     * Set the title button image. Pass null to use no image.
     * 
     * @param bitmap
     *            the title button image
     */
    public void setTitleButton(Bitmap bitmap) {
        // A null bitmap sends key 0.
        applyTitleButtonImage(bitmap, false);
    }

    /**
     * Key and fields are updated before getCommunicator, so a call before onCreate still leaves
     * this image cached. When forced with an unchanged key, the bitmap is encoded and stored
     * again, and the key stays the same because it is the CRC32 of identical bytes. Sends command
     * 22.
     */
    private void applyTitleButtonImage(Bitmap bitmap, boolean forceUpdate) {
        long key = cacheBitmap(bitmap);
        if (titleButtonKey != key || forceUpdate) {
            if (key == titleButtonKey)
                key = cacheBitmap(bitmap);
            titleButtonKey = key;
            titleButtonImage = bitmap;
            Communicator sc = getCommunicator();
            if (sc != null) {
                sc.beginCommand(dialogId, dialogId, 2, 21);
                sc.writeBitmap(key, bitmap, false);
                sc.flush();
            }
        }
    }

    /**
     * Set the title button image from a resource.
     * 
     * @param imgResId
     *            the title button image resource identifier
     */
    public void setTitleButton(int imgResId) {
        setTitleButton(loadBitmap(imgResId));
    }

    /**
     * Set the action button image. Pass null to use no image.
     * 
     * @param bitmap
     *            the action button image
     */
    public void setActionButton(Bitmap bitmap) {
        // A null bitmap gives key 0.
        applyActionButtonImage(bitmap, false);
    }

    /**
     * As with the title button, the key and image are cached before getCommunicator, so a
     * pre-onCreate call throws but keeps the image for later replay. Sends command 22.
     */
    private void applyActionButtonImage(Bitmap bitmap, boolean forceUpdate) {
        long key = cacheBitmap(bitmap);
        if (actionButtonKey != key || forceUpdate) {
            actionButtonImage = bitmap;
            actionButtonKey = key;
            Communicator sc = getCommunicator();
            if (sc != null) {
                sc.beginCommand(dialogId, dialogId, 2, 22);
                sc.writeBitmap(key, bitmap, false);
                sc.flush();
            }
        }
    }

    /**
     * Set the action button image from a resource.
     * 
     * @param imgResId
     *            the action button image resource identifier
     */
    public void setActionButton(int imgResId) {
        setActionButton(loadBitmap(imgResId));
    }

    /**
     * The array must have exactly four entries, otherwise this throws. The values are copied into
     * colors before sending, so the cache never aliases the caller's array. Sends command 23 with
     * the whole array.
     */
    private void applyColors(int[] colorArray, boolean forceUpdate) {
        if (colorArray == null || (colorArray != null && colorArray.length != 4))
            throw new IllegalArgumentException("Array size of color must be 4");

        if (colors[0] != colorArray[0] || colors[1] != colorArray[1] || colors[2] != colorArray[2] ||
         colors[3] != colorArray[3] || forceUpdate) {
            System.arraycopy(colorArray, 0, colors, 0, 4);
            Communicator sc = getCommunicator();
            if (sc != null) {
                sc.beginCommand(dialogId, dialogId, 2, 23);
                sc.writeIntArray(colorArray, false);
                sc.flush();
            }
        }
    }

    /**
     * Each slot's CRC32 key is cast to int. For example, 0x80000000L becomes -2147483648, and
     * sendBitmap masks it back with 0xffffffffL to find the cache entry. changed starts true and
     * turns false when any slot's key differs from imageKeys, so !changed means at least one slot
     * differs.
     */
    private void applyImages(Bitmap[] bitmapArray, boolean forceUpdate) {
        if (bitmapArray == null || (bitmapArray != null && bitmapArray.length != 4))
            throw new IllegalArgumentException("Array size of image must be 4");

        boolean changed = true;
        Communicator sc = getCommunicator();
        int[] keys = new int[bitmapArray.length];
        int[] widths = new int[bitmapArray.length];
        int[] heights = new int[bitmapArray.length];
        int[] hasAlpha = new int[bitmapArray.length];
        for (int i = 0; i < bitmapArray.length; i++) {
            keys[i] = (int) cacheBitmap(bitmapArray[i]);
            if (bitmapArray[i] != null) {
                widths[i] = bitmapArray[i].getWidth();
                heights[i] = bitmapArray[i].getHeight();
                hasAlpha[i] = bitmapArray[i].hasAlpha() ? 1 : 0;
            } else {
                // A null slot is sent with key 0 and zero width, height and alpha flag.
                widths[i] = heights[i] = hasAlpha[i] = 0;
            }
            if (imageKeys[i] != keys[i])
                changed = false;
        }

        // The cached slots are replaced together, so imageKeys and images always describe the same
        // four bitmaps.
        if (forceUpdate || !changed) {
            for (int i = 0; i < bitmapArray.length; i++) {
                imageKeys[i] = keys[i];
                images[i] = bitmapArray[i];
            }
            if (forceUpdate) // Check the recreated keys.
                for (int i = 0; i < bitmapArray.length; i++) {
                    // Right after the copy, keys[i] equals imageKeys[i] for every slot, so on a
                    // forced replay every bitmap is encoded and stored again. Null slots stay at
                    // 0.
                    if (keys[i] == imageKeys[i]) {
                        keys[i] = (int) cacheBitmap(bitmapArray[i]);
                        imageKeys[i] = keys[i];
                    }
                }

            if (sc != null) {
                sc.beginCommand(dialogId, dialogId, 2, 24);
                sc.writeBitmaps(keys, bitmapArray, false);
                sc.flush();
            }
        }
    }

    /**
     * Set a delegate object which receives action button click events.
     * <p>
     * When the listener parameter is null, you will be unregistered.
     * 
     * @param listener
     *            The delegate object for action button click
     * @see #setTitleButtonClickListener
     * @see ScupDialog.ActionButtonClickListener#onClick
     */
    public void setActionButtonClickListener(ActionButtonClickListener listener) {
        // The listener is stored before getCommunicator, so a call before onCreate throws but
        // keeps the listener. Sends command 25 with the hashCode, or 0 to unregister. Under
        // apiVersion below 2, margins and gap are resent because scaleForButtons depends on
        // whether this listener is set.
        actionButtonClickListener = listener;
        Communicator sc = getCommunicator();
        if (sc != null) {
            sc.beginCommand(dialogId, dialogId, 2, 25);
            if (listener != null)
                sc.writeInt(listener.hashCode(), false);
            else
                sc.writeInt(0, false);
            sc.flush();
            if (apiVersion < 2) {
                for (ScupWidgetBase w : widgets)
                    w.sendMargins();
                sendLegacyGap();
            }
        }
    }

    /**
     * Set a delegate object which receives title button click events.
     * <p>
     * When the listener parameter is null, you will be unregistered.
     * 
     * @param listener
     *            The delegate object for title button click
     * @see #setActionButtonClickListener
     * @see ScupDialog.TitleButtonClickListener#onClick
     */
    public void setTitleButtonClickListener(TitleButtonClickListener listener) {
        // Sends command 26 with the hashCode, or 0 when the listener is null. Clicks are matched
        // against that hashCode in dispatchCommand command 10.
        titleButtonClickListener = listener;
        Communicator sc = getCommunicator();
        if (sc != null) {
            sc.beginCommand(dialogId, dialogId, 2, 26);
            if (listener != null)
                sc.writeInt(listener.hashCode(), false);
            else
                sc.writeInt(0, false);
            sc.flush();
        }
    }

    /**
     * Set a delegate object which is notified when an update is completed.
     * 
     * @param listener
     *            The delegate object for update complete callback
     */
    public void setUpdateCompleteListener(UpdateCompleteListener listener) {
        // Sends command 60 with the hashCode, or 0 when the listener is null. Replies come through
        // incoming command 17.
        updateCompleteListener = listener;
        Communicator sc = getCommunicator();
        if (sc != null) {
            sc.beginCommand(dialogId, dialogId, 2, 60);
            if (listener != null)
                sc.writeInt(listener.hashCode(), false);
            else
                sc.writeInt(0, false);
            sc.flush();
        }
    }

    /**
     * Masks the key to its unsigned 32-bit form, so int -1 looks up 4294967295. Header command 36
     * carries the key, type, width, height, width times two, data length and a trailing 0 byte.
     * The data then follows in command 37 chunks of at most 32640 bytes: 70000 bytes go as 32640,
     * 32640 and 4720.
     */
    private void sendBitmap(long key) {
        Communicator sc = getCommunicator();
        if (sc != null) {
            long unsignedKey = key & 0xffffffffL;
            if (bitmapCache.indexOfKey(unsignedKey) != -1) {
                BitmapEntry entry = bitmapCache.get(unsignedKey);
                if (entry == null) {
                    return;
                }
                int bitmapType = entry.getType();
                Bitmap bitmap = entry.getBitmap();
                byte[] data = entry.getData();
                Log.d(logTag, String.format("SSM Send bitmap %8x", unsignedKey));
                sc.beginCommand(dialogId, dialogId, 2, 36);
                sc.writeInt((int) unsignedKey, true);
                sc.writeByte((byte) bitmapType, true);
                sc.writeInt(bitmap.getWidth(), true);
                sc.writeInt(bitmap.getHeight(), true);
                sc.writeInt(bitmap.getWidth() * 2, true);
                sc.writeInt(data.length, true);
                sc.writeByte((byte) 0, false);
                sc.flush();

                // the encoded data is sent in chunks
                int remains = data.length;
                while (remains > 0) {
                    sc.beginCommand(dialogId, dialogId, 2, 37);
                    sc.writeInt((int) unsignedKey, true);
                    final int size = remains > 32640 ? 32640 : remains;
                    sc.writeInt(size, true);
                    // The start offset is data.length - remains. In the 70000-byte example the
                    // chunks start at 0, 32640 and 65280.
                    sc.writeBytes(data, data.length - remains, size);
                    sc.flush();
                    remains -= size;
                }
                // The entry is removed once sent, so a second request for the same key sends
                // nothing until a setter or a forced replay caches the bitmap again.
                bitmapCache.remove(unsignedKey);
            }
        }
    }

    /**
     * Null skips encoding and gives key 0. Otherwise storeBitmap returns the CRC32 key, or 0 if
     * encoding fails.
     */
    long cacheBitmap(Bitmap bitmap) {
        return bitmap == null ? 0 : storeBitmap(bitmap);
    }

    /**
     * With onlyEffective, a new list holding only created dialogs is built. Otherwise the shared
     * static list itself is returned, so changes made by the caller change dialogs. Before any
     * dialog exists, dialogs is null: the filtering branch throws and the other returns null.
     */
    static ArrayList<ScupDialog> getDialogs(boolean onlyEffective) {
        ArrayList<ScupDialog> list = new ArrayList<ScupDialog>();
        if (onlyEffective) {
            for (int i = 0; i < dialogs.size(); i++) {
                ScupDialog dialog = dialogs.get(i);
                if (dialog.isCreated())
                    list.add(dialog);
            }
        } else
            list = dialogs;

        return list;
    }

    boolean isCreated() {
        return created;
    }

    /**
     * Encodes with ScupSpiCodec using the argument 28 as given.
     */
    private long storeBitmap(Bitmap bitmap) {
        long key;
        byte[] data = ScupSpiCodec.encode(bitmap, 28);
        if (data == null) {
            Log.e(logTag, "Fail to convert Bitmap to internal format");
            key = 0;
        } else {
            // the CRC32 of the encoded data is the cache key
            CRC32 crc32 = new CRC32();
            crc32.update(data);
            key = crc32.getValue();
            // put replaces any entry under the same key, so two bitmaps whose encoded bytes match
            // share one entry and one key.
            bitmapCache.put(key, new BitmapEntry(3, bitmap, data));
        }
        return key;
    }

    /**
     * Returns the first top-level widget whose findById locates the id, not necessarily the
     * matching descendant itself. dispatchCommand then hands the command to that top-level widget.
     * Returns null when none matches.
     */
    ScupWidgetBase findWidget(int id) {
        Iterator<ScupWidgetBase> it = widgets.iterator();
        while (it.hasNext()) {
            ScupWidgetBase widget = it.next();
            if (widget.findById(id) != null)
                return widget;
        }
        return null;
    }

    /**
     * A widget is appended only if absent, so restoreState can call this for widgets already in
     * the list without duplicating them. Command 32 with the class id (as a short) and the widget
     * id is sent every time.
     */
    void addWidget(ScupWidgetBase widget) {
        Communicator sc = getCommunicator();
        if (sc != null) {
            if (widgets.indexOf(widget) == -1)
                widgets.add(widget);
            sc.beginCommand(dialogId, dialogId, 2, 32);
            sc.writeShort((short) widget.getClassId(), true);
            sc.writeShort(widget.getId(), false);
            sc.flush();
        }
    }

    /**
     * The widget leaves the local list first, so it is removed even when getCommunicator then
     * throws. Sends command 39 with the widget id.
     */
    void removeWidget(ScupWidgetBase widget) {
        widgets.remove(widget);
        Communicator sc = getCommunicator();
        if (sc != null) {
            sc.beginCommand(dialogId, dialogId, 2, 39);
            sc.writeShort(widget.getId(), false);
            sc.flush();
        }
    }

    /**
     * Set the enable of the title transparency.
     * 
     * @param enabled
     *            the enable flag
     */
    public void setTitleTransparencyEnabled(boolean enabled) {
        applyTitleTransparency(enabled, false);
    }

    /**
     * Sends command 33 with one byte, 1 for enabled and 0 for disabled.
     */
    private void applyTitleTransparency(boolean enabled, boolean forceUpdate) {
        if (titleTransparencyEnabled != enabled || forceUpdate) {
            titleTransparencyEnabled = enabled;
            byte b = (byte) (enabled ? 1 : 0);
            Communicator sc = getCommunicator();
            if (sc != null) {
                sc.beginCommand(dialogId, dialogId, 2, 33);
                sc.writeByte(b, false);
                sc.flush();
            }
        }
    }

    public boolean isTitleTransparencyEnabled() {
        return titleTransparencyEnabled;
    }

    /**
     * Set the title text size. The size must be greater than 0 and not greater than {@link #TITLE_TEXT_SIZE_MAX}.
     * 
     * @param size
     *            the text size
     * @see #setTitle
     * @see #setTitleTextColor
     */
    public void setTitleTextSize(float size) {
        applyTitleTextSize(size, false);
    };

    /**
     * Accepts sizes above 0 up to 12.5: 0 and 12.6 throw, while 12.5 passes. Legacy services get
     * command 34 with size × 1.2666197, so the default 4.63 goes out as about 5.864. Newer
     * services get command 61 with the raw size.
     */
    private void applyTitleTextSize(float size, boolean forceUpdate) {
        if (size <= 0.0f || size > TITLE_TEXT_SIZE_MAX)
            throw new IllegalArgumentException("size should be more than 0 ~ ScupDialog.TITLE_TEXT_SIZE_MAX value.");

        if (forceUpdate || titleTextSize != size) {
            titleTextSize = size;
            Communicator sc = getCommunicator();
            if (sc != null) {
                if (apiVersion < 2) {
                    sc.beginCommand(dialogId, dialogId, 2, 34);
                    sc.writeFloat(size * 1.2666197f, false);
                } else {
                    sc.beginCommand(dialogId, dialogId, 2, 61);
                    sc.writeFloat(size, false);
                }
                sc.flush();
            }
        }
    };

    /**
     * Return the title text size.
     * 
     * @see #setTitleTextSize
     */
    public float getTitleTextSize() {
        return titleTextSize;
    }

    /**
     * Set the title background color.
     * 
     * @param color
     *            The background color of the title.
     * @see #getTitleBackgroundColor
     */
    public void setTitleBackgroundColor(int color) {
        applyTitleBackgroundColor(color, false);
    }

    /**
     * Cached before the communicator check, and sent with command 35.
     */
    private void applyTitleBackgroundColor(int color, boolean forceUpdate) {
        if (titleBackgroundColor != color || forceUpdate) {
            titleBackgroundColor = color;
            Communicator sc = getCommunicator();
            if (sc != null) {
                sc.beginCommand(dialogId, dialogId, 2, 35);
                sc.writeInt(color, false);
                sc.flush();
            }
        }
    }

    /**
     * Return the title background color.
     * 
     * @return the title background color
     * @see #setTitleBackgroundColor(int)
     */
    public int getTitleBackgroundColor() {
        return titleBackgroundColor;
    }

    /**
     * Set the gap between widgets in percent.
     * 
     * @param gap
     *            The gap ratio value, from 0 to 100.
     */
    public void setWidgetGap(float gap) {
        applyWidgetGap(gap, false);
    }

    /**
     * Accepts 0 through 100 inclusive. Under apiVersion below 2 with back enabled and no action
     * listener, a gap of 10 goes out as 10 × 1.0584484 ≈ 10.584. Newer services get the raw value
     * with command 62.
     */
    void applyWidgetGap(float gap, boolean forceUpdate) {
        if (gap < 0)
            throw new IllegalArgumentException("gap can not be negative.");
        if (gap > 100)
            throw new IllegalArgumentException("gap can not be over 100%");

        if (widgetGap != gap || forceUpdate) {
            widgetGap = gap;
            Communicator sc = getCommunicator();
            if (sc != null) {
                if (apiVersion < 2) {
                    sc.beginCommand(dialogId, dialogId, 2, 38);
                    // Below apiVersion 2 the gap is sent through command 38 after scaleForButtons.
                    // This is the same command that sendLegacyGap uses.
                    sc.writeFloat(scaleForButtons(widgetGap), false);
                } else {
                    sc.beginCommand(dialogId, dialogId, 2, 62);
                    sc.writeFloat(widgetGap, false);
                }
                sc.flush();
            }
        }
    }

    /**
     * Return the space between widgets.
     * 
     * @see #setWidgetGap
     */
    public float getWidgetGap() {
        return widgetGap;
    }

    /**
     * Send the type of dialog. The low byte must be in the range 0 to 4.
     * 
     * @param type
     *            the dialog type
     */
    private void applyDialogType(int type) {
        // hibyte is the type with the low 8 bits cleared. For example, 0x0103 gives hibyte 0x100
        // and low byte 3, so it passes. 0x0200 fails the high check, and 0x0005 fails the low-byte
        // check. Sends command 40.
        int hibyte = type & ~0xff;
        if (hibyte > 0x0100 || (type & 0x00ff) < 0 || (type & 0x00ff) > 4)
            throw new IllegalArgumentException("type is invalid.");
        Communicator sc = getCommunicator();
        if (sc != null) {
            sc.beginCommand(dialogId, dialogId, 2, 40);
            sc.writeInt(type, false);
            sc.flush();
        }
    }

    /**
     * Set a delegate object which receives back key.
     * <p>
     * When the listener parameter is null, the dialog will be finished just after back key is pressed.
     * 
     * @param listener
     *            The delegate object for back key press
     * @see ScupDialog.BackPressedListener#onBackPressed
     */
    public void setBackPressedListener(BackPressedListener listener) {
        // Sends command 41. With no listener, dispatchCommand finishes the dialog when back is
        // pressed.
        backPressedListener = listener;
        Communicator sc = getCommunicator();
        if (sc != null) {
            sc.beginCommand(dialogId, dialogId, 2, 41);
            if (listener != null)
                sc.writeInt(listener.hashCode(), false);
            else
                sc.writeInt(0, false);
            sc.flush();
        }
    }

    /**
     * Set a delegate object which is notified when the LCD state changes.
     * 
     * @param listener
     *            The delegate object for LCD state changes
     */
    public void setLcdStateChangedListener(LcdStateChangedListener listener) {
        // Sends command 42 with the hashCode, or 0 when the listener is null. Incoming command 20
        // is matched against it.
        lcdStateListener = listener;
        Communicator sc = getCommunicator();
        if (sc != null) {
            sc.beginCommand(dialogId, dialogId, 2, 42);
            if (listener != null)
                sc.writeInt(listener.hashCode(), false);
            else
                sc.writeInt(0, false);
            sc.flush();
        }
    }

    public void setGestureListener(GestureListener listener) {
        // Sends command 48 with the hashCode, or 0 when the listener is null. Incoming command 4
        // is matched against it.
        gestureListener = listener;
        Communicator sc = getCommunicator();
        if (sc != null) {
            sc.beginCommand(dialogId, dialogId, 2,
             48);
            if (listener != null)
                sc.writeInt(listener.hashCode(), false);
            else
                sc.writeInt(0, false);
            sc.flush();
        }
    }

    /**
     * Called from dispatchCommand command 20. lcdOn is true for any nonzero state byte.
     */
    public interface LcdStateChangedListener {
        void onLcdStateChanged(ScupDialog dialog, boolean lcdOn);
    }

    /**
     * Set the enable of the back key press action.
     * <p>
     * The initial value of backEnabled property is true.
     * 
     * @param enabledFlag
     *            the enable flag
     * @see #isBackEnabled
     */
    public void setBackEnabled(boolean enabledFlag) {
        applyBackEnabled(enabledFlag, false);
    }

    private void applyBackEnabled(boolean enabledFlag, boolean forceUpdate) {
        if (forceUpdate || backEnabled != enabledFlag) {
            backEnabled = enabledFlag;
            Communicator sc = getCommunicator();
            if (sc != null) {
                // Sent with command 49 as one byte, 1 for enabled and 0 for disabled.
                int type = enabledFlag ? 1 : 0;
                sc.beginCommand(dialogId, dialogId, 2, 49);
                sc.writeByte((byte) type, false);
                sc.flush();
            }
            // backEnabled is one of the inputs to scaleForButtons, so under apiVersion below 2 the
            // margins and gap are sent again after it changes.
            if (apiVersion < 2) {
                for (ScupWidgetBase w : widgets)
                    w.sendMargins();
                sendLegacyGap();
            }
        }
    }

    public boolean isBackEnabled() {
        return backEnabled;
    }

    /**
     * Set the border color of title
     * 
     * @param color
     *            the band color
     * @see #getTitleBorderColor
     */
    public void setTitleBorderColor(int color) {
        applyTitleBorderColor(color, false);
    }

    /**
     * Sends command 50 with the color. Like the other colors, it is cached before the communicator
     * check.
     */
    private void applyTitleBorderColor(int color, boolean forceUpdate) {
        if (forceUpdate || titleBorderColor != color) {
            titleBorderColor = color;
            Communicator sc = getCommunicator();
            if (sc != null) {
                sc.beginCommand(dialogId, dialogId, 2, 50);
                sc.writeInt(color, false);
                sc.flush();
            }
        }
    }

    /**
     * Return the color of the title border
     * 
     * @return The color of the title border
     * @see #setTitleBorderColor
     */
    public int getTitleBorderColor() {
        return titleBorderColor;
    }

    /**
     * Set the title border width, from 0 to 50.
     * 
     * @param width
     *            the width of band
     * @see #getTitleBorderWidth
     */
    public void setTitleBorderWidth(float width) {
        applyTitleBorderWidth(width, false);
    }

    /**
     * Accepts 0 through 50 inclusive. Legacy services get command 51 with the width scaled by the
     * same 1.2666197 factor as the title text size. Newer services get command 63 with the raw
     * width.
     */
    private void applyTitleBorderWidth(float width, boolean forceUpdate) {
        if (width < 0 || width > 50)
            throw new IllegalArgumentException("width can not be negative or greater than 50.");

        if (forceUpdate || titleBorderWidth != width) {
            titleBorderWidth = width;
            Communicator sc = getCommunicator();
            if (sc != null) {
                if (apiVersion < 2) {
                    sc.beginCommand(dialogId, dialogId, 2, 51);
                    sc.writeFloat(titleBorderWidth * 1.2666197f, false);
                } else {
                    sc.beginCommand(dialogId, dialogId, 2, 63);
                    sc.writeFloat(titleBorderWidth, false);
                }
                sc.flush();
            }
        }
    }

    /**
     * Return the title border width.
     * 
     * @return the title border width
     * @see #setTitleBorderWidth
     */
    public float getTitleBorderWidth() {
        return titleBorderWidth;
    }

    /**
     * Set the title border style
     * 
     * @param type
     *            the title border type
     * @see ScupDialog
     * @see #getTitleBorderStyle
     */
    public void setTitleBorderStyle(int type) {
        applyTitleBorderStyle(type, false);
    }

    /**
     * Accepts 0 through 4, because TITLE_BORDER_MAX is exclusive, so 5 throws. Sends command 52.
     */
    private void applyTitleBorderStyle(int type, boolean forceUpdate) {
        if (type < 0 || type >= TITLE_BORDER_MAX)
            throw new IllegalArgumentException("Not support style type - " + type);

        if (forceUpdate || titleBorderStyle != type) {
            titleBorderStyle = type;
            Communicator sc = getCommunicator();
            if (sc != null) {
                sc.beginCommand(dialogId, dialogId, 2, 52);
                sc.writeInt(type, false);
                sc.flush();
            }
        }
    }

    /**
     * Return the title border type.
     * 
     * @see #setTitleBorderStyle
     */
    public int getTitleBorderStyle() {
        return titleBorderStyle;
    }

    /**
     * Show a popup message for a short or long time.
     * 
     * @param duration
     *            The parameter is either {@link #TOAST_DURATION_LONG} or {@link #TOAST_DURATION_SHORT}.
     * @param message
     *            the short-lived message
     * @see #TOAST_DURATION_SHORT
     * @see #TOAST_DURATION_LONG
     */
    public void showToast(String message, int duration) {
        // Only 0 (short) and 1 (long) are accepted, and a null message throws. Sends command 30
        // with the message and then the duration byte.
        if (duration != TOAST_DURATION_LONG && duration != TOAST_DURATION_SHORT)
            throw new IllegalArgumentException(
             "duration is not either TOAST_DURATION_LONG or TOAST_DURATION_SHOW");

        if (message == null)
            throw new IllegalArgumentException("Toast message can not be null");

        Communicator sc = getCommunicator();
        if (sc != null) {
            sc.beginCommand(dialogId, dialogId, 2, 30);
            sc.writeString(message, true);
            sc.writeByte((byte) duration, false);
            sc.flush();
        }
    }

    /**
     * Set the alignment of the widgets.
     * 
     * @param align
     *            #WIDGET_ALIGN_NONE <br>
     *            #WIDGET_ALIGN_HORIZONTAL_CENTER <br>
     *            #WIDGET_ALIGN_VERTICAL_CENTER <br>
     *            or both centers combined
     * @see ScupDialog
     * @see ScupButton
     */
    public void setWidgetAlignment(int align) {
        applyWidgetAlignment(align, false);
    }

    /**
     * Accepts 0, 1, 2 and 3, where 3 is horizontal and vertical center together (2 | 1).
     * getCommunicator runs before the equality check, so even an unchanged value throws before
     * onCreate. Sends command 53.
     */
    private void applyWidgetAlignment(int align, boolean forceUpdate) {
        if (align != WIDGET_ALIGN_NONE && align != WIDGET_ALIGN_HORIZONTAL_CENTER &&
         align != WIDGET_ALIGN_VERTICAL_CENTER && align != 3)
            throw new IllegalArgumentException("align is invalid.");
        Communicator sc = getCommunicator();
        if (widgetAlignment != align || forceUpdate) {
            widgetAlignment = align;
            if (sc != null) {
                sc.beginCommand(dialogId, dialogId, 2, 53);
                sc.writeInt(align, false);
                sc.flush();
            }
        }
    }

    public int getWidgetAlignment() {
        return widgetAlignment;
    }

    /**
     * Does nothing until created. Every property is replayed with forceUpdate, so values equal to
     * the cache still go out, and the listener setters always send. The legacy margin and gap
     * resends come through the listener and back-enabled calls. Widgets come last, each re-added
     * and then told to resend its own state.
     */
    void restoreState() {
        if (!created)
            return;

        applyTitleTransparency(titleTransparencyEnabled, true);
        applyTitleTextSize(titleTextSize, true);
        applyBackgroundColor(backgroundColor, true);
        applyBackgroundImage(backgroundImage, true);
        setTitle(title, titleImage);
        applyTitleTextColor(titleTextColor, true);
        applyWidgetGap(widgetGap, true);
        applyActionButtonImage(actionButtonImage, true);
        applyTitleButtonImage(titleButtonImage, true);

        applyColors(colors, true);
        applyImages(images, true);

        setActionButtonClickListener(actionButtonClickListener);
        setTitleButtonClickListener(titleButtonClickListener);

        setBackPressedListener(backPressedListener);
        setGestureListener(gestureListener);
        setUpdateCompleteListener(updateCompleteListener);
        setLcdStateChangedListener(lcdStateListener);

        applyBackEnabled(backEnabled, true);

        applyTitleBorderColor(titleBorderColor, true);
        applyTitleBorderWidth(titleBorderWidth, true);
        applyTitleBorderStyle(titleBorderStyle, true);
        applyWidgetAlignment(widgetAlignment, true);
        applyTitleBackgroundColor(titleBackgroundColor, true);

        sendWidgetState(widgetState);

        // restore widget hierarchy and then send widget states.
        for (ScupWidgetBase w : widgets) {
            addWidget(w);
            w.resendState();
        }

        Log.i(logTag, "Dialog recovery is completed");
        // Completion command 3 goes out after everything else, so the service sees the whole
        // replay before the recovery is marked complete.
        communicator.beginCommand(dialogId, dialogId, 2, 3);
        communicator.flush();
    }

    /**
     * Sends the cached widgetState, last received through command 21, with command 43.
     */
    private void sendWidgetState(int state) {
        Communicator sc = getCommunicator();
        if (sc != null) {
            sc.beginCommand(dialogId, dialogId, 2, 43);
            sc.writeInt(widgetState, false);
            sc.flush();
        }
    }

    /**
     * 0 until incoming command 16 arrives. The same holds for the other three screen getters.
     */
    public float getScreenWidth() {
        return screenWidth;
    }

    public float getScreenHeight() {
        return screenHeight;
    }

    public int getScreenWidthPixel() {
        return screenWidthPixel;
    }

    public int getScreenHeightPixel() {
        return screenHeightPixel;
    }

    /**
     * Hook called from incoming command 16 only once created is true, and only when all five
     * screen values parsed. It does nothing by default.
     */
    protected void onScreenChanged(float width, float height, int widthPixel, int heightPixel) {

    }

    // The factor depends on how many of back button and action button listener are present.
    float scaleForButtons(float gap) {
        // type counts back enabled (1) plus an action listener set (1). 0 gives ×1.2402318, 1
        // gives ×1.0584484 and 2 gives ×0.876665. For example, gap 20 with both set gives 17.5333.
        int type = 0;
        if (backEnabled)
            type = 1;
        if (actionButtonClickListener != null)
            type++;
        switch (type) {
            case 0:
                return gap * 1.2402318f;
            case 2:
                return gap * 0.876665f;
            default:
                return gap * 1.0584484f;
        }
    }

    /**
     * Called when the dialog is created and whenever backEnabled or the action listener changes
     * under apiVersion below 2. It sends the scaled gap with command 38.
     */
    void sendLegacyGap() {
        Communicator sc = getCommunicator();
        if (sc != null) {
            sc.beginCommand(dialogId, dialogId, 2, 38);
            sc.writeFloat(scaleForButtons(widgetGap), false);
            sc.flush();
        }
    }

    /**
     * Non-radio widgets are ignored. Only radios held directly in the widgets list are scanned,
     * and each other one in the same group that is checked gets unchecked.
     */
    void uncheckOtherRadios(ScupWidgetBase radio) {
        if (!(radio instanceof ScupRadioButton))
            return;

        int groupId = ((ScupRadioButton) radio).getGroupId();
        for (ScupWidgetBase w : widgets) {
            if ((w instanceof ScupRadioButton) && (w != radio)) {
                ScupRadioButton rb = (ScupRadioButton) w;
                if (rb.getGroupId() == groupId)
                    if (rb.isChecked())
                        rb.uncheck();
            }
        }
    }

    /**
     * Get the platform version
     * 
     * @return the API version reported by the service.
     */
    int getApiVersion() {
        // 0 until onCreate has read it, and it stays 0 if the service answered with something
        // non-numeric.
        return apiVersion;
    }

    // Value type codes: 1 byte, 3 int, 5 float, 7 string.
    int dispatchCommand(int id, int classId, int cmd, ByteBuffer buffer, int offset) {
        // The return value is the offset just past the values consumed, so the caller can go on
        // parsing the buffer. On a type mismatch only the one type byte is skipped. Commands for
        // any other id, or with classId other than 2, go to the matching widget.
        if (id == getId() && classId == 2) {
            // Each value is a type byte followed by its data: 4 bytes for an int or float, 1 for a
            // byte, and for a string two bytes per char plus two. In command 11, offset points at
            // type byte 3, ++offset moves onto the int, and += 4 leaves it past the int, 5 bytes
            // in all.
            switch (cmd) {
                case 11: // bitmap request
                    if (Communicator.readType(buffer, offset) != 3) {
                        Log.e(logTag, "Command interpreter error. " + classId + ", " + cmd);
                        offset++;
                    } else {
                        int key = Communicator.readInt(buffer, ++offset);
                        offset += 4;
                        // The int key may be negative, and sendBitmap masks it back to the
                        // unsigned cache key.
                        sendBitmap(key);
                    }
                    break;
                case 22: // resource shortage
                    if (Communicator.readType(buffer, offset) != 3) {
                        Log.e(logTag, "Command interpreter error. " + classId + ", " + cmd);
                        offset++;
                    } else {
                        int key = Communicator.readInt(buffer, ++offset);
                        offset += 4;
                        // The key is masked the same way as in sendBitmap so it matches the
                        // unsigned long keys in bitmapCache. The hook receives the source bitmap,
                        // not the encoded bytes.
                        BitmapEntry entry = bitmapCache.get(key & 0xffffffffL);
                        if (entry != null)
                            onResourceShortage(entry.getBitmap());
                    }
                    break;
                case 2: // action button clicked
                    // With no listener set, nothing is consumed and offset comes back unchanged.
                    if (actionButtonClickListener == null)
                        Log.e(logTag, "Invalid command. Dialog button listener is not set.");
                    else if (Communicator.readType(buffer, offset) != 3) {
                        Log.e(logTag, "Command interpreter error. " + classId + ", " + cmd);
                        offset++;
                    } else {
                        int lId = Communicator.readInt(buffer, ++offset);
                        offset += 4;

                        if (Communicator.readType(buffer, offset) != 1) {
                            Log.e(logTag, "Command interpreter error. " + classId + ", " + cmd);
                            offset++;
                        } else {
                            byte bId = Communicator.readByte(buffer, ++offset);
                            offset++;
                            // Both the listener hashCode and a button byte of 0 must match before
                            // onClick runs.
                            if (actionButtonClickListener.hashCode() == lId && bId == 0)
                                actionButtonClickListener.onClick(this);
                            else
                                Log.i(logTag,
                                 "ScupDialog : Button Click Listener : Id isn't equal. " +
                                  actionButtonClickListener.hashCode() + "/" + lId);
                        }
                    }
                    break;
                case 10: // title button clicked
                    if (titleButtonClickListener == null)
                        Log.e(logTag, "Invalid command. Dialog button listener is not set.");
                    else if (Communicator.readType(buffer, offset) != 3) {
                        Log.e(logTag, "Command interpreter error. " + classId + ", " + cmd);
                        offset++;
                    } else {
                        int lId = Communicator.readInt(buffer, ++offset);
                        offset += 4;

                        if (Communicator.readType(buffer, offset) != 1) {
                            Log.e(logTag, "Command interpreter error. " + classId + ", " + cmd);
                            offset++;
                        } else {
                            byte bId = Communicator.readByte(buffer, ++offset);
                            offset++;
                            if (titleButtonClickListener.hashCode() == lId && bId == 0)
                                titleButtonClickListener.onClick(this);
                            else
                                Log.i(logTag,
                                 "ScupDialog : Button Click Listener : Id isn't equal. " +
                                  titleButtonClickListener.hashCode() + "/" + lId);
                        }
                    }
                    break;
                case 21: // widget state changed
                    if (Communicator.readType(buffer, offset) != 3) {
                        Log.e(logTag, "Command interpreter error. " + classId + ", " + cmd);
                        offset++;
                    } else {
                        // Only stored here. restoreState sends it back with command 43.
                        widgetState = Communicator.readInt(buffer, ++offset);
                        offset += 4;
                    }
                    break;
                case 20: // LCD state changed
                    if (Communicator.readType(buffer, offset) != 3) {
                        Log.e(logTag, "Command interpreter error. " + classId + ", " + cmd);
                        offset++;
                    } else {
                        int lId = Communicator.readInt(buffer, ++offset);
                        offset += 4;

                        if (Communicator.readType(buffer, offset) != 1) {
                            Log.e(logTag, "Command interpreter error. " + classId + ", " + cmd);
                            offset++;
                        } else {
                            byte bId = Communicator.readByte(buffer, ++offset);
                            offset++;
                            // With no LCD listener the two values are still consumed and simply
                            // dropped.
                            if ((lcdStateListener != null)) {
                                if (lcdStateListener.hashCode() == lId) {
                                    boolean lcdOn = (bId == 0) ? false : true;
                                    lcdStateListener.onLcdStateChanged(this, lcdOn);
                                } else {
                                    Log.i(logTag,
                                     "ScupDialog : Lcd State Listener : Id isn't equal. " +
                                      lcdStateListener.hashCode() + "/" + lId);
                                }
                            }
                        }
                    }
                    break;
                case 3: // back pressed
                    if (Communicator.readType(buffer, offset) != 3) {
                        Log.e(logTag, "Command interpreter error. " + classId + ", " + cmd);
                        offset++;
                    } else {
                        int lId = Communicator.readInt(buffer, ++offset);
                        offset += 4;

                        if (Communicator.readType(buffer, offset) != 1) {
                            Log.e(logTag, "Command interpreter error. " + classId + ", " + cmd);
                            offset++;
                        } else {
                            byte bId = Communicator.readByte(buffer, ++offset);
                            offset++;
                            // With no back listener the dialog finishes, whatever id and byte
                            // arrived, which also sends removal command 1.
                            if ((backPressedListener == null))
                                finish();
                            else if (backPressedListener.hashCode() == lId && bId == 0)
                                backPressedListener.onBackPressed(this);
                            else
                                Log.i(logTag,
                                 "ScupDialog : State Back Listener : Id isn't equal. " +
                                  backPressedListener.hashCode() + "/" + lId);
                        }
                    }
                    break;
                case 4: // gesture
                    if (gestureListener == null)
                        Log.e(logTag, "Invalid command. Dialog state listener is not set.");
                    else if (Communicator.readType(buffer, offset) != 3) {
                        Log.e(logTag, "Command interpreter error. " + classId + ", " + cmd);
                        offset++;
                    } else {
                        int lId = Communicator.readInt(buffer, ++offset);
                        offset += 4;

                        if (Communicator.readType(buffer, offset) != 1) {
                            Log.e(logTag, "Command interpreter error. " + classId + ", " + cmd);
                            offset++;
                        } else {
                            byte bId = Communicator.readByte(buffer, ++offset);
                            offset++;
                            // Button byte 0 reads two ints and discards them, only to move offset
                            // past them. Byte 1 reads the two floats for a single tap, and byte 2
                            // for a double tap.
                            if (gestureListener.hashCode() == lId && bId == 0) {
                                if (Communicator.readType(buffer, offset) != 3) {
                                    Log.e(logTag, "Command interpreter error. " + classId + ", " + cmd);
                                    offset++;
                                } else {
                                    Communicator.readInt(buffer, ++offset);
                                    offset += 4;
                                    if (Communicator.readType(buffer, offset) != 3) {
                                        Log.e(logTag, "Command interpreter error. " + classId + ", " + cmd);
                                        offset++;
                                    } else {
                                        Communicator.readInt(buffer, ++offset);
                                        offset += 4;
                                    }
                                }
                            } else if (gestureListener.hashCode() == lId && bId == 1) {
                                if (Communicator.readType(buffer, offset) != 5) {
                                    Log.e(logTag, "Command interpreter error. " + classId + ", " + cmd);
                                    offset++;
                                } else {
                                    float x = Communicator.readFloat(buffer, ++offset);
                                    offset += 4;
                                    if (Communicator.readType(buffer, offset) != 5) {
                                        Log.e(logTag, "Command interpreter error. " + classId + ", " + cmd);
                                        offset++;
                                    } else {
                                        float y = Communicator.readFloat(buffer, ++offset);
                                        offset += 4;
                                        gestureListener.onSingleTap(this, x, y);
                                    }
                                }
                            } else if (gestureListener.hashCode() == lId && bId == 2) {
                                if (Communicator.readType(buffer, offset) != 5) {
                                    Log.e(logTag, "Command interpreter error. " + classId + ", " + cmd);
                                    offset++;
                                } else {
                                    float x = Communicator.readFloat(buffer, ++offset);
                                    offset += 4;
                                    if (Communicator.readType(buffer, offset) != 5) {
                                        Log.e(logTag, "Command interpreter error. " + classId + ", " + cmd);
                                        offset++;
                                    } else {
                                        float y = Communicator.readFloat(buffer, ++offset);
                                        offset += 4;
                                        gestureListener.onDoubleTap(this, x, y);
                                    }
                                }
                            } else
                                Log.i(logTag,
                                 "ScupDialog : Gesture Listener : Id isn't equal. " +
                                  gestureListener.hashCode() + "/" + lId);
                        }
                    }
                    break;

                case 17: // update complete
                    if (updateCompleteListener == null)
                        Log.e(logTag, "Invalid command. Dialog state listener is not set.");
                    else if (Communicator.readType(buffer, offset) != 3) {
                        Log.e(logTag, "Command interpreter error. " + classId + ", " + cmd);
                        offset++;
                    } else {
                        int lId = Communicator.readInt(buffer, ++offset);
                        offset += 4;

                        if (Communicator.readType(buffer, offset) != 1) {
                            Log.e(logTag, "Command interpreter error. " + classId + ", " + cmd);
                            offset++;
                        } else {
                            byte bId = Communicator.readByte(buffer, ++offset);
                            offset++;
                            if (updateCompleteListener.hashCode() == lId && bId == 0) {
                                if (Communicator.readType(buffer, offset) != 7) {
                                    Log.e(logTag, "Command interpreter error. " + classId + ", " + cmd);
                                    offset++;
                                } else {
                                    String tag = Communicator.readString(buffer, ++offset);
                                    // For example, tag "done" advances offset by 4 × 2 + 2 = 10
                                    // bytes past the type byte.
                                    offset += tag.length() * 2 + 2;
                                    updateCompleteListener.onUpdateComplete(this, tag);
                                }
                            } else
                                Log.i(logTag,
                                 "ScupDialog : Update Complete Listener : Id isn't equal. " +
                                 updateCompleteListener.hashCode() + "/" + lId);
                        }
                    }
                    break;
                case 19: // back button position

                    try {
                        boolean bLeft = false;
                        if (Communicator.readType(buffer, offset) != 1) {
                            Log.e(logTag, "Command interpreter error. " + classId + ", " + cmd);
                            offset++;
                        } else {
                            byte backMode = Communicator.readByte(buffer, ++offset);
                            offset++;
                            // Only back mode 0 carries a position byte, which is only logged:
                            // nonzero means left. Other modes consume nothing further.
                            switch (backMode) {
                                case 0:
                                    if (Communicator.readType(buffer, offset) != 1) {
                                        Log.e(logTag, "Command interpreter error. " + classId + ", " + cmd);
                                        offset++;
                                    } else {
                                        byte bLeftPosition = Communicator.readByte(buffer, ++offset);
                                        if (bLeftPosition != 0)
                                            bLeft = true;
                                        offset++;

                                        if (bLeft)
                                            Log.d(logTag, "Debug Command : Back button oosition is LEFT");
                                        else
                                            Log.d(logTag, "Debug Command : Back button oosition is RIGHT");

                                    }
                            }

                        }
                    } catch (Exception e) {
                        Log.d(logTag, "Error while printing received log");
                        e.printStackTrace();
                    }

                    break;
                case 15: // print log

                    try {
                        // Log level byte 0 logs as error, 1 as warning, and anything else as
                        // debug, using the tag and text from the payload.
                        if (Communicator.readType(buffer, offset) != 1) {
                            Log.e(logTag, "Command interpreter error. " + classId + ", " + cmd);
                            offset++;
                        } else {
                            byte bLogLevel = Communicator.readByte(buffer, ++offset);
                            offset++;
                            if (Communicator.readType(buffer, offset) != 7) {
                                Log.e(logTag, "Command interpreter error. " + classId + ", " + cmd);
                                offset++;
                            } else {
                                String tag = Communicator.readString(buffer, ++offset);
                                offset += tag.length() * 2 + 2;
                                if (Communicator.readType(buffer, offset) != 7) {
                                    Log.e(logTag, "Command interpreter error. " + classId + ", " + cmd);
                                    offset++;
                                } else {
                                    String description = Communicator.readString(buffer, ++offset);
                                    offset += description.length() * 2 + 2;

                                    switch (bLogLevel) {
                                        case 0:
                                            Log.e(tag, description);
                                            break;
                                        case 1:
                                            Log.w(tag, description);
                                            break;
                                        default:
                                            Log.d(tag, description);
                                            break;
                                    }
                                }
                            }

                        }
                    } catch (Exception e) {
                        Log.d(logTag, "Error while printing received log");
                        e.printStackTrace();
                    }

                    break;
                case 16: // screen info

                    try {
                        // Reads three floats (width, height, density) and then two ints (pixel
                        // width and height). Each break on a mismatch leaves the whole switch, so
                        // fields already read stay updated and onScreenChanged is skipped.
                        // screenDensity is stored but not passed to the hook.
                        if (Communicator.readType(buffer, offset) != 5) {
                            Log.e(logTag, "Command interpreter error. " + classId + ", " + cmd);
                            offset++;
                            break;
                        } else {
                            screenWidth = Communicator.readFloat(buffer, ++offset);
                            offset += 4;
                            if (Communicator.readType(buffer, offset) != 5) {
                                Log.e(logTag, "Command interpreter error. " + classId + ", " + cmd);
                                offset++;
                                break;
                            } else {
                                screenHeight = Communicator.readFloat(buffer, ++offset);
                                offset += 4;
                                if (Communicator.readType(buffer, offset) != 5) {
                                    Log.e(logTag, "Command interpreter error. " + classId + ", " + cmd);
                                    offset++;
                                    break;
                                } else {
                                    screenDensity = Communicator.readFloat(buffer, ++offset);
                                    offset += 4;
                                    if (Communicator.readType(buffer, offset) != 3) {
                                        Log.e(logTag, "Command interpreter error. " + classId + ", " + cmd);
                                        offset++;
                                        break;
                                    } else {
                                        screenWidthPixel = Communicator.readInt(buffer, ++offset);
                                        offset += 4;
                                        if (Communicator.readType(buffer, offset) != 3) {
                                            Log.e(logTag, "Command interpreter error. " + classId + ", " + cmd);
                                            offset++;
                                            break;
                                        } else {
                                            screenHeightPixel = Communicator.readInt(buffer, ++offset);
                                            offset += 4;
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.d(logTag, "Error while printing received log");
                        e.printStackTrace();
                    }

                    if (created) {
                        onScreenChanged(screenWidth, screenHeight, screenWidthPixel, screenHeightPixel);
                    }

                    break;
                case 13: // capture data chunk
                    if (Communicator.readType(buffer, offset) != 3) {
                        Log.e(logTag, "Command interpreter error. " + classId + ", " + cmd);
                        offset++;
                    } else {
                        // remains is the number of bytes still to come after this chunk. A chunk
                        // is accepted only if the buffer's remaining space equals size plus
                        // remains. For 110592 bytes sent as 32640, 32640, 32640 and 12672, remains
                        // runs 77952, 45312, 12672 and 0, and each check holds.
                        int remains = Communicator.readInt(buffer, ++offset);
                        offset += 4;
                        if (Communicator.readType(buffer, offset) != 3) {
                            Log.e(logTag, "Command interpreter error. " + classId + ", " + cmd);
                            offset++;
                        } else {
                            int size = Communicator.readInt(buffer, ++offset);
                            offset += 4;
                            if (captureBuffer.remaining() != size + remains) {
                                ((Buffer) captureBuffer).rewind();
                            } else {
                                // Copies straight from the incoming buffer's backing array,
                                // starting at the current offset.
                                captureBuffer.put(buffer.array(), offset, size);
                                if (remains == 0) {
                                    ((Buffer) captureBuffer).flip();
                                    // The bitmap size comes from the pixel sizes received through
                                    // command 16, in RGB_565 format.
                                    Bitmap bitmap = Bitmap.createBitmap(screenWidthPixel, screenHeightPixel,
                                     Bitmap.Config.RGB_565);
                                    bitmap.copyPixelsFromBuffer(captureBuffer);
                                    ((Buffer) captureBuffer).rewind();
                                    if (captureListener != null) {
                                        captureListener.onCapture(this, bitmap);
                                        captureListener = null;
                                    }
                                }
                                // Only an accepted chunk moves offset past its data.
                                offset += size;
                            }
                        }
                    }
                    break;
                default:
                    break;

            }
        } else { // cmd is dispatched to a widget
            // Anything not addressed to this dialog goes to the top-level widget that contains the
            // id. If none does, offset comes back unchanged.
            ScupWidgetBase widget = findWidget(id);
            if (widget != null) {
                offset = widget.handleCommand(id, classId, cmd, buffer, offset);
            }
        }
        return offset;
    }

    /**
     * Hook called from incoming command 22 with the bitmap whose key the service named. By default
     * it only logs.
     */
    protected void onResourceShortage(Bitmap bitmap) {
        Log.e(logTag, "Resource is not enough");
    }

    /**
     * Each dialog has its own listener instance, attached in init when the communicator is new or
     * not yet ready. Only onReady does work, and the other callbacks return 0.
     */
    private final Communicator.ClientListener commandCallback = new Communicator.ClientListener() {
        @Override
        public int onConnected() {
           return 0;
        }

        @Override
        public int onReady() {
            // Each dialog constructed while the shared communicator is not ready attaches its own
            // listener (see init), so onReady registers every such dialog.
            registerDialog();
            return 0;
        }

        @Override
        public int onDisconnected() {
            return 0;
        }
    };
}
