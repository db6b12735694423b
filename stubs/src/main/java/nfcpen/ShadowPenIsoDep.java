package nfcpen;

import android.nfc.tech.IsoDep;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowIsoDep;

import java.io.IOException;

/**
 * Stand-in for the NFC controller between the phone and a pen: an IsoDep made from a SimulatedPen's
 * tag sends its command APDUs to that pen; any other IsoDep answers as Robolectric's ShadowIsoDep.
 * Named in robolectric.properties.
 */
@Implements(IsoDep.class)
public class ShadowPenIsoDep extends ShadowIsoDep {

    @RealObject
    private IsoDep realIsoDep;

    @Implementation
    @Override
    protected byte[] transceive(byte[] data) throws IOException {
        SimulatedPen pen = SimulatedPen.heldTo(realIsoDep.getTag());
        return pen != null ? pen.transceive(data) : super.transceive(data);
    }
}
