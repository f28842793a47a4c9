/*
 * Builds, fills, prints and parses ISO 8583 messages through a shared MessageFactory whose parse
 * maps are registered once in the constructor. Callers create a message, set its type and header,
 * then set fields by name through setIsoField, where the value "DEFAULT" is replaced by a
 * generated time, trace number, reference number or key. Before writing, adaptFieldValues rewrites
 * field 96 or field 52 with key material from the KeystoreHandler, using the working key and zone
 * master key found under the configured prefixes plus the caller's rid. Parsed or built messages
 * can be rendered as plain text or as a flat XML string.
 */
package cmg.tools.ffs.plugins.iso8583;

import cmg.tools.ffs.util.KeystoreHandler;

import com.solab.iso8583.IsoMessage;
import com.solab.iso8583.IsoType;
import com.solab.iso8583.IsoValue;
import com.solab.iso8583.MessageFactory;
import com.solab.iso8583.impl.SimpleTraceGenerator;
import com.solab.iso8583.parse.AlphaParseInfo;
import com.solab.iso8583.parse.BinaryParseInfo;
import com.solab.iso8583.parse.Date10ParseInfo;
import com.solab.iso8583.parse.Date4ParseInfo;
import com.solab.iso8583.parse.FieldParseInfo;
import com.solab.iso8583.parse.LllvarParseInfo;
import com.solab.iso8583.parse.LlvarParseInfo;
import com.solab.iso8583.parse.NumericParseInfo;
import com.solab.iso8583.parse.TimeParseInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.crypto.SecretKey;

public class Iso8583Handler {
    
    /**
     * Passed to IsoMessage.write as the number of length-header bytes written before the message
     * body.
     */
    private static final int MESSAGE_HEADER_LENGTH = 2;
        
    /**
     * Used for every encryption here; with NoPadding the input must be a multiple of 8 bytes,
     * which the 16-byte key and the 8-byte PIN block both satisfy.
     */
    private static final String CIPHER = "DESede/ECB/NoPadding";
    
    private static final int KEY_LENGTH = 112;
    
    private final MessageFactory<IsoMessage> messageFactory = new MessageFactory<IsoMessage>();
    
    /**
     * Seeded with the current milliseconds modulo 10000, so the first trace starts in 0..9999.
     * Field 11 defaults draw from it, and the field 37 default reuses its last value.
     */
    private final SimpleTraceGenerator simpleTraceGenerator=new SimpleTraceGenerator((int)(System.currentTimeMillis() % 10000));
    
    private String iso8583WKPrefix;
    
    private String iso8583ZMKPrefix;
    
    private KeystoreHandler keystoreHandler;

    public Iso8583Handler(KeystoreHandler keystoreHandler, String iso8583WKPrefix, String iso8583ZMKPrefix) {
        // Parse maps are registered before any message can be parsed, so parseMessage works right
        // after construction.
        setupParserMaps();
        this.iso8583WKPrefix = iso8583WKPrefix;
        this.iso8583ZMKPrefix = iso8583ZMKPrefix;
        this.keystoreHandler=keystoreHandler;
    }
    
    public IsoMessage createIsoMessage () {
        return new IsoMessage();
    }
    
    /**
     * Only message types registered in setupParserMaps (0x810, 0x210, 0x430, 0x510) have field
     * layouts; isoHeaderLength is the number of header bytes skipped before the type.
     */
    public IsoMessage parseMessage (byte[] buf, int isoHeaderLength) throws UnsupportedEncodingException, ParseException  {
        return messageFactory.parseMessage(buf, isoHeaderLength);
    }
    
    public void write (OutputStream outputStream,  IsoMessage isoMessage) throws IOException {
        isoMessage.write(outputStream, MESSAGE_HEADER_LENGTH);
    }
    
    public void setIsoType (IsoMessage isoMessage, int msgType) {
        isoMessage.setType(msgType);
    }
    
    public void setIsoHeader (IsoMessage isoMessage, String isoHeader) {
        isoMessage.setIsoHeader(isoHeader);
    }
    
    /**
     * Looks the field up by its upper-cased name in Iso8583Field, which supplies its type,
     * position and length. A length of -1 means the type's own length rule applies. rid is used
     * only when a DEFAULT key value is needed for field 96. An unknown name throws a
     * RuntimeException and leaves the message unchanged.
     */
    public void setIsoField (IsoMessage isoMessage, String fieldName, String value, String rid) throws Exception {
        Object localValue=value;
        if (Iso8583Field.isMember(fieldName.toUpperCase())) {
            Iso8583Field isoField=Iso8583Field.valueOf(fieldName.toUpperCase());
            IsoType isoType=isoField.getIsoType();
            int position=isoField.getPosition();
            int length=isoField.getLength();
                        
            // The "DEFAULT" check ignores case; any other string is stored as given.
            if (value.equalsIgnoreCase("DEFAULT")) {
                localValue=getDefaultFieldValue(position, rid);
            } 
                        
            IsoValue<Object> isoValue;
    
            if (length!=-1) {
                isoValue=new IsoValue<Object> (isoType, localValue, length);
            } else {
                isoValue=new IsoValue<Object> (isoType, localValue);
            }
            isoMessage.setField(position, isoValue);
        } else {
            throw new RuntimeException ("Unknown field: "+fieldName+". Definition missing!");
        }
       
    }
    
    public String getIsoMessageAsString (IsoMessage isoMessage) {
        StringBuilder sb=new StringBuilder(); 
        
        // The type is printed as four hex digits, e.g. 0x210 becomes "0210".
        sb.append("Type="+String.format("%04X", isoMessage.getType()));
        
        sb.append("\nIsoHeader="+isoMessage.getIsoHeader());
               
        // Positions 0 through 128 are scanned inclusively, so both bitmaps' fields are covered and
        // absent ones are skipped.
        for (int i=0;i<=128;i++) {
            if (isoMessage.hasField(i)) {
                IsoValue<Object> field=isoMessage.getAt(i);
                sb.append("\nField="+i+" Value="+field.getValue()+" Type="+field.getType().name()+" Length="+field.getLength());
            }
        }
        
        sb.append("\nASCII message="+isoMessage.debugString());
        
        return sb.toString();
    }
    
    public String getIsoMessageAsXmlString (IsoMessage isoMessage) {
        StringBuilder sb=new StringBuilder(); 
        
        String msgType=String.format("%04X", isoMessage.getType());
        String isoHeader=isoMessage.getIsoHeader();
             
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
        // The header attribute is left out entirely when the message has no ISO header, rather
        // than written empty.
        if (isoHeader!=null) {
            sb.append("\n<operation header=\""+escapeXml(isoHeader)+"\" msgtype=\""+msgType+"\">");
        } else {
            sb.append("\n<operation msgtype=\""+msgType+"\">");
        }
               
        for (int i=0;i<=128;i++) {
            if (isoMessage.hasField(i)) {
                IsoValue<Object> field=isoMessage.getAt(i);
                // Each field becomes an element named after its position, e.g. field 11 becomes
                // <field11 value="..." />, with the value taken from IsoValue's string form and
                // escaped.
                sb.append("\n\t<field"+i+" value=\""+escapeXml(String.valueOf(field))+"\" />");
            }
        }
        
        sb.append ("\n</operation>");
                
        return sb.toString();
    }
    
    /**
     * Produces the generated value for a field set to DEFAULT. Dates and times use the current
     * clock; field 7 is a Date object that the field's type formats, while 12, 13 and 15 are
     * preformatted strings. Any other position throws UnsupportedOperationException.
     */
    private Object getDefaultFieldValue (int fieldPosition, String rid) throws Exception {
        Object object;
        if (fieldPosition==7) {
            object=new Date();
        } else if (fieldPosition==11) {
            object=simpleTraceGenerator.nextTrace();
        } else if (fieldPosition==12) {
            object=new SimpleDateFormat("HHmmss",Locale.ENGLISH).format(new Date());
        } else if (fieldPosition==13) {
            object=new SimpleDateFormat("MMdd",Locale.ENGLISH).format(new Date());
        } else if (fieldPosition==15) {
            object=new SimpleDateFormat("MMdd",Locale.ENGLISH).format(new Date());
        } else if (fieldPosition==37) {
            object=getDefaultRetrievalReferenceNumberValue();
        } else if (fieldPosition==96) {  // keyexchange
            // Returns the SecretKey itself, not a hex string; adaptFieldValues later replaces it
            // with the encrypted form.
            object=keystoreHandler.getDESKey(iso8583WKPrefix+rid);
        } else {
            throw new UnsupportedOperationException("Default value not supported for field at position "+fieldPosition);
        }
        
        return object;
    }
    
    /**
     * Builds a 12-character value matching the AlphaParseInfo(12) layout of field 37: the last
     * trace left-padded to 6 digits plus HHmmss. Example: last trace 42 at 14:05:09 gives
     * "000042140509". Setting field 11 to DEFAULT first makes both fields share the same trace
     * number.
     */
    private String getDefaultRetrievalReferenceNumberValue () {
        StringBuilder fieldValue=new StringBuilder();
        fieldValue.append(padLeft(""+simpleTraceGenerator.getLastTrace(), 6, '0'));
        fieldValue.append(new SimpleDateFormat("HHmmss",Locale.ENGLISH).format(new Date()));
        
        return fieldValue.toString();
    }
    
    /**
     * Only one field is rewritten: field 96 takes priority, and field 52 is rewritten only when 96
     * is absent. Field 52 also needs field 35 present, since its track data feeds the account
     * block.
     */
    public void adaptFieldValues (IsoMessage isoMessage, String rid) throws Exception {
        if (isoMessage.hasField(96)) {
            isoMessage.updateValue(96, adaptKeyexchangeValue(rid));
        } else if (isoMessage.hasField(52)) {
            isoMessage.updateValue(52, adaptPinDataValue(isoMessage.getObjectValue(35), isoMessage.getObjectValue(52), rid));
        }
    }
    
    /* 
     * The working key is encrypted by the ZMK and followed by the check digits
     * calculated with the working key, both hex encoded after the "0012" prefix.
     */
    private String adaptKeyexchangeValue (String rid) throws Exception {
        SecretKey workingKey=keystoreHandler.getDESKey(iso8583WKPrefix+rid); 
        SecretKey zoneMasterKey=keystoreHandler.getDESKey(iso8583ZMKPrefix+rid);
        
        byte[] key = workingKey.getEncoded();
        // Arrays.copyOf truncates or zero-fills the encoded key to exactly 16 bytes, two cipher
        // blocks.
        key=Arrays.copyOf(key, 16); // we make it 128 bit
        key=keystoreHandler.encrypt(key, zoneMasterKey, CIPHER);
        // Check digits come from encrypting eight zero bytes under the working key.
        byte[] checkDigits=keystoreHandler.calculateCheckDigits(
                new byte[8], 
                workingKey, 
                CIPHER, 
                3);
        return "0012"+KeystoreHandler.encodeToHexString(key)+KeystoreHandler.encodeToHexString(checkDigits);
    }
    
    /*
     * pinBlock="0"+pinDigitLength(hex)+PIN+PIN_fill_characters, 16 characters long, fill character is "f"
     * accountBlock=last 12 digits of iso field 35 without its last digit, left padded with "0" to 16
     * encryptedPinData=encrypt(pinBlock xor accountBlock; workingKey)
     */
    private byte[] adaptPinDataValue (String trackData, String pin, String rid) throws Exception {
        SecretKey workingKey=keystoreHandler.getDESKey(iso8583WKPrefix+rid);
        // Drops the last character, then keeps the final 12 of what remains, so trackData must be
        // at least 13 characters or substring throws.
        trackData=trackData.substring(0, (trackData.length()-1));
        trackData=trackData.substring(trackData.length()-12);
        // Example: "1234567890123456" becomes "123456789012345", then "456789012345", then
        // "0000456789012345".
        trackData=padLeft(trackData, 16, '0');
        // The PIN length is written in hex after a leading "0", then the PIN is filled with 'f' to
        // 14 characters. Example: "1234" becomes "041234ffffffffff", 16 hex digits.
        pin=String.format("0%x%s", pin.length(), padRight(pin, 14, 'f'));
        pin=xor(pin, trackData);
        // The 16 hex digits become 8 bytes, one block, which matches the BinaryParseInfo(8) layout
        // of field 52.
        byte[] pinArray=KeystoreHandler.decodeHex(pin);
        pinArray=keystoreHandler.encrypt(pinArray, workingKey, CIPHER);
        return pinArray;
    }
    
    /**
     * Prepends enough padding to reach count. A string already at or over count comes back
     * unchanged, because the loop adds nothing.
     */
    private String padLeft (String src, int count, char padding) {
        if (count==src.length()) {
            return src;
        } 
        
        StringBuilder builder=new StringBuilder();
        for (int i=src.length();i<count;i++) {
            builder.append(padding);
        }
        
        builder.append(src);
        return builder.toString();
    }
    
    /**
     * Mirror of padLeft that appends the padding; longer input is returned unchanged.
     */
    private String padRight (String src, int count, char padding) {
        if (count==src.length()) {
            return src;
        }
        
        StringBuilder builder=new StringBuilder(src);
        for (int i=src.length();i<count;i++) {
            builder.append(padding);
        }
        
        return builder.toString();
    }
    
    private String escapeXml (String value) {
        // "&" is replaced first so the entities added by the later replacements are not escaped
        // again. Single quotes are left alone because attribute values are always wrapped in
        // double quotes.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
    
    /**
     * Both inputs must be hex strings. A "1" is prepended to each so leading zeros survive
     * BigInteger parsing. For equal-length inputs the two leading 1 digits cancel in the xor, and
     * the result is padded back to 16 hex digits.
     */
    private String xor (String a, String b) {
        BigInteger aa=new BigInteger(String.format("1%s", a), 16);
        BigInteger bb=new BigInteger(String.format("1%s", b), 16);
        BigInteger cc=aa.xor(bb);
        return padLeft(cc.toString(16), 16, '0');
    }
    
    /**
     * Registers one field layout per response message type. LinkedHashMap keeps the fields in
     * ascending order, the order they are read from the buffer. A field set in an incoming bitmap
     * must have an entry in its type's map to be parsed.
     */
    private void setupParserMaps () {
        Map<Integer, FieldParseInfo> parseMap=new LinkedHashMap<Integer, FieldParseInfo>();
        parseMap.put(7, new Date10ParseInfo());
        parseMap.put(11, new NumericParseInfo(6));
        parseMap.put(12, new TimeParseInfo());
        parseMap.put(13, new Date4ParseInfo());
        parseMap.put(15, new Date4ParseInfo());
        parseMap.put(32, new LlvarParseInfo());
        parseMap.put(37, new AlphaParseInfo(12));
        parseMap.put(39, new NumericParseInfo(2));
        parseMap.put(70, new NumericParseInfo(3));
        parseMap.put(96, new LllvarParseInfo());
        parseMap.put(100, new LlvarParseInfo());
        // 0x810 is the network management response, which carries key exchange data in field 96.
        messageFactory.setParseMap(0x810, parseMap);

        parseMap=new LinkedHashMap<Integer, FieldParseInfo>();
        parseMap.put(3, new NumericParseInfo(6));
        parseMap.put(4, new NumericParseInfo(12));
        parseMap.put(5, new NumericParseInfo(12));
        parseMap.put(7, new Date10ParseInfo());
        parseMap.put(9, new NumericParseInfo(8));
        parseMap.put(11, new NumericParseInfo(6));
        parseMap.put(12, new TimeParseInfo());
        parseMap.put(13, new Date4ParseInfo());
        parseMap.put(15, new Date4ParseInfo());
        parseMap.put(18, new NumericParseInfo(4));
        parseMap.put(32, new LlvarParseInfo());
        parseMap.put(35, new LlvarParseInfo());
        parseMap.put(37, new AlphaParseInfo(12));
        parseMap.put(38, new AlphaParseInfo(6));
        parseMap.put(39, new NumericParseInfo(2));
        parseMap.put(41, new AlphaParseInfo(8));
        parseMap.put(42, new AlphaParseInfo(15));
        parseMap.put(43, new AlphaParseInfo(40));
        parseMap.put(49, new AlphaParseInfo(3));
        parseMap.put(50, new NumericParseInfo(3));
        parseMap.put(52, new BinaryParseInfo(8));
        parseMap.put(54, new LllvarParseInfo());
        parseMap.put(100, new LlvarParseInfo());
        parseMap.put(102, new LlvarParseInfo());
        parseMap.put(103, new LlvarParseInfo());
        // 0x210 is the financial response; field 52 is read as 8 raw bytes, matching what
        // adaptPinDataValue produces.
        messageFactory.setParseMap(0x210, parseMap);

        parseMap=new LinkedHashMap<Integer, FieldParseInfo>();
        parseMap.put(3, new NumericParseInfo(6));
        parseMap.put(4, new NumericParseInfo(12));
        parseMap.put(5, new NumericParseInfo(12));
        parseMap.put(7, new Date10ParseInfo());
        parseMap.put(9, new NumericParseInfo(8));
        parseMap.put(11, new NumericParseInfo(6));
        parseMap.put(12, new TimeParseInfo());
        parseMap.put(13, new Date4ParseInfo());
        parseMap.put(15, new Date4ParseInfo());
        parseMap.put(32, new LlvarParseInfo());
        parseMap.put(35, new LlvarParseInfo());
        parseMap.put(37, new AlphaParseInfo(12));
        parseMap.put(38, new AlphaParseInfo(6));
        parseMap.put(39, new NumericParseInfo(2));
        parseMap.put(49, new AlphaParseInfo(3));
        parseMap.put(50, new NumericParseInfo(3));
        parseMap.put(90, new NumericParseInfo(42));
        parseMap.put(95, new AlphaParseInfo(42));
        parseMap.put(100, new LlvarParseInfo());
        parseMap.put(102, new LlvarParseInfo());
        parseMap.put(103, new LlvarParseInfo());
        // 0x430 is the reversal response, which adds the original data elements (90) and
        // replacement amounts (95).
        messageFactory.setParseMap(0x430, parseMap);
        
        parseMap=new LinkedHashMap<Integer, FieldParseInfo>();
        parseMap.put(7, new Date10ParseInfo());
        parseMap.put(11, new NumericParseInfo(6));
        parseMap.put(12, new TimeParseInfo());
        parseMap.put(13, new Date4ParseInfo());
        parseMap.put(15, new Date4ParseInfo());
        parseMap.put(18, new NumericParseInfo(4));
        parseMap.put(32, new LlvarParseInfo());
        parseMap.put(37, new AlphaParseInfo(12));
        parseMap.put(39, new NumericParseInfo(2));
        parseMap.put(50, new NumericParseInfo(3));
        parseMap.put(100, new LlvarParseInfo());
        // 0x510 is the reconciliation response, which uses the network-level fields only.
        messageFactory.setParseMap(0x510, parseMap);
    }
}
