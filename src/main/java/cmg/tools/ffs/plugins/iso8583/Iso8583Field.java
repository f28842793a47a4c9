/*
 * Lists the ISO 8583 data elements this plugin knows about, each with its field position, j8583
 * IsoType and fixed length. A length of -1 appears only with date, time, LLVAR and LLLVAR types,
 * whose size comes from the type or from the length prefix. isMember tells whether a name matches
 * one of these constants.
 */
package cmg.tools.ffs.plugins.iso8583;

import com.solab.iso8583.IsoType;

public enum Iso8583Field {
    FIELD3(3, IsoType.NUMERIC, 6),
    FIELD4(4, IsoType.NUMERIC, 12),
    FIELD5(5, IsoType.NUMERIC, 12),
    FIELD6(6, IsoType.NUMERIC, 6),
    FIELD7(7, IsoType.DATE10, -1),
    FIELD8(8, IsoType.NUMERIC, 8),
    FIELD9(9, IsoType.NUMERIC, 8),
    FIELD11(11, IsoType.NUMERIC, 6),
    FIELD12(12, IsoType.TIME, -1),
    FIELD13(13, IsoType.DATE4, -1),
    FIELD14(14, IsoType.DATE4, -1),
    FIELD15(15, IsoType.DATE4, -1),
    FIELD18(18, IsoType.NUMERIC, 4),
    FIELD22(22, IsoType.NUMERIC, 3),
    FIELD25(25, IsoType.NUMERIC, 2),
    FIELD26(26, IsoType.NUMERIC, 2),
    FIELD32(32, IsoType.LLVAR, -1),
    FIELD35(35, IsoType.LLVAR, -1),
    FIELD37(37, IsoType.ALPHA, 12),
    FIELD38(38, IsoType.ALPHA, 6),
    FIELD41(41, IsoType.ALPHA, 8),
    FIELD42(42, IsoType.ALPHA, 15),
    FIELD43(43, IsoType.ALPHA, 40),
    FIELD49(49, IsoType.ALPHA, 3),
    FIELD50(50, IsoType.NUMERIC, 3),
    FIELD52(52, IsoType.BINARY, 8),
    FIELD70(70, IsoType.NUMERIC, 3),
    FIELD90(90, IsoType.NUMERIC, 42),
    FIELD95(95, IsoType.ALPHA, 42),
    FIELD96(96, IsoType.LLLVAR, -1),
    FIELD100(100, IsoType.LLVAR, -1),
    FIELD102(102, IsoType.LLVAR, -1),
    FIELD103(103, IsoType.LLVAR, -1);

    private final int position;
    private final IsoType isoType;
    private final int length;

    private Iso8583Field(int position, IsoType isoType, int length)
    {
        this.position = position;
        this.isoType = isoType;
        this.length = length;
    }

    public int getPosition() {
        return position;
    }

    public IsoType getIsoType() {
        return isoType;
    }

    public int getLength() {
        return length;
    }

    /**
     * valueOf throws for unknown names and for null, and both cases are caught, so the result is
     * always true or false; the match is case-sensitive, so "FIELD3" is a member but "field3" is
     * not.
     */
    public static boolean isMember(String fieldName) {
        try {
            Iso8583Field.valueOf(fieldName);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
