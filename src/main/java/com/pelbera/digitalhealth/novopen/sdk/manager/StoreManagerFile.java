package com.pelbera.digitalhealth.novopen.sdk.manager;

import com.pelbera.digitalhealth.novopen.sdk.NovoPen;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Registered pens in one file of the app's storage: a Java-serialized map from system id to pen,
 * in the order they were first saved.
 */
class StoreManagerFile<T extends NovoPen> {

    static StoreManagerFile<NovoPen> instance;

    private final File file;

    StoreManagerFile(File file) {
        this.file = file;
    }

    /**
     * The stored pens, read as the type the caller saved them as.
     */
    @SuppressWarnings("unchecked")
    synchronized <P extends T> List<P> getRegisteredDevices() throws StoreException {
        return new ArrayList<>((Collection<P>) read().values());
    }

    /**
     * Adds the pen, or replaces the one with its system id.
     */
    synchronized void save(T novoPen) throws StoreException {
        LinkedHashMap<Long, T> devices = read();
        devices.put(novoPen.getSystemId(), novoPen);
        write(devices);
    }

    synchronized void deleteRegisteredDevice(long systemId) throws StoreException {
        LinkedHashMap<Long, T> devices = read();
        devices.remove(systemId);
        write(devices);
    }

    synchronized void deleteAll() throws StoreException {
        if (file.exists() && !file.delete()) {
            throw new StoreException("Could not delete " + file, null);
        }
    }

    @SuppressWarnings("unchecked")
    private LinkedHashMap<Long, T> read() throws StoreException {
        if (!file.exists()) {
            return new LinkedHashMap<>();
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return (LinkedHashMap<Long, T>) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new StoreException("Could not read " + file, e);
        }
    }

    private void write(LinkedHashMap<Long, T> devices) throws StoreException {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(devices);
        } catch (IOException e) {
            throw new StoreException("Could not write " + file, e);
        }
    }
}
