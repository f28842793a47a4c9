/*
 * Stand-in for the payment host (a switch that can't be had): it answers every request with the
 * type plus 0x10, the request's header and fields echoed, and field 39 set to one response code.
 */
package iso8583host;

import cmg.tools.ffs.plugins.iso8583.Iso8583Field;

import com.solab.iso8583.IsoMessage;
import com.solab.iso8583.IsoType;
import com.solab.iso8583.MessageFactory;
import com.solab.iso8583.parse.FieldParseInfo;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

public class Iso8583Host implements Closeable {

    private static final String HOST_STORE = "example/host.p12";
    private static final String HOST_STORE_PASSWORD = "changeit";

    private final MessageFactory<IsoMessage> messageFactory = new MessageFactory<IsoMessage>();
    private final ServerSocket serverSocket;
    private final int headerLength;
    private final String responseCode;

    /** mode is plain, tls or client-auth; port 0 takes a free port. */
    public Iso8583Host(int port, String mode, int headerLength, String responseCode) throws Exception {
        this.headerLength = headerLength;
        this.responseCode = responseCode;
        Map<Integer, FieldParseInfo> parseMap = new HashMap<Integer, FieldParseInfo>();
        for (Iso8583Field field : Iso8583Field.values()) {
            parseMap.put(field.getPosition(), FieldParseInfo.getInstance(field.getIsoType(), field.getLength(), messageFactory.getCharacterEncoding()));
        }
        for (int type : new int[] { 0x800, 0x200, 0x420, 0x500 }) {
            messageFactory.setParseMap(type, parseMap);
        }
        if ("plain".equals(mode)) {
            serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        } else {
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(HOST_STORE)) {
                store.load(in, HOST_STORE_PASSWORD.toCharArray());
            }
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(store, HOST_STORE_PASSWORD.toCharArray());
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(store);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);
            SSLServerSocket sslServerSocket = (SSLServerSocket) sslContext.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getLoopbackAddress());
            sslServerSocket.setNeedClientAuth("client-auth".equals(mode));
            serverSocket = sslServerSocket;
        }
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Accepts connections on a thread of its own, each served on another, until close. */
    public void start() {
        new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    new Thread(() -> serve(socket)).start();
                } catch (IOException e) {
                    if (!serverSocket.isClosed()) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    private void serve(Socket socket) {
        try (Socket client = socket) {
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            while (true) {
                byte[] buf;
                try {
                    buf = new byte[in.readUnsignedShort()];
                } catch (EOFException e) {
                    return;
                }
                in.readFully(buf);
                IsoMessage request = messageFactory.parseMessage(buf, headerLength);
                System.out.println("Request: " + request.debugString());
                IsoMessage response = messageFactory.createResponse(request);
                response.setIsoHeader(request.getIsoHeader());
                response.setValue(39, responseCode, IsoType.NUMERIC, 2);
                response.write(out, 2);
                System.out.println("Answer: " + response.debugString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("Usage: Iso8583Host PORT [plain|tls|client-auth] [HEADER_LENGTH] [RESPONSE_CODE]");
            System.exit(2);
        }
        Iso8583Host host = new Iso8583Host(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "plain",
                args.length > 2 ? Integer.parseInt(args[2]) : 0, args.length > 3 ? args[3] : "00");
        System.out.println("Iso8583Host listening on " + host.getPort());
        host.start();
    }
}
