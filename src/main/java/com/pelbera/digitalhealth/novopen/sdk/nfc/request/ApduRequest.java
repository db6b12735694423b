package com.pelbera.digitalhealth.novopen.sdk.nfc.request;

import android.nfc.tech.IsoDep;
import android.util.Log;

import com.pelbera.digitalhealth.novopen.sdk.DebugExecutor;
import com.pelbera.digitalhealth.novopen.sdk.nfc.ApduException;
import com.pelbera.digitalhealth.novopen.sdk.nfc.ByteArray;
import com.pelbera.digitalhealth.novopen.sdk.nfc.response.CapabilitiesResponse;
import com.pelbera.digitalhealth.novopen.sdk.nfc.response.EmptyResponse;
import com.pelbera.digitalhealth.novopen.sdk.nfc.response.FileLengthResponse;
import com.pelbera.digitalhealth.novopen.sdk.nfc.response.Tag4DataStream;
import com.pelbera.digitalhealth.novopen.sdk.nfc.tag.InstructionCode;

import java.io.IOException;

/**
 * One command APDU to the Type 4 Tag: CLA 00, the instruction, P1-P2, then Lc and the data when
 * there is data, and Le when an expected length is set (-1 leaves it out).
 *
 * @param <T> The response type for the request
 */
public class ApduRequest<T extends Tag4DataStream> {
    private static final String TAG = "ApduRequest";
    private static final int STATUS_OK = 0x9000;

    /**
     * Selects the capability container file (E1 03) by its file id.
     */
    public static final ApduRequest<EmptyResponse> SELECT_CAPABILITY_CONTAINER = ApduRequestBuilder.createSelectRequest("SELECT_CAPABILITY_CONTAINER", EmptyResponse::new)
            .setParameters(ByteArray.of(0x00, 0x0C))
            .setData(ByteArray.of(0xE1, 0x03))
            .build();
    /**
     * Reads the 15 bytes of the capability container.
     */
    public static final ApduRequest<CapabilitiesResponse> READ_CAPABILITIES = ApduRequestBuilder.createReadBinaryRequest("READ_CAPABILITIES", CapabilitiesResponse::new)
            .setExpectedResponseLength(15)
            .build();
    /**
     * Reads NLEN, the first two bytes of the selected NDEF file.
     */
    public static final ApduRequest<FileLengthResponse> READ_FILE_LENGTH = ApduRequestBuilder.createReadBinaryRequest("READ_FILE_LENGTH", FileLengthResponse::new)
            .setExpectedResponseLength(2)
            .build();
    /**
     * Sets NLEN to 0, telling the pen its message has been read.
     */
    public static final ApduRequest<EmptyResponse> UPDATE_NDEF = ApduRequestBuilder.createUpdateBinaryRequest("UPDATE_NDEF", EmptyResponse::new)
            .setData(ByteArray.of(0x00, 0x00))
            .build();

    private final String name;
    private final InstructionCode instructionCode;
    private final ByteArray parameters;
    private final ByteArray data;
    private final int expectedResponseLength;
    private final ResponseHandler<T> responseHandler;

    public ApduRequest(String name, InstructionCode instructionCode, ByteArray parameters, ByteArray data, int expectedResponseLength, ResponseHandler<T> responseHandler) {
        this.name = name;
        this.instructionCode = instructionCode;
        this.parameters = parameters;
        this.data = data;
        this.expectedResponseLength = expectedResponseLength;
        this.responseHandler = responseHandler;
    }

    /**
     * Throws ApduException when the status word is not 90 00.
     */
    public T execute(IsoDep isoDep) throws IOException, ApduException {
        ByteArray command = ByteArray.of(0x00, instructionCode.getCode()).concat(parameters);
        if (data != null) {
            command = command.concat(data.getLength()).concat(data);
        }
        if (expectedResponseLength >= 0) {
            command = command.concat(expectedResponseLength);
        }
        final ByteArray sent = command;
        DebugExecutor.execute(() -> Log.d(TAG, name + " >> " + sent.toHex()));

        ByteArray response = ByteArray.of(isoDep.transceive(command.getBytes()));
        DebugExecutor.execute(() -> Log.d(TAG, name + " << " + response.toHex()));

        int length = response.getLength();
        if (length < 2 || response.asUInt16BigEndian(length - 2) != STATUS_OK) {
            throw new ApduException(name + " failed, response: " + response.toHex(), null);
        }
        return responseHandler.handle(response.copyOfRange(0, length - 2));
    }
}
