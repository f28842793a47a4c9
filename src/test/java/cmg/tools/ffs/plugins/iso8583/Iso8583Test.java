/*
 * Calls the plugin's verdict helpers directly, on a plugin that has never been initialised and has
 * no connection. checkFieldVerdict compares an expected text with the response field as formatted
 * for the wire, and records a mismatch or a missing field in the Result. An expected value of the
 * form "/REQUEST.fieldN" is replaced by that field of the request when the request has it;
 * otherwise the text itself is compared. getVerdictEntries selects the verdict entries from a
 * request map.
 */
package cmg.tools.ffs.plugins.iso8583;

import static org.junit.Assert.assertEquals;

import cmg.tools.ffs.engine.result.Result;

import com.solab.iso8583.IsoMessage;
import com.solab.iso8583.IsoType;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class Iso8583Test {

    private final Iso8583 plugin = new Iso8583();

    /**
     * Builds a message holding one 6-digit NUMERIC field, so a value like "877" would be formatted
     * as "000877".
     */
    private IsoMessage message(int field, String value) {
        IsoMessage message = new IsoMessage();
        message.setValue(field, value, IsoType.NUMERIC, 6);
        return message;
    }

    @Test
    public void literalVerdictComparesTheResponseField() {
        Result result = new Result();
        // With a literal expectation the request is not needed, so null is accepted.
        plugin.checkFieldVerdict(11, "000878", null, message(11, "000877"), result);
        assertEquals(Result.CodeTypes.FAILED, result.getCodeTypeAsLevel());
        assertEquals("Verdict failed for field 11. Expected  '000878' not equal to acutal: '000877'", result.getMessage());
    }

    @Test
    public void requestVerdictExpectsTheRequestFieldOrElseTheLiteral() {
        Result result = new Result();
        plugin.checkFieldVerdict(11, "/REQUEST.field11", message(11, "000877"), message(11, "000877"), result);
        assertEquals(Result.CodeTypes.OK, result.getCodeTypeAsLevel());

        result = new Result();
        // The request has no field 12, so the reference is not resolved and the literal text is
        // compared, which fails.
        plugin.checkFieldVerdict(11, "/REQUEST.field12", message(11, "000877"), message(11, "000877"), result);
        assertEquals("Verdict failed for field 11. Expected  '/REQUEST.field12' not equal to acutal: '000877'", result.getMessage());
    }

    @Test
    public void verdictComparesFieldsAsFormatted() {
        IsoMessage request = new IsoMessage();
        // The int 877 formats as "000877", which equals the response's string value. This shows
        // the values are compared as formatted text, not as objects.
        request.setValue(11, 877, IsoType.NUMERIC, 6);
        Result result = new Result();
        plugin.checkFieldVerdict(11, "/REQUEST.field11", request, message(11, "000877"), result);
        assertEquals(Result.CodeTypes.OK, result.getCodeTypeAsLevel());

        IsoMessage response = new IsoMessage();
        Date date = new Date();
        response.setValue(7, date, IsoType.DATE10, 0);
        result = new Result();
        // The expected text is built with the same DATE10 formatter and a null time zone, so it
        // matches the response's formatted date whatever the current time is.
        plugin.checkFieldVerdict(7, IsoType.DATE10.format(date, null), null, response, result);
        assertEquals(Result.CodeTypes.OK, result.getCodeTypeAsLevel());
    }

    @Test
    public void absentResponseFieldFails() {
        Result result = new Result();
        // Field 38 is missing from the response, so the verdict fails even though the expected
        // value is empty.
        plugin.checkFieldVerdict(38, "", message(11, "000877"), message(11, "000877"), result);
        assertEquals(Result.CodeTypes.FAILED, result.getCodeTypeAsLevel());
    }

    @Test
    public void verdictEntriesAreTheVerdictKeysOnly() {
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("Rid", "T1");
        data.put("Data", "<operation/>");
        data.put("VERDICT.field39", "00");
        // Rid and Data are left out, and the VERDICT key keeps its full name, prefix included.
        assertEquals(Map.of("VERDICT.field39", "00"), plugin.getVerdictEntries(data));
    }
}
