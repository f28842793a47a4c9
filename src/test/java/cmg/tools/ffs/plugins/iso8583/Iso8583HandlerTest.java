/*
 * Exercises Iso8583Handler without a network: creating messages, setting fields by name, rendering
 * a message as XML, and computing the field values that depend on keys. The handler gets the key
 * store plus the prefixes "wk_" and "zmk_", and the checks expect it to join these with the rid,
 * so rid T1 uses aliases wk_T1 and zmk_T1. The cryptographic tests decrypt with
 * DESede/ECB/NoPadding and rebuild the expected values from the same key store. They therefore
 * test the layout of each value rather than fixed bytes.
 */
package cmg.tools.ffs.plugins.iso8583;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cmg.tools.ffs.util.KeystoreHandler;

import com.solab.iso8583.IsoMessage;
import com.solab.iso8583.IsoType;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

import org.junit.Test;

public class Iso8583HandlerTest {

    private final KeystoreHandler keystoreHandler;
    private final Iso8583Handler handler;

    /**
     * JUnit 4 creates a new instance for each test method, so every test opens its own key store
     * and handler.
     */
    public Iso8583HandlerTest() throws Exception {
        keystoreHandler = new KeystoreHandler("example/keys.jceks", "secret", "jceks");
        handler = new Iso8583Handler(keystoreHandler, "wk_", "zmk_");
    }

    @Test
    public void unknownFieldAndUnsupportedDefaultThrow() throws Exception {
        IsoMessage message = handler.createIsoMessage();
        try {
            // An unknown field name is rejected with this exact RuntimeException message, before
            // any value is looked at.
            handler.setIsoField(message, "field99", "1", "T1");
            fail();
        } catch (RuntimeException e) {
            assertEquals("Unknown field: field99. Definition missing!", e.getMessage());
        }
        try {
            // A known field whose DEFAULT is not implemented throws UnsupportedOperationException,
            // and the message ends with the numeric position rather than the field name.
            handler.setIsoField(message, "field3", "DEFAULT", "T1");
            fail();
        } catch (UnsupportedOperationException e) {
            assertTrue(e.getMessage().endsWith("position 3"));
        }
    }

    @Test
    public void fieldsAreSetAndRecordedAsOnTheWire() throws Exception {
        IsoMessage message = handler.createIsoMessage();
        // 0x200 is the message type that appears as 0200 in ISO 8583 notation.
        handler.setIsoType(message, 0x200);
        handler.setIsoField(message, "field9", "61000000", "T1");
        handler.setIsoField(message, "field43", "Smith & Sons \"Corner\" <Shop>", "T1");
        // Field 52 is set as eight raw bytes here, bypassing setIsoField, which treats a field-52
        // value as a PIN (see the PIN block test).
        message.setValue(52, new byte[] { 1, 35, 69, 103, -119, -85, -51, -17 }, IsoType.BINARY, 8);
        String xml = handler.getIsoMessageAsXmlString(message);
        assertTrue(xml.contains("<field9 value=\"61000000\" />"));
        // A BINARY field is written as upper-case hex, two characters per byte, so the 8 bytes
        // give 16 characters.
        assertTrue(xml.contains("<field52 value=\"0123456789ABCDEF\" />"));
        // The XML output escapes &, double quotes, < and >, so free text in field 43 cannot break
        // the attribute.
        assertTrue(xml.contains("<field43 value=\"Smith &amp; Sons &quot;Corner&quot; &lt;Shop&gt;"));
    }

    @Test
    public void defaultRetrievalReferenceNumberStartsWithTheLastTrace() throws Exception {
        IsoMessage message = handler.createIsoMessage();
        // Field 11 is defaulted before field 37 because the assertion ties field 37's prefix to
        // the trace that was issued just before it.
        handler.setIsoField(message, "field11", "DEFAULT", "T1");
        handler.setIsoField(message, "field37", "DEFAULT", "T1");
        String trace = message.getField(11).toString();
        assertEquals(6, trace.length());
        // The 6-digit trace fills the first half of the 12-character reference number; the
        // remaining 6 characters are not checked.
        assertEquals(12, message.getField(37).toString().length());
        assertTrue(message.getField(37).toString().startsWith(trace));
    }

    @Test
    public void keyExchangeValueIsTheWorkingKeyUnderTheZoneMasterKeyWithCheckDigits() throws Exception {
        IsoMessage message = handler.createIsoMessage();
        handler.setIsoField(message, "field96", "DEFAULT", "T1");
        // The value is read only after adaptFieldValues for T1, which is the step expected to
        // compute it from that rid's keys.
        handler.adaptFieldValues(message, "T1");
        String value = message.getObjectValue(96);
        SecretKey workingKey = keystoreHandler.getDESKey("wk_T1");

        // Expected layout: "0012" (4) + the encrypted key (32 hex = 16 bytes) + the check value (6
        // hex = 3 bytes) = 42 characters.
        assertEquals(42, value.length());
        assertEquals("0012", value.substring(0, 4));
        // The 16 bytes are two DES blocks, so ECB decryption under the zone master key returns the
        // working key directly.
        byte[] key = decrypt(KeystoreHandler.decodeHex(value.substring(4, 36)), keystoreHandler.getDESKey("zmk_T1"));
        // Only the first 16 bytes of the encoded working key are compared, because the field
        // carries a double-length key while a DESede key's encoding can be longer.
        assertArrayEquals(Arrays.copyOf(workingKey.getEncoded(), 16), key);
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, workingKey);
        // The check value is the first 3 bytes of eight zero bytes encrypted under the working
        // key, which gives the last 6 hex characters.
        assertEquals(KeystoreHandler.encodeToHexString(Arrays.copyOf(cipher.doFinal(new byte[8]), 3)), value.substring(36));
    }

    @Test
    public void pinBlockIsFormatZeroUnderTheWorkingKey() throws Exception {
        IsoMessage message = handler.createIsoMessage();
        handler.setIsoField(message, "field35", "4761739001010010", "T1");
        // The PIN 1234 goes into field 52 in clear; the PAN for the account block is taken from
        // the track data in field 35.
        handler.setIsoField(message, "field52", "1234", "T1");
        handler.adaptFieldValues(message, "T1");
        byte[] block = decrypt(message.getObjectValue(52), keystoreHandler.getDESKey("wk_T1"));
        // Account block: "0000" plus the 12 rightmost PAN digits without the check digit.
        // 4761739001010010 drops its final 0, and the last 12 of the remaining 15 digits are
        // 173900101001.
        byte[] account = KeystoreHandler.decodeHex("0000173900101001");
        for (int i = 0; i < block.length; i++) {
            block[i] ^= account[i];
        }
        // Format 0 clear block: "0" plus the PIN length (4), then 1234, padded with F to 16 hex
        // characters.
        assertEquals("041234FFFFFFFFFF", KeystoreHandler.encodeToHexString(block));
    }

    /**
     * ECB with NoPadding needs input that is a multiple of 8 bytes; any other length throws
     * IllegalBlockSizeException.
     */
    private byte[] decrypt(byte[] data, SecretKey key) throws Exception {
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key);
        return cipher.doFinal(data);
    }
}
