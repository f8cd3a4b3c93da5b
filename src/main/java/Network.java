import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The client for the online parts: posts a request table to the server named by the app property
 * Server-URL and reads the answer table, both in a small typed form (i int, s string, h table,
 * v list, t grid of strings). It keeps the session and the account (login name and PIN, user id,
 * account state), the online session count and DCTreat.mode in the record store "account".
 */
public final class Network {
    /** The server session; null until the phone went online or logged in. */
    public static String sessionId;
    /** The login name and PIN the session was got with; a required login uses them again. */
    public static String user;
    public static String pin;
    public static String userId = "";
    /** 0 no account, 1 PIN set, 2 phone or e-mail registered, 3 both. */
    public static int accountState;

    /** The server's address, ending in "/"; null when the build has no server. */
    public static String address() {
        return Main.getInstance().getAppProperty("Server-URL");
    }

    /**
     * Posts request (with the session) to the server's path op. Returns the answer, or null when
     * the server cannot be reached.
     */
    public static Hashtable call(String op, Hashtable request) {
        if (sessionId != null) {
            request.put("sid", sessionId);
        }
        HttpConnection c = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            write(new DataOutputStream(bytes), request);
            c = (HttpConnection) Connector.open(address() + op);
            c.setRequestMethod(HttpConnection.POST);
            c.setRequestProperty("Content-Type", "application/octet-stream");
            OutputStream out = c.openOutputStream();
            out.write(bytes.toByteArray());
            out.close();
            if (c.getResponseCode() != HttpConnection.HTTP_OK) {
                return null;
            }
            DataInputStream in = c.openDataInputStream();
            Hashtable answer = (Hashtable) read(in);
            in.close();
            return answer;
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (c != null) {
                    c.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /** Takes the session and account fields an answer carries. */
    public static void take(Hashtable answer) {
        if (answer.get("sid") != null) {
            sessionId = (String) answer.get("sid");
            user = (String) answer.get("user");
            pin = (String) answer.get("pin");
        }
        if (answer.get("state") != null) {
            accountState = ((Integer) answer.get("state")).intValue();
            userId = (String) answer.get("uid");
        }
        save();
    }

    /** Restores the account, the session count and the mode. */
    public static void load() {
        byte[] saved = Device.readRecord("account");
        try {
            if (saved != null) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(saved));
                sessionId = in.readUTF();
                user = in.readUTF();
                pin = in.readUTF();
                userId = in.readUTF();
                accountState = in.readInt();
                DCTreat.sessionCount = in.readInt();
                DCTreat.mode = in.readInt();
            }
        } catch (Exception e) {
        }
    }

    /** Keeps the account, the session count and the mode; nothing before the phone went online. */
    public static void save() {
        if (sessionId == null) {
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(sessionId);
            out.writeUTF(user);
            out.writeUTF(pin);
            out.writeUTF(userId);
            out.writeInt(accountState);
            out.writeInt(DCTreat.sessionCount);
            out.writeInt(DCTreat.mode);
            Device.writeRecord("account", bytes.toByteArray());
        } catch (Exception e) {
        }
    }

    /** Writes an Integer, String, Hashtable or Vector. */
    private static void write(DataOutputStream out, Object o) throws IOException {
        if (o instanceof Integer) {
            out.writeByte('i');
            out.writeInt(((Integer) o).intValue());
        } else if (o instanceof String) {
            out.writeByte('s');
            out.writeUTF((String) o);
        } else if (o instanceof Hashtable) {
            Hashtable t = (Hashtable) o;
            out.writeByte('h');
            out.writeInt(t.size());
            for (Enumeration e = t.keys(); e.hasMoreElements();) {
                Object key = e.nextElement();
                write(out, key);
                write(out, t.get(key));
            }
        } else {
            Vector v = (Vector) o;
            out.writeByte('v');
            out.writeInt(v.size());
            for (int i = 0; i < v.size(); i++) {
                write(out, v.elementAt(i));
            }
        }
    }

    private static Object read(DataInputStream in) throws IOException {
        int type = in.readByte();
        int n = type == 's' ? 0 : in.readInt();
        if (type == 'i') {
            return new Integer(n);
        } else if (type == 's') {
            return in.readUTF();
        } else if (type == 'h') {
            Hashtable t = new Hashtable();
            for (int i = 0; i < n; i++) {
                t.put(read(in), read(in));
            }
            return t;
        } else if (type == 'v') {
            Vector v = new Vector();
            for (int i = 0; i < n; i++) {
                v.addElement(read(in));
            }
            return v;
        }
        String[][] grid = new String[n][];
        for (int i = 0; i < n; i++) {
            grid[i] = new String[in.readInt()];
            for (int j = 0; j < grid[i].length; j++) {
                grid[i][j] = in.readUTF();
            }
        }
        return grid;
    }
}
