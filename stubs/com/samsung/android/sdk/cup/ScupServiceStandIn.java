/*
 * Stand-in for the Gear Fit Manager's ScupService on the phone and for the Gear Fit's screen.
 * It is not the real service: it keeps the app's callback, records every command the app sends,
 * answers a dialog's registration and a capture request as the Gear would, answers the SDK's
 * queries from its settings, and sends the wearer's taps and the service's requests to the app.
 * It lives in the SDK's package because Packet is package-private.
 */
package com.samsung.android.sdk.cup;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.RemoteException;

import org.robolectric.shadows.ShadowBuild;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScupServiceStandIn extends IcupIPCInterface.Stub {
    public static final String ACTION = "com.samsung.android.sdk.cup.ScupService";
    public static final ComponentName COMPONENT = new ComponentName(
            "com.samsung.android.sdk.cup.standin", "com.samsung.android.sdk.cup.standin.ScupService");

    /** The screen, horizontal by default: a width below 10 counts as vertical. */
    public float screenWidth = 27f;
    public float screenHeight = 8f;
    public float screenDensity = 16f;
    public int screenWidthPixel = 432;
    public int screenHeightPixel = 128;

    /** What queryString answers. */
    public final Map<String, String> queries = new HashMap<String, String>();

    private IcupIPCCallback callback;
    private final List<Command> commands = new ArrayList<Command>();
    private final List<Integer> packetTypes = new ArrayList<Integer>();
    private final List<Short> dialogs = new ArrayList<Short>();

    public ScupServiceStandIn() {
        queries.put("VERSIONCODE", "2");
        queries.put("MAJORVERSION", "1");
        queries.put("MINORVERSION", "2");
        queries.put("PATCHVERSION", "0");
        queries.put("DIALOGSIZELIMIT", "204800");
    }

    /**
     * Does the host's part under Robolectric: the phone is a Samsung one, the package manager knows
     * the service and its action, and binding it hands this stand-in's binder. The SDK's shared
     * state starts afresh, as in a new process.
     */
    public static ScupServiceStandIn install(Application application) {
        ShadowBuild.setManufacturer("samsung");
        shadowOf(application.getPackageManager()).addServiceIfNotPresent(COMPONENT);
        shadowOf(application.getPackageManager()).addIntentFilterForService(COMPONENT,
                new IntentFilter(ACTION));
        ScupServiceStandIn standIn = new ScupServiceStandIn();
        shadowOf(application).setComponentNameAndServiceForBindService(COMPONENT, standIn);
        clear(ScupDialog.class, "dialogs");
        clear(ScupDialog.class, "communicator");
        clear(CommunicatorFactory.class, "instance");
        return standIn;
    }

    private static void clear(Class<?> owner, String staticField) {
        try {
            Field field = owner.getDeclaredField(staticField);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setVertical() {
        screenWidth = 8f;
        screenHeight = 27f;
        screenWidthPixel = 128;
        screenHeightPixel = 432;
    }

    @Override
    public void registerCallback(IcupIPCCallback callback, String packageName) throws RemoteException {
        this.callback = callback;
        if (callback != null)
            callback.onPacket(new Packet(-2147483647, null, 0));
    }

    @Override
    public int sendPacket(Packet packet) throws RemoteException {
        if (packet.getType() != 0) {
            packetTypes.add(packet.getType());
            return 1;
        }
        Command command = new Command(packet.getData());
        commands.add(command);
        if (command.classId == 2 && (command.commandId == 4 || command.commandId == 0)) {
            dialogs.add(command.dialogId);
            send(command.dialogId, command.dialogId, 2, 16, screenWidth, screenHeight, screenDensity,
                    screenWidthPixel, screenHeightPixel);
            send(command.dialogId, command.dialogId, 2, 5);
        } else if (command.classId == 2 && command.commandId == 1) {
            dialogs.remove((Short) command.dialogId);
        } else if (command.classId == 2 && command.commandId == 55) {
            sendFrame(command.dialogId);
        }
        return 1;
    }

    @Override
    public String queryString(String query) {
        return queries.get(query);
    }

    /** A blank frame of the screen's pixels in RGB 565, in chunks of at most 32640 bytes. */
    public void sendFrame(short dialogId) throws RemoteException {
        int remains = screenWidthPixel * screenHeightPixel * 2;
        while (remains > 0) {
            int size = Math.min(remains, 32640);
            remains -= size;
            send(dialogId, dialogId, 2, 13, remains, size, new byte[size]);
        }
    }

    /**
     * Sends a command from the Gear to the app: the wearer's taps and the service's requests.
     * Values are Byte, Short, Integer, Float or String, each behind its tag; a byte[] goes raw.
     */
    public void send(short dialogId, short widgetId, int classId, int commandId, Object... values)
            throws RemoteException {
        ByteBuffer data = ByteBuffer.allocate(256 + 2 * 32640).order(ByteOrder.LITTLE_ENDIAN);
        data.putShort(dialogId).putShort(widgetId).put((byte) classId).put((byte) commandId);
        for (int i = 0; i < values.length; i++) {
            int more = i < values.length - 1 ? 0x10 : 0;
            Object value = values[i];
            if (value instanceof byte[]) {
                data.put((byte[]) value);
            } else if (value instanceof Byte) {
                data.put((byte) (0xc1 | more)).put((Byte) value);
            } else if (value instanceof Short) {
                data.put((byte) (0xc2 | more)).putShort((Short) value);
            } else if (value instanceof Integer) {
                data.put((byte) (0xc3 | more)).putInt((Integer) value);
            } else if (value instanceof Float) {
                data.put((byte) (0xc5 | more)).putFloat((Float) value);
            } else {
                String text = (String) value;
                data.put((byte) (0xc7 | more)).putShort((short) text.length())
                        .put(text.getBytes(StandardCharsets.UTF_16LE));
            }
        }
        callback.onPacket(new Packet(0, Arrays.copyOf(data.array(), data.position()), data.position()));
    }

    /** Tells the app that the service went away. */
    public void disconnect() throws RemoteException {
        callback.onPacket(new Packet(-2147483646, null, 0));
    }

    public boolean isConnected() {
        return callback != null;
    }

    /** Every command the app sent, in order. */
    public List<Command> commands() {
        return commands;
    }

    /** The packet types other than commands that the app sent, in order. */
    public List<Integer> packetTypes() {
        return packetTypes;
    }

    /** The dialogs added and not removed, in the order they were added. */
    public List<Short> dialogs() {
        return dialogs;
    }

    /** The last command of that kind, or null. */
    public Command last(short dialogId, short widgetId, int classId, int commandId) {
        for (int i = commands.size() - 1; i >= 0; i--) {
            Command c = commands.get(i);
            if (c.dialogId == dialogId && c.widgetId == widgetId && c.classId == classId
                    && c.commandId == commandId)
                return c;
        }
        return null;
    }

    /** The ids of the widgets of that class added to a dialog, in the order they were added. */
    public List<Short> widgets(short dialogId, int classId) {
        List<Short> ids = new ArrayList<Short>();
        for (Command c : commands) {
            if (c.dialogId == dialogId && c.classId == 2 && c.commandId == 32) {
                Values v = c.values();
                if (v.nextShort() == classId)
                    ids.add(v.nextShort());
            }
        }
        return ids;
    }

    /** The dialog's title as the Gear shows it. */
    public String title(short dialogId) {
        Command c = last(dialogId, dialogId, 2, 18);
        return c == null ? "" : c.values().nextString();
    }

    /**
     * What the Gear shows of a dialog's widgets: for each visible list, its rows' main texts in
     * order, and for each visible label, its text.
     */
    public List<String> texts(short dialogId) {
        Map<Short, List<Integer>> rows = new HashMap<Short, List<Integer>>();
        Map<String, String> rowTexts = new HashMap<String, String>();
        Map<Short, String> labels = new HashMap<Short, String>();
        Map<Short, Boolean> visible = new HashMap<Short, Boolean>();
        List<Short> order = new ArrayList<Short>();
        for (Command c : commands) {
            if (c.dialogId != dialogId)
                continue;
            Values v = c.values();
            if (c.classId == 2 && c.commandId == 32) {
                v.nextShort();
                short id = v.nextShort();
                order.add(id);
                rows.put(id, new ArrayList<Integer>());
            } else if (c.classId != 2 && (c.commandId == 5 || c.commandId == 6)) {
                visible.put(c.widgetId, c.commandId == 5);
            } else if (c.classId == 4 && c.commandId == 16) {
                labels.put(c.widgetId, v.nextString());
            } else if (c.classId == 5 && (c.commandId == 16 || c.commandId == 19)) {
                int item = v.nextInt();
                if (c.commandId == 16)
                    rows.get(c.widgetId).add(item);
                rowTexts.put(c.widgetId + "/" + item, v.nextString());
            } else if (c.classId == 5 && c.commandId == 42) {
                rows.get(c.widgetId).remove((Integer) v.nextInt());
            } else if (c.classId == 5 && c.commandId == 43) {
                rows.get(c.widgetId).clear();
            }
        }
        List<String> texts = new ArrayList<String>();
        for (short id : order) {
            if (!Boolean.TRUE.equals(visible.get(id)))
                continue;
            if (labels.containsKey(id))
                texts.add(labels.get(id));
            for (int item : rows.get(id))
                texts.add(rowTexts.get(id + "/" + item));
        }
        return texts;
    }

    /** One command from the app: its address and its values. */
    public static final class Command {
        public final short dialogId;
        public final short widgetId;
        public final int classId;
        public final int commandId;
        private final byte[] data;

        Command(byte[] data) {
            ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            dialogId = b.getShort(0);
            widgetId = b.getShort(2);
            classId = b.get(4) & 0x7f;
            commandId = b.get(5) & 0x3f;
            this.data = data;
        }

        /** A reader of the values from the first. */
        public Values values() {
            ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
            b.position(6);
            return new Values(b);
        }
    }

    /** Reads a command's values in the order the command's layout gives them. */
    public static final class Values {
        private final ByteBuffer data;

        Values(ByteBuffer data) {
            this.data = data;
        }

        private void tag(int type) {
            int tag = data.get() & 0xff;
            if ((tag & 0xc0) != 0xc0 || (tag & 0x07) != type)
                throw new IllegalStateException("expected type " + type + ", found tag " + tag);
        }

        public byte nextByte() {
            tag(1);
            return data.get();
        }

        public short nextShort() {
            tag(2);
            return data.getShort();
        }

        public int nextInt() {
            tag(3);
            return data.getInt();
        }

        public int[] nextIntArray() {
            tag(3);
            int[] values = new int[data.get() & 0xff];
            for (int i = 0; i < values.length; i++)
                values[i] = data.getInt();
            return values;
        }

        public float nextFloat() {
            tag(5);
            return data.getFloat();
        }

        public String nextString() {
            tag(7);
            byte[] text = new byte[data.getShort() * 2];
            data.get(text);
            return new String(text, StandardCharsets.UTF_16LE);
        }

        /** The bytes that follow, without a tag. */
        public byte[] rest() {
            byte[] rest = new byte[data.remaining()];
            data.get(rest);
            return rest;
        }
    }
}
