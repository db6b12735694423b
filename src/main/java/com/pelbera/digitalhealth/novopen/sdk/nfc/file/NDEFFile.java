/*
 * Models an NDEF record carrying PHD data, either parsed from bytes read off the pen or assembled
 * for writing. The layout is a 6-byte header, one phdHeader byte, then phdData, whose first bytes
 * are the APDU choice type and length. toByteArray joins those three parts back together, and
 * subclasses parse phdData further.
 */
package com.pelbera.digitalhealth.novopen.sdk.nfc.file;

import com.pelbera.digitalhealth.novopen.sdk.nfc.ByteArray;
import com.pelbera.digitalhealth.novopen.sdk.nfc.phdc.ApduChoice;
import com.pelbera.digitalhealth.novopen.sdk.nfc.phdc.ApduType;

import java.io.Serializable;
import java.util.Objects;

public class NDEFFile implements Serializable {

    static final ByteArray FIRST_BYTES = ByteArray.of(0xd1, 3); //D1 is the NDEF record header, 03 is the type length
    /**
     * The last three header bytes; validate requires them at offsets 3 to 5.
     */
    static final ByteArray LAST_BYTES = ByteArray.of(80, 72, 68);

    private final ByteArray header;
    private final int phdHeader;
    private final ByteArray phdData;
    private final ApduChoice apduChoice;


    public NDEFFile(final ByteArray ndefFileBytes) {
        validate(ndefFileBytes);

        // Byte 2, between FIRST_BYTES and LAST_BYTES, is kept in the header but never checked.
        this.header = ndefFileBytes.copyOfRange(0, 6);
        this.phdHeader = ndefFileBytes.asUnsignedInt(6);

        // At least 11 bytes are needed to read the 2-byte type at offset 7 and the 2-byte length
        // at offset 9. Shorter files get a null apduChoice.
        if (ndefFileBytes.getLength() > 10) {
            final var apduType = ApduType.fromCode(ndefFileBytes.asUInt16BigEndian(7));

            final var dataLength = ndefFileBytes.asUInt16BigEndian(9);

            this.apduChoice = new ApduChoice(apduType, dataLength);
        } else {
            this.apduChoice = null;
        }

        // phdData keeps those APDU choice bytes, which is why the subclass parsers start their
        // readers past them.
        this.phdData = ndefFileBytes.copyOfRange(7); //phdData goes from byte 7 unto the end
    }

    public NDEFFile(final ApduType type, final int phdHeader, final ByteArray phdData) {


        // The choice records the length of phdData as passed in, before the choice bytes are
        // prefixed to it.
        this.apduChoice = type != null ? new ApduChoice(type, phdData.getLength()) : null;
        this.phdHeader = phdHeader;
        this.phdData = this.apduChoice != null
                ? this.apduChoice.toByteArray().concat(phdData)
                : phdData;
        // The third header byte is the phdData length plus one for the phdHeader byte. Example: 10
        // bytes of phdData give 11, and toByteArray then yields 17 bytes.
        this.header = FIRST_BYTES.concat(this.phdData
                .getLength() + 1)
                .concat(LAST_BYTES);


    }

    public ByteArray toByteArray() {
        return this.header.concat(this.phdHeader).concat(this.phdData);
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final NDEFFile that = (NDEFFile) o;
        return phdHeader == that.phdHeader && Objects.equals(header, that.header) && Objects.equals(phdData, that.phdData) && Objects.equals(apduChoice, that.apduChoice);
    }

    @Override
    public int hashCode() {
        return Objects.hash(header, phdHeader, phdData, apduChoice);
    }

    private static void validate(final ByteArray ndefFileBytes) {
        // Seven bytes is the minimum: the 6-byte header plus the phdHeader byte read at index 6.
        if (ndefFileBytes.getLength() < 7) {
            throw new IllegalArgumentException("Not a valid NDEFFile Header");
        }

        if (!ndefFileBytes.copyOfRange(0, 2).equals(FIRST_BYTES)) {
            throw new IllegalArgumentException("Not a valid NDEFFile Header");
        }

        if (!ndefFileBytes.copyOfRange(3, 6).equals(LAST_BYTES)) {
            throw new IllegalArgumentException("Not a valid NDEFFile Header");
        }
    }

    public ApduChoice getApduChoice() {
        return apduChoice;
    }

    public ByteArray getHeader() {
        return header;
    }

    public ByteArray getPhdData() {
        return phdData;
    }

    public int getPhdHeader() {
        return phdHeader;
    }
}
