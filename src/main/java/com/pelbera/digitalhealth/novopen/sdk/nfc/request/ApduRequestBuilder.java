/*
 * Assembles ApduRequest objects for the tag. One of three static factories fixes the instruction
 * code and response handler, then public setters chained on the same builder fill in the
 * parameters, payload and expected response length. build copies the current values into a new
 * ApduRequest. Because build reads the fields at call time, a builder can be reused, and later
 * setter calls affect only requests built afterwards.
 */
package com.pelbera.digitalhealth.novopen.sdk.nfc.request;

import com.pelbera.digitalhealth.novopen.sdk.nfc.ByteArray;
import com.pelbera.digitalhealth.novopen.sdk.nfc.file.NDEFFile;
import com.pelbera.digitalhealth.novopen.sdk.nfc.response.Tag4DataStream;
import com.pelbera.digitalhealth.novopen.sdk.nfc.tag.InstructionCode;

/**
 * Helper to build requests easily. Can keep an internal state and building multiple requests due to chaining of commands possible
 *
 * @param <T> The response type for the request
 */
public class ApduRequestBuilder<T extends Tag4DataStream> {

    private final String name;
    private InstructionCode instructionCode;
    /**
     * Two zero values are sent as parameters unless setParameters replaces them.
     */
    private ByteArray parameters = ByteArray.of(0x00, 0x00);
    private ByteArray data;
    /**
     * -1 is the value build passes on when setExpectedResponseLength was never called.
     */
    private int expectedResponseLength = -1;
    private ResponseHandler<T> responseHandler;

    /**
     * Package-private, so outside code starts from a factory that has already chosen the
     * instruction.
     */
    ApduRequestBuilder(String name) {
        this.name = name;
    }

    public ApduRequestBuilder<T> setNDEFFile(NDEFFile ndefFile) {
        // The payload is the serialized file prefixed by 0x00 and its length: a 10-byte file
        // becomes 00 0A followed by those 10 bytes, 12 in all. This replaces any data set earlier.
        ByteArray bytes = ndefFile.toByteArray();
        ByteArray wrappedWithLength = ByteArray.of(0x00, bytes.getLength());
        return setData(wrappedWithLength.concat(bytes));
    }

    public ApduRequest<T> build() {
        return new ApduRequest<>(name, instructionCode, parameters, data, expectedResponseLength, responseHandler);
    }

    public static <T extends Tag4DataStream> ApduRequestBuilder<T> createSelectRequest(String name, ResponseHandler<T> responseHandler) {
        return new ApduRequestBuilder<T>(name)
                .setInstructionCode(InstructionCode.SELECT)
                .setResponseHandler(responseHandler);
    }

    public static <T extends Tag4DataStream> ApduRequestBuilder<T> createUpdateBinaryRequest(String name, ResponseHandler<T> responseHandler) {
        return new ApduRequestBuilder<T>(name)
                .setInstructionCode(InstructionCode.UPDATE_BINARY)
                .setResponseHandler(responseHandler);
    }

    public static <T extends Tag4DataStream> ApduRequestBuilder<T> createReadBinaryRequest(String name, ResponseHandler<T> responseHandler) {
        return new ApduRequestBuilder<T>(name)
                .setInstructionCode(InstructionCode.READ_BINARY)
                .setResponseHandler(responseHandler);
    }

    /**
     * Private, like setResponseHandler, so the instruction and handler stay as the factory set
     * them.
     */
    private ApduRequestBuilder<T> setInstructionCode(InstructionCode instructionCode) {
        this.instructionCode = instructionCode;
        return this;
    }

    private ApduRequestBuilder<T> setResponseHandler(ResponseHandler<T> responseHandler) {
        this.responseHandler = responseHandler;
        return this;
    }

    public ApduRequestBuilder<T> setData(ByteArray data) {
        this.data = data;
        return this;
    }

    public ApduRequestBuilder<T> setExpectedResponseLength(int expectedResponseLength) {
        this.expectedResponseLength = expectedResponseLength;
        return this;
    }

    public ApduRequestBuilder<T> setParameters(ByteArray parameters) {
        this.parameters = parameters;
        return this;
    }

}
