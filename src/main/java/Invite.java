/**
 * The SMS invite: the hub fills in the subject and the message before it reports action 2; send
 * hands them to the phone's messaging as an sms: link.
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

    /** Asks the phone to write the SMS with the subject and the message. */
    public static void send() {
        DCTreat.openUrl("sms:?subject=" + encode(subject) + "&body=" + encode(message));
    }

    /** Percent-encodes the UTF-8 bytes of text except letters and digits. */
    private static String encode(String text) {
        StringBuffer sb = new StringBuffer();
        try {
            byte[] bytes = text.getBytes("UTF-8");
            for (int i = 0; i < bytes.length; i++) {
                int b = bytes[i] & 255;
                if (b >= 'a' && b <= 'z' || b >= 'A' && b <= 'Z' || b >= '0' && b <= '9') {
                    sb.append((char) b);
                } else {
                    sb.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
                }
            }
        } catch (java.io.UnsupportedEncodingException e) {
        }
        return sb.toString();
    }
}
