/*
 * Reads one PHD file from the pen over ISO-DEP and parses it into a typed NDEF file. A subclass
 * supplies the request that selects the file, an optional pause and the parser. execute then reads
 * the file length, pulls the bytes in chunks, parses them, updates the session message counter
 * from the parsed header and finally sends the NDEF update. The static helper builds the manager's
 * outgoing data APDU, numbered from the same session.
 */
package com.pelbera.digitalhealth.novopen.sdk.nfc.command;

import android.util.Log;

import com.pelbera.digitalhealth.novopen.sdk.DebugExecutor;
import com.pelbera.digitalhealth.novopen.sdk.nfc.ApduException;
import com.pelbera.digitalhealth.novopen.sdk.nfc.ByteArray;
import com.pelbera.digitalhealth.novopen.sdk.nfc.file.NDEFFile;
import com.pelbera.digitalhealth.novopen.sdk.nfc.phdc.ApduType;
import com.pelbera.digitalhealth.novopen.sdk.nfc.phdc.ChoiceType;
import com.pelbera.digitalhealth.novopen.sdk.nfc.request.ApduRequest;
import com.pelbera.digitalhealth.novopen.sdk.nfc.request.ApduRequestBuilder;
import com.pelbera.digitalhealth.novopen.sdk.nfc.request.PHDSession;
import com.pelbera.digitalhealth.novopen.sdk.nfc.response.EmptyResponse;
import com.pelbera.digitalhealth.novopen.sdk.nfc.response.FileLengthResponse;
import com.pelbera.digitalhealth.novopen.sdk.nfc.response.Tag4DataStream;

import java.io.IOException;

abstract class AbstractReadFile<T extends NDEFFile>  {
    private static final String TAG = "AbstractReadFile";
    /**
     * Largest chunk asked for in one read-binary request; longer files take several requests.
     */
    private static final int MAX_FILE_LENGTH = 255;

    public T execute(PHDSession session) throws IOException, ApduException {
        getFileRequest(session).execute(session.getIsoDep());
        // A positive value pauses this thread between the file request and the length read; zero
        // or less skips the pause.
        final var sleepTimeMillis = waitAfterGetFileRequestInMillis();
        if (sleepTimeMillis > 0) {
            try {
                DebugExecutor.execute(() -> Log.d(TAG, "SLEEPING: " + sleepTimeMillis));


                Thread.sleep(sleepTimeMillis);
            } catch (InterruptedException ie) {
                // An interrupt during the pause aborts the whole read as an ApduException, so no
                // length is read.
                throw new ApduException("WAIT EXCEPTION", ie);
            }
        }
        final FileLengthResponse length = ApduRequest.READ_FILE_LENGTH.execute(session.getIsoDep());
        var startOffset = 0;
        var result = ByteArray.of(new byte[0]);
        var fileLength = length.getFileLength();
        // Example: a 600-byte file is read as 255, 255 and 90 bytes with startOffset 0, 1 and 2; a
        // length of 0 skips the loop and hands an empty array to handleResponse.
        var bytesToRead = Math.min(MAX_FILE_LENGTH, fileLength);
        // Read the file in chunks of at most MAX_FILE_LENGTH bytes
        while (bytesToRead > 0) {

            final var file = ApduRequestBuilder.createReadBinaryRequest("READ_FILE", Tag4DataStream::new)
                    .setParameters(ByteArray.of(startOffset, 2 - startOffset))
                    .setExpectedResponseLength(bytesToRead)
                    .build()
                    .execute(session.getIsoDep());
            result = result.concat(file.getResponseBytes());
            fileLength = fileLength - bytesToRead;
            bytesToRead = Math.min(MAX_FILE_LENGTH, fileLength);
            startOffset++;
        }

        // Parsing comes before the counter update, so a handleResponse failure leaves the session
        // untouched. A phdHeader of 0 calls session.start(); any other value is passed to the
        // session as the agent's message count.
        var phdFile = handleResponse(result);
        final var agentResponseNumber = phdFile.getPhdHeader();
        if (agentResponseNumber  == 0) {
            session.start();
        } else {
            session.setMessageCountFromAgentResponse(agentResponseNumber);
        }


        // Sent only after the file has been read, parsed and the counter updated; an exception in
        // any earlier step skips it.
        ApduRequest.UPDATE_NDEF.execute(session.getIsoDep());

        return phdFile;
    }

    protected abstract ApduRequest<?> getFileRequest(PHDSession session);

    /**
     * The default of zero means no pause; subclasses override it to add one.
     */
    protected long waitAfterGetFileRequestInMillis() {
        return 0;
    }

    protected abstract T handleResponse(ByteArray phdFileBytes);

    /**
     * Writes the manager's data APDU (IEEE 11073-20601 PRST: octet-string length, invoke id,
     * message choice, its length and arguments) as the session's next NDEF message.
     */
    static ApduRequest<?> createDataApduRequest(PHDSession session, String name, int invokeId, ChoiceType choiceType, ByteArray arguments) {
        // Each value is split into its high byte then its low byte. Example: invokeId 0x1234, a
        // choice code and 3 argument bytes give 12 34, the code's two bytes, 00 03 and the
        // arguments, 9 bytes in all. The NDEF data then becomes 00 09 followed by those 9 bytes.
        final var dataApdu = ByteArray.of(invokeId >> 8, invokeId, choiceType.getCode() >> 8, choiceType.getCode(), arguments.getLength() >> 8, arguments.getLength())
                .concat(arguments);
        return ApduRequestBuilder.createUpdateBinaryRequest(name, EmptyResponse::new)
                .setNDEFFile(new NDEFFile(ApduType.PRST, session.getNextPhdRequestCount(), ByteArray.of(dataApdu.getLength() >> 8, dataApdu.getLength()).concat(dataApdu)))
                .build();
    }

}
