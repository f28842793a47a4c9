/*
 * Sends ISO 8583 messages described as XML over one socket per rid and grades each response. init
 * turns the plugin arguments into a keystore handler, a target address, TLS flags and an
 * Iso8583Handler, which exec then uses for every request. For each request, exec parses the XML
 * into an IsoMessage, opens or closes the rid's socket around network management messages, writes
 * the request, and reads back a reply that starts with a two-byte length. It then checks the
 * reply's response code and any verdicts. socketConnections is the shared state: a 0800 message
 * with field 70 "001" must come before other requests for a rid, and terminate closes whatever
 * connections remain.
 */
package cmg.tools.ffs.plugins.iso8583;

import cmg.tools.ffs.AbstractFramework;
import cmg.tools.ffs.engine.result.Result;
import cmg.tools.ffs.util.KeystoreHandler;
import cmg.tools.ffs.util.XMLParserV3;

import com.solab.iso8583.IsoMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class Iso8583 extends AbstractFramework {

    private static final String KEY_HOST = "host";
    private static final String KEY_PORT = "port";
    private static final String KEY_KEYSTORE = "keystore";
    private static final String KEY_PASSWORD = "password";
    private static final String KEY_WK_ALIAS_PREFIX = "workingKeyAliasPrefix";
    private static final String KEY_ZMK_ALIAS_PREFIX = "zoneMasterKeyAliasPrefix";
    private static final String KEY_TLS = "TLS";
    private static final String KEY_CLIENT_AUTHENTICATION = "ClientAuthentication";

    private static final String KEY_RID = "Rid";
    private static final String KEY_DATA = "Data";

    private static final String STORETYPE = "jceks";

    /**
     * Keys that checkMapWithVector requires in the plugin arguments and in each request map; the
     * constructor fills both lists once.
     */
    private final List<String> mandatoryPluginArguments = new Vector<String>();
    private final List<String> mandatoryRequestArguments = new Vector<String>();
    /**
     * Open sockets keyed by rid; connect is the only place that adds entries and disconnect the
     * only place that removes them.
     */
    private final Map<String, Socket> socketConnections = new HashMap<String, Socket>();

    private Iso8583Handler iso8583Handler;
    private InetSocketAddress inetSocketAddress;
    private KeystoreHandler keystoreHandler;
    private boolean tls;
    private boolean clientAuthentication;

    public Iso8583()
    {
        super("cmg.tools.ffs.plugins.iso8583.Iso8583");
        mandatoryPluginArguments.add(KEY_HOST);
        mandatoryPluginArguments.add(KEY_PORT);
        mandatoryPluginArguments.add(KEY_PASSWORD);
        mandatoryPluginArguments.add(KEY_KEYSTORE);
        mandatoryPluginArguments.add(KEY_WK_ALIAS_PREFIX);
        mandatoryPluginArguments.add(KEY_ZMK_ALIAS_PREFIX);
        mandatoryPluginArguments.add(KEY_TLS);
        mandatoryPluginArguments.add(KEY_CLIENT_AUTHENTICATION);

        mandatoryRequestArguments.add(KEY_RID);
        mandatoryRequestArguments.add(KEY_DATA);
    }

    @Override
    public void init(boolean logData, Map<String, Object> arguments) throws Exception {
        // Runs first, so an argument map missing any mandatory key fails init before any value is
        // read.
        verifyPluginKeys(arguments);
        tls = getBooleanFromKey(KEY_TLS, arguments, false);
        clientAuthentication = getBooleanFromKey(KEY_CLIENT_AUTHENTICATION, arguments, false);
        keystoreHandler = new KeystoreHandler(getValueFromKey(KEY_KEYSTORE, arguments), getValueFromKey(KEY_PASSWORD, arguments), STORETYPE);
        // The address is built once here and reused by every later connect, with 8081 passed as
        // the default port.
        inetSocketAddress = new InetSocketAddress(getValueFromKey(KEY_HOST, arguments), getIntFromKey(KEY_PORT, arguments, 8081));
        iso8583Handler = new Iso8583Handler(keystoreHandler, getValueFromKey(KEY_WK_ALIAS_PREFIX, arguments), getValueFromKey(KEY_ZMK_ALIAS_PREFIX, arguments));
    }

    @Override
    public void terminate() {
        // iterate over a copy, disconnect removes entries from the map
        for (String rid : new ArrayList<String>(socketConnections.keySet())) {
            try {
                disconnect(rid);
            } catch (Exception e) {
                // A failure on one rid is only logged, so the loop still closes the remaining
                // sockets.
                logWarning("Exception during temination", e);
            }
        }
    }

    @Override
    public Result exec(Map<String, Object> data, Result result) {
        // When a mandatory request key is missing, verifyRequestKeys has already marked the result
        // as an exception, and it is returned without touching the network.
        if (verifyRequestKeys(data, result)) {
            IsoMessage isoResponse = null;
            IsoMessage isoRequest = null;

            String rid = getValueFromKey(KEY_RID, data);
            String xmlRequest = getValueFromKey(KEY_DATA, data);
            try {
                Element operationRequest = getRootElement(xmlRequest);
                if (operationRequest != null) {
                    isoRequest = createIsoMessageRequest(operationRequest, rid);

                    // Runs before getSocket, so a sign-on request opens the very socket it is then
                    // sent over.
                    connectIfSignOn(rid, isoRequest);

                    Socket socket = getSocket(rid, result);
                    if (socket != null) {
                        iso8583Handler.write(socket.getOutputStream(), isoRequest);
                        result.setOutgoingTrafficData(iso8583Handler.getIsoMessageAsXmlString(isoRequest));

                        isoResponse = readResponse(socket, isoRequest);
                        result.setIncommingTrafficData(iso8583Handler.getIsoMessageAsXmlString(isoResponse));

                        // Runs only after the response is read, so a sign-off still gets its reply
                        // before the socket closes.
                        disconnectIfSignOff(rid, isoRequest);
                    }
                } else {
                    logWarning("Failed to parse request xml. ");
                    result.markAsException("Failed to parse request xml.", new Exception("Failed to parse request xml."));
                }
            } catch (Exception e) {
                logWarning("Failure during request sending. ", e);
                result.markAsException("Failure during request sending", e);
            } finally {
                // Grading is skipped once anything has marked a failure or an exception; for
                // example, an unknown rid makes getSocket mark an exception, so no verdicts are
                // checked.
                if (result.getCodeTypeAsLevel() == Result.CodeTypes.NONE || result.getCodeTypeAsLevel() == Result.CodeTypes.OK) {
                    checkResult(data, isoRequest, isoResponse, result);
                }
            }
        }
        return result;
    }

    private void verifyPluginKeys(Map<String, Object> data) throws Exception {
        checkMapWithVector(mandatoryPluginArguments, data);
    }

    private boolean verifyRequestKeys(Map<String, Object> data, Result result) {
        try {
            checkMapWithVector(mandatoryRequestArguments, data);
            return true;
        } catch (Exception e) {
            logWarning(e.toString());
            result.markAsException(e.toString(), e);
            return false;
        }
    }

    private Element getRootElement(String data) throws ParserConfigurationException, SAXException, IOException {
        Document document = XMLParserV3.documentFromString(data, false);
        return document.getDocumentElement();
    }

    private IsoMessage createIsoMessageRequest(Element operationElement, String rid) throws Exception {
        IsoMessage isoMessage = iso8583Handler.createIsoMessage();
        List<Element> fieldElements = XMLParserV3.getChildElementList(operationElement);
        // The type must be set before the fields so that a missing msgtype aborts early; the
        // thrown exception reaches exec's catch and marks the result.
        setIsoType(isoMessage, operationElement);
        setIsoHeader(isoMessage, operationElement);
        setIsoFields(isoMessage, fieldElements, rid);
        return isoMessage;
    }

    private void setIsoType(IsoMessage isoMessage, Element operationElement) {
        if (operationElement.hasAttribute("msgtype")) {
            // The attribute is read as hex: "0200" becomes 0x200 (512), which getMsgTypeAsHex
            // turns back into "0200" for the sign-on and sign-off checks.
            iso8583Handler.setIsoType(isoMessage, Integer.parseInt(operationElement.getAttribute("msgtype"), 16));
        } else {
            throw new UnsupportedOperationException("Type attribute missing in xml!");
        }
    }

    private void setIsoHeader(IsoMessage isoMessage, Element operationElement) {
        if (operationElement.hasAttribute("header")) {
            iso8583Handler.setIsoHeader(isoMessage, operationElement.getAttribute("header"));
        }
    }

    private void setIsoFields(IsoMessage isoMessage, List<Element> fieldElements, String rid) throws Exception {
        for (Element field : fieldElements) {
            // The child element's tag name is passed as the field name, and its value attribute as
            // the field content.
            iso8583Handler.setIsoField(isoMessage, field.getNodeName(), field.getAttribute("value"), rid);
        }
        // Runs after all fields are set, so the adaptation sees the complete message.
        iso8583Handler.adaptFieldValues(isoMessage, rid);
    }

    private IsoMessage readResponse(Socket socket, IsoMessage isoRequest) throws IOException, ParseException {
        byte[] responseLenBuf = read(socket.getInputStream(), 2);
        // Big-endian unsigned length: bytes 0x01 0x2C give 300, so a reply body can be at most
        // 65535 bytes.
        int size = ((responseLenBuf[0] & 0xff) << 8) | (responseLenBuf[1] & 0xff);
        byte[] buf = read(socket.getInputStream(), size);
        // The header length is taken from the request, so the reply is parsed as if it carries a
        // header of the same length.
        int isoHeaderLength = isoRequest.getIsoHeader() == null ? 0 : isoRequest.getIsoHeader().length();
        return iso8583Handler.parseMessage(buf, isoHeaderLength);
    }

    private void checkResult(Map<String, Object> data, IsoMessage request, IsoMessage response, Result result) {
        // A missing response or missing field 39 gives "", which is not "00" and so counts as
        // failed.
        String responseCode = getFieldValue(response, 39);
        if ("00".equals(responseCode)) {
            result.markAsOK();
        } else {
            result.markAsFailed("Failed with response code " + responseCode);
        }
        checkVerdicts(data, request, response, result);
    }

    private void checkVerdicts(Map<String, Object> data, IsoMessage request, IsoMessage response, Result result) {
        Map<String, Object> verdicts = getVerdictEntries(data);
        for (String key : verdicts.keySet()) {
            if (key.startsWith("VERDICT.field")) {
                // substring(13) drops the 13 characters of "VERDICT.field", so "VERDICT.field39"
                // checks response field 39 against that entry's value.
                checkFieldVerdict(Integer.parseInt(key.substring(13)), (String) data.get(key), request, response, result);
            } else {
                logWarning("Invalid verdict: " + key);
            }
            // Stops at the first verdict that is not OK; because the keys come from a HashMap,
            // which failing verdict gets reported first is not fixed.
            if (result.getCodeTypeAsLevel() != Result.CodeTypes.OK) {
                break;
            }
        }
    }

    void checkFieldVerdict(int field, String verdict, IsoMessage request, IsoMessage response, Result result) {
        String expectedValue = verdict;
        String actualValue = getFieldValue(response, field);
        // "/REQUEST.field" is 14 characters, so "/REQUEST.field11" expects response field 11 to
        // equal request field 11; if the request lacks that field, the literal verdict text is
        // expected instead.
        if (verdict.startsWith("/REQUEST.field")) {
            int requestField = Integer.parseInt(verdict.substring(14));
            expectedValue = getFieldValue(request, requestField);
            if (expectedValue.equals("")) {
                expectedValue = verdict;
            }
        }
        // An absent response field always fails, and present values are compared ignoring case.
        if (actualValue.equals("") || !actualValue.equalsIgnoreCase(expectedValue)) {
            result.markAsFailed("Verdict failed for field " + field + ". Expected  '" + expectedValue + "' not equal to acutal: '" + actualValue + "'");
        } else {
            result.markAsOK();
        }
    }

    /**
     * Collects every key that starts with "VERDICT", including malformed ones, which checkVerdicts
     * then logs as invalid.
     */
    Map<String, Object> getVerdictEntries(Map<String, Object> data) {
        Map<String, Object> verdicts = new HashMap<String, Object>();
        for (String key : data.keySet()) {
            if (key.startsWith("VERDICT")) {
                verdicts.put(key, data.get(key));
            }
        }
        return verdicts;
    }

    private byte[] read(InputStream stream, int bytes) throws IOException {
        byte[] buf = new byte[bytes];
        int read = 0;
        // A single read may return fewer bytes than asked for, so it loops until the buffer is
        // full; end of stream ends the loop with a RuntimeException.
        while (read < bytes) {
            int nr = stream.read(buf, read, bytes - read);
            if (nr == -1) {
                throw new RuntimeException("Socket closed.");
            }
            read += nr;
        }
        return buf;
    }

    /**
     * Returns null, with the result marked as an exception, when the rid has no open connection.
     */
    private Socket getSocket(String rid, Result result) {
        Socket socket = null;
        if (socketConnections.containsKey(rid)) {
            socket = socketConnections.get(rid);
        } else {
            logWarning("No connection available for " + rid);
            result.markAsException("No connection available for " + rid, new Exception("No connection available for " + rid));
        }
        return socket;
    }

    private void connectIfSignOn(String rid, IsoMessage isoRequest) throws IOException {
        String msgType = getMsgTypeAsHex(isoRequest);
        String nic = getFieldValue(isoRequest, 70);
        // Message type 0800 with field 70 "001" counts as sign-on; it disconnects first so that
        // connect's duplicate check does not throw on a reconnect.
        if ("0800".equals(msgType) && "001".equals(nic)) {
            disconnect(rid);
            connect(rid);
        }
    }

    private void disconnectIfSignOff(String rid, IsoMessage isoRequest) throws IOException {
        String msgType = getMsgTypeAsHex(isoRequest);
        String nic = getFieldValue(isoRequest, 70);
        // Message type 0800 with field 70 "002" counts as sign-off.
        if ("0800".equals(msgType) && "002".equals(nic)) {
            disconnect(rid);
        }
    }

    private void connect(String rid) {
        try {
            if (socketConnections.containsKey(rid)) {
                throw new RuntimeException("Connection for " + rid + " already exist");
            }
            Socket socket;
            if (tls) {
                SSLContext sslContext = createSslContext();
                SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
                // The factory returns a socket already connected to the host name and port;
                // setting the "HTTPS" identification algorithm makes the handshake check the
                // server certificate against that host name.
                SSLSocket sslSocket = (SSLSocket) sslSocketFactory.createSocket(inetSocketAddress.getHostName(), inetSocketAddress.getPort());
                SSLParameters sslParameters = sslSocket.getSSLParameters();
                sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
                sslSocket.setSSLParameters(sslParameters);
                socket = sslSocket;
            } else {
                socket = new Socket();
                socket.connect(inetSocketAddress);
            }
            socketConnections.put(rid, socket);
            logInfo("Connected " + rid + " towards " + inetSocketAddress.toString());
        } catch (Exception e) {
            // Every failure, including a duplicate rid, is rethrown unchecked and ends up in
            // exec's catch.
            throw new RuntimeException(e);
        }
    }

    private void disconnect(String rid) throws IOException {
        if (socketConnections.containsKey(rid)) {
            Socket socket = socketConnections.get(rid);
            try {
                // Close is attempted only on an open socket, and the finally block drops the map
                // entry even if close throws.
                if (socket.isConnected() && !socket.isClosed()) {
                    socket.close();
                }
            } finally {
                socketConnections.remove(rid);
                logInfo("Closed connection for " + rid + " towards " + inetSocketAddress.toString());
            }
        }
    }

    /**
     * Returns the field as j8583 formats it, so request and response values compare alike, or ""
     * for a null message or an absent field.
     */
    String getFieldValue(IsoMessage isoMessage, int field) {
        if (isoMessage != null && isoMessage.hasField(field)) {
            return isoMessage.getField(field).toString();
        }
        return "";
    }

    String getMsgTypeAsHex(IsoMessage isoRequest) {
        if (isoRequest != null) {
            return String.format("%04X", isoRequest.getType());
        }
        return "";
    }

    private SSLContext createSslContext() throws KeyManagementException, NoSuchAlgorithmException, UnrecoverableKeyException, KeyStoreException, CertificateException, IOException {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // The null trust managers and random source make the JSSE defaults apply; key managers
        // from the keystore are supplied only when client authentication is on.
        if (clientAuthentication) {
            KeyManager[] keyManagers = keystoreHandler.initKeyManagers();
            sslContext.init(keyManagers, null, null);
        } else {
            sslContext.init(null, null, null);
        }
        return sslContext;
    }
}
