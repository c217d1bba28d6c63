/* Stand-in for the host's DataObjectUtil: packs persistence DataObjects for transfer. */
package com.me.opmanager.extranet.remote.communication.fw;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;

public class DataObjectUtil {

    /**
     * Serializes the rows now; NotSerializableException when the object (or a value in it) cannot
     * be serialized.
     */
    public static DataObject getDataObject(com.adventnet.persistence.DataObject dobj) throws NotSerializableException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(dobj);
        } catch (NotSerializableException e) {
            throw e;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new DataObject(bytes.toByteArray());
    }
}
