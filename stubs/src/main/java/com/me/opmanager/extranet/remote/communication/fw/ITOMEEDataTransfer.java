/* Stand-in for the host's ITOMEEDataTransfer: sends data between a central server and its probes. */
package com.me.opmanager.extranet.remote.communication.fw;

import com.adventnet.nms.util.NmsUtil;
import com.adventnet.nms.util.PureUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * On a probe or central server (NmsUtil probe, central or EE flags) each item sent is written as
 * one Java-serialized file to the outbox folder (system property conf.outbox.dir, by default
 * &lt;server.dir&gt;/data/outbox/), named so that name order is send order; readOutbox reads them
 * back. A standalone server sends nothing.
 */
public class ITOMEEDataTransfer {

    private static final Logger LOGGER = Logger.getLogger(ITOMEEDataTransfer.class.getName());
    private static final ITOMEEDataTransfer INSTANCE = new ITOMEEDataTransfer();
    private static final AtomicLong SEQUENCE = new AtomicLong();

    private ITOMEEDataTransfer() {
    }

    public static ITOMEEDataTransfer getInstance() {
        return INSTANCE;
    }

    /**
     * Sends the packed rows; the item's op is the operation type as text, its id the notification
     * type.
     */
    public void sendData(DataObject dobj, int notificationType, int priority) {
        if (!isDistributed()) {
            return;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(dobj.getContent()))) {
            write(new Item(String.valueOf(dobj.getOperationType()), notificationType, priority, in.readObject()));
        } catch (IOException | ClassNotFoundException e) {
            LOGGER.log(Level.SEVERE, "Could not send data of notification type " + notificationType, e);
        }
    }

    /**
     * Sends payload (a DataObject, UpdateQuery or Criteria) for operation op ("add", "update",
     * "updateQuery", "delete") under transfer id; destination null means every peer.
     */
    public void sendData(String op, Object payload, int id, String destination, int priority) {
        if (isDistributed()) {
            write(new Item(op, id, priority, payload));
        }
    }

    public void sendData(String op, com.adventnet.persistence.DataObject payload, int id, String destination) {
        sendData(op, payload, id, destination, 1);
    }

    /**
     * The items written to the folder, in send order, each with the file it was read from.
     */
    public static List<Item> readOutbox(File folder) throws IOException, ClassNotFoundException {
        List<Item> items = new ArrayList<>();
        File[] files = folder.listFiles((dir, name) -> name.endsWith(".item"));
        if (files == null) {
            return items;
        }
        Arrays.sort(files);
        for (File file : files) {
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Files.readAllBytes(file.toPath())))) {
                Item item = (Item) in.readObject();
                item.file = file;
                items.add(item);
            }
        }
        return items;
    }

    private static boolean isDistributed() {
        return NmsUtil.isProbe || NmsUtil.isOPMProbe_OR_OPMPlusProbe || NmsUtil.isMSPProbe
                || NmsUtil.isOPMCentral_OR_OPMPlusCentral || NmsUtil.isMSPCentral || NmsUtil.isOPMEE_OR_OPMPlusEE;
    }

    /** The folder this server's items are written to. */
    public static File outbox() {
        String folder = System.getProperty("conf.outbox.dir");
        return folder != null ? new File(folder) : new File(PureUtils.rootDir, "data" + File.separator + "outbox");
    }

    private static void write(Item item) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
                out.writeObject(item);
            }
            Path folder = outbox().toPath();
            Files.createDirectories(folder);
            String name = String.format("%013d-%09d-%d", System.currentTimeMillis(), SEQUENCE.incrementAndGet(), item.id);
            Path temp = folder.resolve(name + ".tmp");
            Files.write(temp, bytes.toByteArray());
            Files.move(temp, folder.resolve(name + ".item"), StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Could not send " + item.op + " data of transfer id " + item.id, e);
        }
    }

    /**
     * One item sent: the operation, the transfer id (or notification type), the priority and the
     * payload.
     */
    public static final class Item implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String op;
        private final int id;
        private final int priority;
        private final Object payload;
        /** The outbox file the item was read from; not sent. */
        private transient File file;

        private Item(String op, int id, int priority, Object payload) {
            this.op = op;
            this.id = id;
            this.priority = priority;
            this.payload = payload;
        }

        public String getOp() {
            return op;
        }

        public int getId() {
            return id;
        }

        public Object getPayload() {
            return payload;
        }

        public File getFile() {
            return file;
        }

        @Override
        public String toString() {
            return "Item{op=" + op + ", id=" + id + ", priority=" + priority + ", payload=" + payload + "}";
        }
    }
}
