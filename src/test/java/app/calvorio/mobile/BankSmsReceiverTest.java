/*
 * Checks how SMS_RECEIVED broadcasts reach BankSmsReceiver and end up in BankSmsStore. pdu builds
 * raw SMS-DELIVER PDUs, receive wraps them in the intent the system sends, and Harness.broadcast
 * delivers it and waits for any async work. The receiver's verdict comes from
 * BankSmsReceiver.rejection, which is also tested on its own. The store keeps seen and kept
 * counts, the last rejected sender, reason and preview, and a queue capped at 100 items.
 */
package app.calvorio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BankSmsReceiverTest {

    private static final String BANK = "+989121234567";
    /** The PDUs' service-centre time stamp, 2026-03-05 10:20:30 UTC. */
    private static final long SENT_AT = Instant.parse("2026-03-05T10:20:30Z").toEpochMilli();

    private final Context context = RuntimeEnvironment.getApplication();

    /** An SMS-DELIVER PDU as the modem hands it over: UCS-2 text, part of parts. */
    private static byte[] pdu(String sender, String text, int part, int parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0); // no service-centre address
        // 0x04 is the SMS-DELIVER type; adding 0x40 sets the user-data-header flag, needed
        // whenever the concatenation header follows.
        out.write(parts > 1 ? 0x44 : 0x04); // SMS-DELIVER, with a user-data header when concatenated
        String digits = sender.replace("+", "");
        // The address length counts digits, not bytes, and leaves out the plus sign.
        out.write(digits.length());
        // Type 0x91 marks an international number, 0x81 a number of unknown type.
        out.write(sender.startsWith("+") ? 0x91 : 0x81);
        // Digits are packed two per byte with the nibbles swapped, so an odd count is padded with
        // F; e.g. "98912" becomes "98912F" and the pairs 98, 91, 2F are written as 0x89, 0x19,
        // 0xF2.
        String padded = digits.length() % 2 == 0 ? digits : digits + "F";
        for (int i = 0; i < padded.length(); i += 2) {
            out.write(Character.digit(padded.charAt(i + 1), 16) << 4 | Character.digit(padded.charAt(i), 16));
        }
        out.write(0); // protocol identifier
        out.write(8); // UCS-2
        out.writeBytes(new byte[] { 0x62, 0x30, 0x50, 0x01, 0x02, 0x03, 0x00 });
        // The concatenation header: 5 bytes follow, element 0 (8-bit reference) of length 3,
        // reference 7, the part count, then this part's number; every part shares reference 7 so
        // they are joined.
        byte[] header = parts > 1 ? new byte[] { 5, 0, 3, 7, (byte) parts, (byte) part } : new byte[0];
        // UTF-16BE bytes serve as UCS-2 for these texts, matching data coding scheme 8 written
        // above.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        // For UCS-2 the user-data length counts octets, header included.
        out.write(header.length + body.length);
        out.writeBytes(header);
        out.writeBytes(body);
        return out.toByteArray();
    }

    /** SMS_RECEIVED as the system sends it. */
    private static void receive(byte[]... pdus) throws Exception {
        // Granted so that the broadcast goes out with the permission the system holds when it
        // sends SMS_RECEIVED.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BROADCAST_SMS);
        Harness.broadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
            .putExtra("pdus", (Object[]) pdus)
            .putExtra("format", "3gpp"));
    }

    @Test
    public void receivedSmsIsCheckedCountedAndQueuedWhileEnabled() throws Exception {
        String withdrawal = "Withdrawal 1,250,000 IRR";
        receive(pdu(BANK, withdrawal, 1, 1));
        // While forwarding is off, the message is neither counted as seen nor queued.
        assertEquals(0, BankSmsStore.seen(context));
        assertEquals(0, BankSmsStore.list(context).length());

        BankSmsStore.setEnabled(context, true);
        receive(pdu(BANK, withdrawal, 1, 1));
        JSONObject item = BankSmsStore.list(context).getJSONObject(0);
        assertEquals(BANK, item.getString("sender"));
        assertEquals(withdrawal, item.getString("body"));
        // receivedAt is the service-centre time stamp inside the PDU, not the moment the test ran.
        assertEquals(SENT_AT, item.getLong("receivedAt"));

        // Neither part passes alone; joined they do.
        receive(pdu(BANK, "Your balance", 1, 2), pdu(BANK, " is 500", 2, 2));
        // The parts are joined in part order into one body, which is queued second.
        assertEquals("Your balance is 500", BankSmsStore.list(context).getJSONObject(1).getString("body"));

        String chatter = "Hello   there,\nthis message has no figures at all and it goes on for quite a while";
        receive(pdu("+98912", chatter, 1, 1));
        // Three messages seen while enabled (the withdrawal, the joined balance and the chatter)
        // and two kept, the chatter being rejected for lacking a digit.
        assertEquals(3, BankSmsStore.seen(context));
        assertEquals(2, BankSmsStore.kept(context));
        assertEquals(2, BankSmsStore.list(context).length());
        assertEquals("+98912", BankSmsStore.rejectedSender(context));
        assertEquals("no-digit", BankSmsStore.rejectedWhy(context));
        // Runs of whitespace, the newline included, collapse to single spaces and the preview
        // keeps the first 60 characters of the result.
        assertEquals("Hello there, this message has no figures at all and it goes ", BankSmsStore.rejectedPreview(context));

        // A one-time code is counted, but none of its text is kept.
        receive(pdu(BANK, "Your OTP is 482913", 1, 1));
        assertEquals("secret-word", BankSmsStore.rejectedWhy(context));
        assertEquals("", BankSmsStore.rejectedPreview(context));
    }

    @Test
    public void rejectionRules() {
        // The expectations show the order: a secret word rejects a text even when digits and an
        // amount are present.
        assertEquals("empty", BankSmsReceiver.rejection(BANK, ""));
        // Ten characters repeated 121 times give 1,210 characters, rejected as too long.
        assertEquals("too-long", BankSmsReceiver.rejection(BANK, "1,000 IRR ".repeat(121)));
        assertEquals("secret-word", BankSmsReceiver.rejection(BANK, "Your OTP is 1234, amount 1,000"));
        assertEquals("secret-word", BankSmsReceiver.rejection(BANK, "رمز 1234 بانک"));
        assertEquals("secret-word", BankSmsReceiver.rejection(BANK, "کد تایید شما 5521"));
        assertEquals("no-digit", BankSmsReceiver.rejection(BANK, "bank balance updated"));
        // A digit alone is not enough: without a money word the text is rejected.
        assertEquals("no-money-word", BankSmsReceiver.rejection(BANK, "see you at 5"));
        // Persian digits with their group separator count as digits; null means the text is
        // accepted.
        assertNull(BankSmsReceiver.rejection(BANK, "paid ۱۲۰٬۰۰۰ today"));
        // A Persian-script text with a Western digit is accepted too.
        assertNull(BankSmsReceiver.rejection(BANK, "واریز 5 به حساب"));
    }

    @Test
    public void queueKeepsTheNewestHundred() throws Exception {
        // 105 messages, "sms 0" to "sms 104", each with receivedAt equal to its number.
        for (int i = 0; i < 105; i++) BankSmsStore.add(context, BANK, "sms " + i, i);
        JSONArray queue = BankSmsStore.list(context);
        assertEquals(100, queue.length());
        // 105 − 100 = 5 oldest items are dropped, so the queue runs from "sms 5" to "sms 104".
        assertEquals("sms 5", queue.getJSONObject(0).getString("body"));
        assertEquals("sms 104", queue.getJSONObject(99).getString("body"));
    }
}
