package app.calvorio.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Opt-in bank-SMS forwarding.
 *
 * - Does nothing unless enabled ({@link BankSmsStore#setEnabled}).
 * - No network call here — only local queue writes.
 * - Multi-part messages are joined per sender before being checked.
 */
public class BankSmsReceiver extends BroadcastReceiver {

    private static final int MAX_LENGTH = 1200;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction())) return;
        if (!BankSmsStore.enabled(context)) return;
        SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        if (messages == null || messages.length == 0) return;
        Map<String, StringBuilder> bodies = new LinkedHashMap<>();
        long receivedAt = System.currentTimeMillis();
        for (SmsMessage message : messages) {
            if (message == null || message.getOriginatingAddress() == null) continue;
            bodies.computeIfAbsent(message.getOriginatingAddress(), sender -> new StringBuilder())
                .append(message.getMessageBody() == null ? "" : message.getMessageBody());
            if (message.getTimestampMillis() > 0) receivedAt = message.getTimestampMillis();
        }
        for (Map.Entry<String, StringBuilder> entry : bodies.entrySet()) {
            String sender = entry.getKey().trim();
            String body = entry.getValue().toString();
            String why = rejection(sender, body);
            BankSmsStore.noteSeen(context, why == null, sender, why, body);
            if (why == null) BankSmsStore.add(context, sender, body, receivedAt);
        }
    }

    static boolean accept(String sender, String body) {
        return rejection(sender, body) == null;
    }

    /**
     * No sender requirement: only the body is checked.
     *
     * Accepts a message if it has any amount-shaped number ({@link #AMOUNT}) OR
     * mentions a money/transaction word ({@link #HINTS}) — one or the other is
     * enough. Either way it also requires the message be short, contain a digit,
     * have no secret words, and not be a one-time code. Returns the rejection
     * reason (or null when accepted) so {@link BankSmsStore#noteSeen} can record
     * why a message was rejected.
     */
    static String rejection(String sender, String body) {
        if (body == null || body.isEmpty()) return "empty";
        if (body.length() > MAX_LENGTH) return "too-long";
        String lower = body.toLowerCase(Locale.ROOT);
        if (
            lower.contains("رمز") || lower.contains("پویا") || lower.contains("otp")
                || lower.contains("cvv") || lower.contains("یکبار") || lower.contains("يكبار")
                || ONE_TIME_CODE.matcher(lower).find()
        ) return "secret-word";
        boolean hasDigit = false;
        for (int i = 0; i < lower.length(); i++) {
            if (Character.isDigit(lower.charAt(i))) { hasDigit = true; break; }
        }
        if (!hasDigit) return "no-digit";
        if (AMOUNT.matcher(lower).find()) return null;
        for (String hint : HINTS) {
            if (lower.contains(hint)) return null;
        }
        return "no-money-word";
    }

    private static final Pattern AMOUNT =
        Pattern.compile("[\\d۰-۹٠-٩]{1,3}(?:[,٬،.٫][\\d۰-۹٠-٩]{3})+");

    private static final Pattern ONE_TIME_CODE =
        Pattern.compile(
            "(?:کد|كد)\\s*(?:تایید|تأیید|تائید|فعال|ورود|امنیتی|یکبار|يكبار|احراز)"
        );

    private static final String[] HINTS = {
        "بانک", "بانك", "بلو", "ریال", "ريال", "تومان", "مانده", "موجودی", "موجودي",
        "برداشت", "واریز", "خرید", "خريد", "انتقال", "پرداخت", "دریافت", "کسر",
        "افزایش", "کارت", "حساب", "مبلغ", "تراکنش", "سپرده", "قسط", "وام",
        "bank", "balance", "amount", "rial", "irr",
    };
}
