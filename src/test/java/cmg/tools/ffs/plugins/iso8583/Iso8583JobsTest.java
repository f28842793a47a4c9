/*
 * Each test picks a host mode, an ISO header length and the response code the host always returns.
 * It then loads either the plain or the TLS settings, replaces their port with the port the host
 * actually bound, and initialises the plugin. Requests come from the example property files with
 * Rid overwritten, or from inline XML. Field values are pulled from the result's outgoing and
 * incoming XML with a regex. Teardown terminates the plugin and closes the host's listening socket
 * after every test.
 */
package cmg.tools.ffs.plugins.iso8583;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cmg.tools.ffs.PluginRunner;
import cmg.tools.ffs.engine.result.Result;

import iso8583host.Iso8583Host;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;

/** Runs the example requests through the plugin against the host stand-in on a free port. */
public class Iso8583JobsTest {

    private final Iso8583 plugin = new Iso8583();
    /**
     * Stays null in tests that never call start, which is why stop checks it.
     */
    private Iso8583Host host;

    private void start(String mode, int headerLength, String responseCode) throws Exception {
        // Port 0 lets the operating system choose a free port, so the tests do not clash with each
        // other or with other processes.
        host = new Iso8583Host(0, mode, headerLength, responseCode);
        host.start();
        // Both "tls" and "client-auth" use tls.properties; only "plain" uses the plain settings.
        Map<String, Object> settings = PluginRunner.load("plain".equals(mode) ? "example/plain.properties" : "example/tls.properties");
        settings.put("port", String.valueOf(host.getPort()));
        plugin.init(true, settings);
    }

    @After
    public void stop() throws Exception {
        // Runs even when init failed or terminate was already called (see
        // terminateClosesEveryConnection), so terminate must tolerate an uninitialised or already
        // terminated plugin.
        plugin.terminate();
        if (host != null) {
            host.close();
        }
    }

    private Result exec(String name, String rid) throws Exception {
        Map<String, Object> request = PluginRunner.load("example/" + name + ".properties");
        // Overriding Rid lets one request file drive several terminals, each with its own
        // connection.
        request.put("Rid", rid);
        return plugin.exec(request, new Result());
    }

    private Result execData(String rid, String data) {
        // Map.of gives an immutable map, so the plugin must read the request without modifying it.
        return plugin.exec(Map.of("Rid", rid, "Data", data), new Result());
    }

    private static String field(String xml, int field) {
        // The space after the number keeps field 1 from matching field11. Values come back still
        // XML-escaped, and the result is null when the field is absent.
        Matcher matcher = Pattern.compile("<field" + field + " value=\"([^\"]*)\"").matcher(xml);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static void assertOk(Result result) {
        // The plugin's message is passed as the assertion text, so a failure shows why the request
        // was not OK.
        assertEquals(result.getMessage(), Result.CodeTypes.OK, result.getCodeTypeAsLevel());
        assertEquals("00", field(result.getIncommingTrafficData(), 39));
    }

    @Test
    public void initWithoutMandatorySettingNamesIt() throws Exception {
        Map<String, Object> settings = PluginRunner.load("example/plain.properties");
        // Without the key store setting, init must fail, and the error must name the missing key.
        settings.remove("keystore");
        try {
            plugin.init(true, settings);
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("keystore"));
        }
    }

    @Test
    public void eachRidHoldsItsConnectionFromSignOnToSignOff() throws Exception {
        start("plain", 0, "00");
        assertOk(exec("signon", "T1"));
        assertOk(exec("signon", "T2"));
        assertOk(exec("purchase", "T1"));
        assertOk(exec("purchase", "T2"));
        // Signing off T1 closes only T1's connection. The later T1 purchase reports an EXCEPTION
        // with a fixed message, while T2 carries on with a reversal and a reconciliation.
        assertOk(exec("signoff", "T1"));

        Result result = exec("purchase", "T1");
        assertEquals(Result.CodeTypes.EXCEPTION, result.getCodeTypeAsLevel());
        assertEquals("No connection available for T1", result.getMessage());
        assertOk(exec("reversal", "T2"));
        assertOk(exec("reconciliation", "T2"));
    }

    @Test
    public void keyExchangeValueAndPinBlockReachTheHost() throws Exception {
        start("plain", 0, "00");
        assertOk(exec("signon", "T1"));
        Result result = exec("keyexchange", "T1");
        assertOk(result);
        // Field 96 has the same 42-character layout as in the handler test. The host echoes
        // request fields, so the outgoing and incoming values must match.
        assertEquals(42, field(result.getOutgoingTrafficData(), 96).length());
        assertEquals(field(result.getOutgoingTrafficData(), 96), field(result.getIncommingTrafficData(), 96));
        result = exec("purchase", "T1");
        assertOk(result);
        // 16 hex characters are the 8-byte encrypted PIN block.
        assertEquals(16, field(result.getOutgoingTrafficData(), 52).length());
        assertEquals(field(result.getOutgoingTrafficData(), 52), field(result.getIncommingTrafficData(), 52));
    }

    @Test
    public void unmatchedVerdictFails() throws Exception {
        start("plain", 0, "00");
        exec("signon", "T1");
        Map<String, Object> request = PluginRunner.load("example/purchase.properties");
        // The response echoes the request's field 41 (TERM0001), so this expectation cannot match.
        // The level is FAILED, not EXCEPTION, and the message is compared character for character.
        request.put("VERDICT.field41", "TERM0002");
        Result result = plugin.exec(request, new Result());
        assertEquals(Result.CodeTypes.FAILED, result.getCodeTypeAsLevel());
        assertEquals("Verdict failed for field 41. Expected  'TERM0002' not equal to acutal: 'TERM0001'", result.getMessage());
    }

    @Test
    public void declinedResponseCodeFails() throws Exception {
        // The host answers every request with 05, so signing on must fail and report that code.
        start("plain", 0, "05");
        Result result = exec("signon", "T1");
        assertEquals(Result.CodeTypes.FAILED, result.getCodeTypeAsLevel());
        assertEquals("Failed with response code 05", result.getMessage());
    }

    @Test
    public void tlsWithClientAuthenticationSignsOn() throws Exception {
        // These are JVM-wide properties that remain set for later tests. They make the client
        // trust the host's certificate, and in client-auth mode the host also requires a client
        // certificate that its own store trusts.
        System.setProperty("javax.net.ssl.trustStore", "example/host.p12");
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        start("client-auth", 0, "00");
        assertOk(exec("signon", "T1"));
    }

    @Test
    public void terminateClosesEveryConnection() throws Exception {
        start("plain", 0, "00");
        exec("signon", "T1");
        exec("signon", "T2");
        // After terminate, no rid has a connection left; the @After method then calls terminate a
        // second time.
        plugin.terminate();
        assertEquals("No connection available for T1", exec("purchase", "T1").getMessage());
        assertEquals("No connection available for T2", exec("purchase", "T2").getMessage());
    }

    @Test
    public void malformedRequestsGiveException() throws Exception {
        start("plain", 0, "00");
        // A request without Data fails as an EXCEPTION whose message names the missing key, rather
        // than throwing out of exec.
        Result result = plugin.exec(Map.of("Rid", "T1"), new Result());
        assertEquals(Result.CodeTypes.EXCEPTION, result.getCodeTypeAsLevel());
        assertTrue(result.getMessage().contains("Data"));
        assertEquals(Result.CodeTypes.EXCEPTION, execData("T1", "<operation msgtype=\"0800\"><field99 value=\"1\"/></operation>").getCodeTypeAsLevel());
        // An operation without a msgtype attribute is rejected, just like the unknown field99
        // above.
        assertEquals(Result.CodeTypes.EXCEPTION, execData("T1", "<operation><field70 value=\"001\"/></operation>").getCodeTypeAsLevel());
    }

    @Test
    public void isoHeaderIsSentAndParsed() throws Exception {
        // With header length 4, the host splits off "ISO1" before parsing and sends it back in
        // front of the response.
        start("plain", 4, "00");
        Result result = execData("T1", "<operation header=\"ISO1\" msgtype=\"0800\"><field11 value=\"DEFAULT\"/><field15 value=\"DEFAULT\"/><field70 value=\"001\"/></operation>");
        assertOk(result);
        assertEquals(field(result.getOutgoingTrafficData(), 15), field(result.getIncommingTrafficData(), 15));
        // The response type is the request type plus 0x10, so 0800 comes back as 0810, with the
        // header carried in the operation element.
        assertTrue(result.getIncommingTrafficData().contains("<operation header=\"ISO1\" msgtype=\"0810\">"));
    }
}
