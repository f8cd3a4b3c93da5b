/**
 * The SMS invite: the hub fills in the subject and the message before it reports action 2. A later
 * step sends them.
 */
public final class Invite {
    private static String subject;
    private static String message;

    public static void setSubject(String text) {
        subject = text;
    }

    public static void setMessage(String text) {
        message = text;
    }
}
