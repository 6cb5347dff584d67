// Stand-in for the object-store engine's database file format (outside code we do not have).
package com.odi;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.CheckedOutputStream;

import com.odi.GenericObject.Elements;
import com.odi.GenericObject.RefId;
import com.odi.GenericObject.Slot;

/**
 * The two files of a database: NAME.odb holds a full image of every stored object and the roots
 * (written when the database is created or compacted), NAME.log holds the transactions committed
 * since, one checksummed record each (new and changed object images, destroyed ids, roots). Both
 * carry a generation number; a log whose generation differs from its .odb is already contained in
 * it and is ignored. A record cut short by a crash fails its checksum and ends the log there.
 * <p>
 * Reading gives, for every live object id, its class name and image (references as ids).
 */
public final class StoreFile
{
    private static final long ODB_MAGIC = 0x4f44495354424f31L; // "ODISTBO1"
    private static final long LOG_MAGIC = 0x4f444953544c4731L; // "ODISTLG1"

    // value tags
    private static final int T_NULL = 0, T_FALSE = 1, T_TRUE = 2, T_INT = 3, T_LONG = 4, T_SHORT = 5,
        T_BYTE = 6, T_CHAR = 7, T_FLOAT = 8, T_DOUBLE = 9, T_STRING = 10, T_BYTES = 11, T_SHORTS = 12,
        T_INTS = 13, T_LONGS = 14, T_CHARS = 15, T_BOOLEANS = 16, T_FLOATS = 17, T_DOUBLES = 18,
        T_STRINGS = 19, T_OBJECTS = 20, T_REF = 21, T_ELEMENTS = 22, T_DELTA = 23, T_SERIAL = 30;

    /** Everything read back from the files. */
    static final class Contents
    {
        long m_generation;
        long m_nextId = 1;
        final LinkedHashMap m_classNames = new LinkedHashMap(); // Long id -> String
        final HashMap m_images = new HashMap();                 // Long id -> GenericObject
        LinkedHashMap m_roots = new LinkedHashMap();            // String -> value (RefId or plain)
        long m_validLogLength;                                  // bytes of the log that are good
    }

    /** One committed transaction, as written to the log. */
    static final class Record
    {
        long m_nextId;
        final List m_ids = new ArrayList();        // Long
        final List m_classNames = new ArrayList(); // String
        final List m_images = new ArrayList();     // GenericObject
        final List m_befores = new ArrayList();    // GenericObject or null
        final List m_deleted = new ArrayList();    // Long
        Map m_roots;                               // null when unchanged
    }

    private StoreFile()
    {
    }

    /**
     * Copies the live contents of database src (its .odb and .log) into a new database dst: an
     * .odb holding every object and root, and an empty log. Asks stop between steps and gives up,
     * throwing, when it answers true.
     */
    public static int copy(String src, String dst, com.odi.tools.dbdump.IStopIndicator stop)
        throws IOException
    {
        Contents c = read(null, src);
        if (stop != null && stop.shouldStop())
            throw new IOException("Copy of " + src + " stopped");
        writeSnapshot(null, dst, 1, c.m_nextId, c.m_classNames, c.m_images, c.m_roots);
        if (stop != null && stop.shouldStop())
            throw new IOException("Copy of " + src + " stopped");
        startLog(dst, 1);
        return c.m_images.size();
    }

    static File odbFile(String path)
    {
        return new File(path);
    }

    static File logFile(String path)
    {
        String p = path.endsWith(".odb") ? path.substring(0, path.length() - 4) : path;
        return new File(p + ".log");
    }

    // =================================================================== reading

    static Contents read(Database db, String path) throws IOException
    {
        Contents c = new Contents();
        File odb = odbFile(path);
        DataInputStream in = null;
        CheckedInputStream cin = null;
        try {
            cin = new CheckedInputStream(new BufferedInputStream(new FileInputStream(odb), 65536),
                                         new CRC32());
            in = new DataInputStream(cin);
            if (in.readLong() != ODB_MAGIC)
                throw new IOException("Not a database file: " + odb);
            c.m_generation = in.readLong();
            c.m_nextId = in.readLong();
            Reader r = new Reader(db, in);
            int n = r.readVarInt();
            for (int i = 0; i < n; i++) {
                Long id = Long.valueOf(r.readVarLong());
                String cls = r.readDictString();
                GenericObject img = r.readImage(null);
                c.m_classNames.put(id, cls);
                c.m_images.put(id, img);
            }
            c.m_roots = r.readRoots();
            long crc = cin.getChecksum().getValue();
            if (in.readLong() != crc)
                throw new IOException("Database file is damaged (checksum): " + odb);
        } finally {
            if (in != null)
                in.close();
        }
        readLog(db, path, c);
        return c;
    }

    private static void readLog(Database db, String path, Contents c) throws IOException
    {
        File log = logFile(path);
        if (!log.exists())
            return;
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(log), 65536));
        try {
            long magic, gen;
            try {
                magic = in.readLong();
                gen = in.readLong();
            } catch (EOFException e) {
                return;
            }
            if (magic != LOG_MAGIC || gen != c.m_generation)
                return; // stale log: its records are already in the .odb
            long pos = 16;
            c.m_validLogLength = pos;
            while (true) {
                byte[] rec;
                try {
                    int len = in.readInt();
                    if (len < 0)
                        break;
                    rec = new byte[len];
                    in.readFully(rec);
                    long crc = in.readLong();
                    CRC32 check = new CRC32();
                    check.update(rec);
                    if (check.getValue() != crc)
                        break;
                    pos += 4 + len + 8;
                } catch (EOFException e) {
                    break;
                }
                applyRecord(db, c, rec);
                c.m_validLogLength = pos;
            }
        } finally {
            in.close();
        }
    }

    private static void applyRecord(Database db, Contents c, byte[] rec) throws IOException
    {
        Reader r = new Reader(db, new DataInputStream(new ByteArrayInputStream(rec)));
        c.m_nextId = r.readVarLong();
        int n = r.readVarInt();
        for (int i = 0; i < n; i++) {
            Long id = Long.valueOf(r.readVarLong());
            String cls = r.readDictString();
            GenericObject prev = (GenericObject) c.m_images.get(id);
            GenericObject img = r.readImage(prev);
            c.m_classNames.put(id, cls);
            c.m_images.put(id, img);
        }
        n = r.readVarInt();
        for (int i = 0; i < n; i++) {
            Long id = Long.valueOf(r.readVarLong());
            c.m_classNames.remove(id);
            c.m_images.remove(id);
        }
        if (r.m_in.readBoolean())
            c.m_roots = r.readRoots();
    }

    private static final class Reader
    {
        final Database m_db;
        final DataInputStream m_in;
        final ArrayList m_dict = new ArrayList();

        Reader(Database db, DataInputStream in)
        {
            m_db = db;
            m_in = in;
        }

        int readVarInt() throws IOException
        {
            return (int) readVarLong();
        }

        long readVarLong() throws IOException
        {
            long v = 0;
            int shift = 0;
            while (true) {
                int b = m_in.readUnsignedByte();
                v |= (long) (b & 0x7f) << shift;
                if ((b & 0x80) == 0)
                    return v;
                shift += 7;
            }
        }

        String readString() throws IOException
        {
            int len = readVarInt();
            byte[] b = new byte[len];
            m_in.readFully(b);
            return new String(b, StandardCharsets.UTF_8);
        }

        String readDictString() throws IOException
        {
            int idx = readVarInt();
            if (idx == 0) {
                String s = readString();
                m_dict.add(s);
                return s;
            }
            return (String) m_dict.get(idx - 1);
        }

        GenericObject readImage(GenericObject prev) throws IOException
        {
            GenericObject go = new GenericObject(m_db, false);
            int n = readVarInt();
            for (int i = 0; i < n; i++) {
                String cls = readDictString();
                int index = readVarInt();
                Object prevValue = prev == null ? null : prev.slots().get(new Slot(cls, index));
                go.putSlot(cls, index, readValue(prevValue));
            }
            return go;
        }

        LinkedHashMap readRoots() throws IOException
        {
            LinkedHashMap roots = new LinkedHashMap();
            int n = readVarInt();
            for (int i = 0; i < n; i++) {
                String name = readString();
                roots.put(name, readValue(null));
            }
            return roots;
        }

        Object readValue(Object prev) throws IOException
        {
            DataInputStream in = m_in;
            int tag = in.readUnsignedByte();
            int n;
            switch (tag) {
            case T_NULL: return null;
            case T_FALSE: return Boolean.FALSE;
            case T_TRUE: return Boolean.TRUE;
            case T_INT: return Integer.valueOf(in.readInt());
            case T_LONG: return Long.valueOf(in.readLong());
            case T_SHORT: return Short.valueOf(in.readShort());
            case T_BYTE: return Byte.valueOf(in.readByte());
            case T_CHAR: return Character.valueOf(in.readChar());
            case T_FLOAT: return Float.valueOf(in.readFloat());
            case T_DOUBLE: return Double.valueOf(in.readDouble());
            case T_STRING: return readString();
            case T_BYTES: { byte[] a = new byte[readVarInt()]; in.readFully(a); return a; }
            case T_SHORTS: { short[] a = new short[readVarInt()]; for (int i = 0; i < a.length; i++) a[i] = in.readShort(); return a; }
            case T_INTS: { int[] a = new int[readVarInt()]; for (int i = 0; i < a.length; i++) a[i] = in.readInt(); return a; }
            case T_LONGS: { long[] a = new long[readVarInt()]; for (int i = 0; i < a.length; i++) a[i] = in.readLong(); return a; }
            case T_CHARS: { char[] a = new char[readVarInt()]; for (int i = 0; i < a.length; i++) a[i] = in.readChar(); return a; }
            case T_BOOLEANS: { boolean[] a = new boolean[readVarInt()]; for (int i = 0; i < a.length; i++) a[i] = in.readBoolean(); return a; }
            case T_FLOATS: { float[] a = new float[readVarInt()]; for (int i = 0; i < a.length; i++) a[i] = in.readFloat(); return a; }
            case T_DOUBLES: { double[] a = new double[readVarInt()]; for (int i = 0; i < a.length; i++) a[i] = in.readDouble(); return a; }
            case T_STRINGS: {
                String[] a = new String[readVarInt()];
                for (int i = 0; i < a.length; i++)
                    a[i] = in.readBoolean() ? readString() : null;
                return a;
            }
            case T_OBJECTS: {
                Object[] a = new Object[readVarInt()];
                for (int i = 0; i < a.length; i++)
                    a[i] = readValue(null);
                return a;
            }
            case T_REF: return new RefId(readVarLong());
            case T_ELEMENTS: {
                n = readVarInt();
                Object[] items = new Object[n];
                boolean allRefs = true;
                for (int i = 0; i < n; i++) {
                    items[i] = readValue(null);
                    if (!(items[i] instanceof RefId))
                        allRefs = false;
                }
                if (allRefs) {
                    LinkedHashSet ids = new LinkedHashSet();
                    for (int i = 0; i < n; i++)
                        ids.add(Long.valueOf(((RefId) items[i]).m_id));
                    if (ids.size() == n)
                        return new Elements(ids);
                }
                return new Elements(items);
            }
            case T_DELTA: {
                if (!(prev instanceof Elements) || ((Elements) prev).m_ids == null)
                    throw new IOException("Log record changes a collection the database does not hold");
                LinkedHashSet ids = ((Elements) prev).m_ids;
                n = readVarInt();
                for (int i = 0; i < n; i++)
                    ids.remove(Long.valueOf(readVarLong()));
                n = readVarInt();
                for (int i = 0; i < n; i++)
                    ids.add(Long.valueOf(readVarLong()));
                return prev;
            }
            case T_SERIAL: {
                byte[] b = new byte[readVarInt()];
                in.readFully(b);
                try {
                    ObjectInputStream oin = new ObjectInputStream(new ByteArrayInputStream(b));
                    return oin.readObject();
                } catch (ClassNotFoundException e) {
                    throw new IOException(e.toString());
                }
            }
            default:
                throw new IOException("Unknown value tag " + tag);
            }
        }
    }

    // =================================================================== writing

    private static final class Writer
    {
        final Database m_db;
        final DataOutputStream m_out;
        final HashMap m_dict = new HashMap();

        Writer(Database db, DataOutputStream out)
        {
            m_db = db;
            m_out = out;
        }

        void writeVarLong(long v) throws IOException
        {
            while ((v & ~0x7fL) != 0) {
                m_out.writeByte((int) ((v & 0x7f) | 0x80));
                v >>>= 7;
            }
            m_out.writeByte((int) v);
        }

        void writeString(String s) throws IOException
        {
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            writeVarLong(b.length);
            m_out.write(b);
        }

        void writeDictString(String s) throws IOException
        {
            Integer idx = (Integer) m_dict.get(s);
            if (idx == null) {
                m_out.writeByte(0);
                writeString(s);
                m_dict.put(s, Integer.valueOf(m_dict.size() + 1));
            } else {
                writeVarLong(idx.intValue());
            }
        }

        void writeImage(GenericObject go, GenericObject before) throws IOException
        {
            Map slots = go.slots();
            writeVarLong(slots.size());
            for (Iterator it = slots.entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                Slot s = (Slot) e.getKey();
                writeDictString(s.m_className);
                writeVarLong(s.m_index);
                Object v = e.getValue();
                if (v instanceof Elements && before != null
                    && writeDelta((Elements) v, before.slots().get(s)))
                    continue;
                writeValue(v);
            }
        }

        void writeRoots(Map roots) throws IOException
        {
            writeVarLong(roots.size());
            for (Iterator it = roots.entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                writeString((String) e.getKey());
                writeValue(e.getValue());
            }
        }

        /** Reference id, or -1 when the value is not a reference. 0 means "none". */
        private long refId(Object v)
        {
            if (v instanceof RefId)
                return ((RefId) v).m_id;
            if (v instanceof IPersistent) {
                com.odi.imp.ObjectReference ref = Linkage.ref(v);
                if (ref == null || ref.getDatabase() != m_db)
                    return 0;
                return ref.getId();
            }
            return -1;
        }

        /**
         * Writes a large collection as the change from its image before the transaction: the ids
         * taken out and the ids added at the end. Done only when that is exactly how it changed.
         */
        private boolean writeDelta(Elements now, Object beforeValue) throws IOException
        {
            if (!(beforeValue instanceof Elements) || now.m_items == null || now.size() < 32)
                return false;
            Elements before = (Elements) beforeValue;
            if (before.m_items == null)
                return false;
            long[] b = refIds(before.m_items);
            long[] a = refIds(now.m_items);
            if (b == null || a == null)
                return false;
            LinkedHashSet inNow = new LinkedHashSet();
            for (int i = 0; i < a.length; i++)
                inNow.add(Long.valueOf(a[i]));
            LinkedHashSet inBefore = new LinkedHashSet();
            for (int i = 0; i < b.length; i++)
                inBefore.add(Long.valueOf(b[i]));
            if (inNow.size() != a.length || inBefore.size() != b.length)
                return false;
            ArrayList removed = new ArrayList();
            int k = 0;
            for (int i = 0; i < b.length; i++) {
                if (!inNow.contains(Long.valueOf(b[i])))
                    removed.add(Long.valueOf(b[i]));
                else if (k < a.length && a[k] == b[i])
                    k++;
                else
                    return false; // order changed
            }
            for (int i = k; i < a.length; i++)
                if (inBefore.contains(Long.valueOf(a[i])))
                    return false;
            m_out.writeByte(T_DELTA);
            writeVarLong(removed.size());
            for (int i = 0; i < removed.size(); i++)
                writeVarLong(((Long) removed.get(i)).longValue());
            writeVarLong(a.length - k);
            for (int i = k; i < a.length; i++)
                writeVarLong(a[i]);
            return true;
        }

        private long[] refIds(Object[] items)
        {
            long[] ids = new long[items.length];
            for (int i = 0; i < items.length; i++) {
                long id = refId(items[i]);
                if (id <= 0)
                    return null;
                ids[i] = id;
            }
            return ids;
        }

        void writeValue(Object v) throws IOException
        {
            DataOutputStream out = m_out;
            if (v == null) {
                out.writeByte(T_NULL);
            } else if (v instanceof Boolean) {
                out.writeByte(((Boolean) v).booleanValue() ? T_TRUE : T_FALSE);
            } else if (v instanceof Integer) {
                out.writeByte(T_INT);
                out.writeInt(((Integer) v).intValue());
            } else if (v instanceof Long) {
                out.writeByte(T_LONG);
                out.writeLong(((Long) v).longValue());
            } else if (v instanceof Short) {
                out.writeByte(T_SHORT);
                out.writeShort(((Short) v).shortValue());
            } else if (v instanceof Byte) {
                out.writeByte(T_BYTE);
                out.writeByte(((Byte) v).byteValue());
            } else if (v instanceof Character) {
                out.writeByte(T_CHAR);
                out.writeChar(((Character) v).charValue());
            } else if (v instanceof Float) {
                out.writeByte(T_FLOAT);
                out.writeFloat(((Float) v).floatValue());
            } else if (v instanceof Double) {
                out.writeByte(T_DOUBLE);
                out.writeDouble(((Double) v).doubleValue());
            } else if (v instanceof String) {
                out.writeByte(T_STRING);
                writeString((String) v);
            } else if (v instanceof byte[]) {
                byte[] a = (byte[]) v;
                out.writeByte(T_BYTES);
                writeVarLong(a.length);
                out.write(a);
            } else if (v instanceof short[]) {
                short[] a = (short[]) v;
                out.writeByte(T_SHORTS);
                writeVarLong(a.length);
                for (int i = 0; i < a.length; i++) out.writeShort(a[i]);
            } else if (v instanceof int[]) {
                int[] a = (int[]) v;
                out.writeByte(T_INTS);
                writeVarLong(a.length);
                for (int i = 0; i < a.length; i++) out.writeInt(a[i]);
            } else if (v instanceof long[]) {
                long[] a = (long[]) v;
                out.writeByte(T_LONGS);
                writeVarLong(a.length);
                for (int i = 0; i < a.length; i++) out.writeLong(a[i]);
            } else if (v instanceof char[]) {
                char[] a = (char[]) v;
                out.writeByte(T_CHARS);
                writeVarLong(a.length);
                for (int i = 0; i < a.length; i++) out.writeChar(a[i]);
            } else if (v instanceof boolean[]) {
                boolean[] a = (boolean[]) v;
                out.writeByte(T_BOOLEANS);
                writeVarLong(a.length);
                for (int i = 0; i < a.length; i++) out.writeBoolean(a[i]);
            } else if (v instanceof float[]) {
                float[] a = (float[]) v;
                out.writeByte(T_FLOATS);
                writeVarLong(a.length);
                for (int i = 0; i < a.length; i++) out.writeFloat(a[i]);
            } else if (v instanceof double[]) {
                double[] a = (double[]) v;
                out.writeByte(T_DOUBLES);
                writeVarLong(a.length);
                for (int i = 0; i < a.length; i++) out.writeDouble(a[i]);
            } else if (v instanceof String[]) {
                String[] a = (String[]) v;
                out.writeByte(T_STRINGS);
                writeVarLong(a.length);
                for (int i = 0; i < a.length; i++) {
                    out.writeBoolean(a[i] != null);
                    if (a[i] != null)
                        writeString(a[i]);
                }
            } else if (v instanceof RefId || v instanceof IPersistent) {
                long id = refId(v);
                if (id <= 0) {
                    out.writeByte(T_NULL);
                } else {
                    out.writeByte(T_REF);
                    writeVarLong(id);
                }
            } else if (v instanceof Elements) {
                Elements e = (Elements) v;
                out.writeByte(T_ELEMENTS);
                writeVarLong(e.size());
                if (e.m_items != null) {
                    for (int i = 0; i < e.m_items.length; i++)
                        writeValue(e.m_items[i]);
                } else {
                    for (Iterator it = e.m_ids.iterator(); it.hasNext();) {
                        out.writeByte(T_REF);
                        writeVarLong(((Long) it.next()).longValue());
                    }
                }
            } else if (v instanceof Object[] && v.getClass() == Object[].class) {
                Object[] a = (Object[]) v;
                out.writeByte(T_OBJECTS);
                writeVarLong(a.length);
                for (int i = 0; i < a.length; i++)
                    writeValue(a[i]);
            } else if (v instanceof java.io.Serializable) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(bos);
                oos.writeObject(v);
                oos.close();
                byte[] b = bos.toByteArray();
                out.writeByte(T_SERIAL);
                writeVarLong(b.length);
                out.write(b);
            } else {
                throw new ObjectStoreException("Cannot store a " + v.getClass().getName()
                                               + " that is neither persistent nor serializable");
            }
        }
    }

    /**
     * Writes a new .odb holding the given objects and roots under a new generation. It is written
     * to a temporary file and renamed into place; the caller then starts the log of that
     * generation (a crash in between leaves a log of the old generation, which is ignored).
     *
     * @param classNames Long id -> class name
     * @param images Long id -> GenericObject
     */
    static long writeSnapshot(Database db, String path, long generation, long nextId,
                              Map classNames, Map images, Map roots) throws IOException
    {
        File odb = odbFile(path);
        File tmp = new File(odb.getPath() + ".tmp");
        FileOutputStream fos = new FileOutputStream(tmp);
        CheckedOutputStream cout = new CheckedOutputStream(new BufferedOutputStream(fos, 65536), new CRC32());
        DataOutputStream out = new DataOutputStream(cout);
        try {
            out.writeLong(ODB_MAGIC);
            out.writeLong(generation);
            out.writeLong(nextId);
            Writer w = new Writer(db, out);
            w.writeVarLong(images.size());
            for (Iterator it = images.entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                Long id = (Long) e.getKey();
                w.writeVarLong(id.longValue());
                w.writeDictString((String) classNames.get(id));
                w.writeImage((GenericObject) e.getValue(), null);
            }
            w.writeRoots(roots);
            out.flush();
            long crc = cout.getChecksum().getValue();
            out.writeLong(crc);
            out.flush();
            fos.getFD().sync();
        } catch (IOException e) {
            out.close();
            tmp.delete();
            throw e;
        } finally {
            out.close();
        }
        long size = tmp.length();
        if (!tmp.renameTo(odb)) {
            odb.delete();
            if (!tmp.renameTo(odb)) {
                tmp.delete();
                throw new IOException("Cannot replace " + odb);
            }
        }
        return size;
    }

    /** Starts an empty log of the given generation. */
    static void startLog(String path, long generation) throws IOException
    {
        DataOutputStream out = new DataOutputStream(new FileOutputStream(logFile(path)));
        try {
            out.writeLong(LOG_MAGIC);
            out.writeLong(generation);
        } finally {
            out.close();
        }
    }

    /** The open log of a database, to which committed transactions are appended. */
    static final class Log
    {
        private final RandomAccessFile m_file;
        private final Database m_db;
        private long m_length;

        Log(Database db, String path, long validLength) throws IOException
        {
            m_db = db;
            m_file = new RandomAccessFile(logFile(path), "rw");
            // drop a record cut short by a crash
            if (validLength >= 16 && m_file.length() > validLength)
                m_file.setLength(validLength);
            m_length = m_file.length();
        }

        long length()
        {
            return m_length;
        }

        /** Appends one transaction; returns the bytes written. */
        int append(Record rec, boolean sync) throws IOException
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream(4096);
            DataOutputStream out = new DataOutputStream(bos);
            Writer w = new Writer(m_db, out);
            w.writeVarLong(rec.m_nextId);
            w.writeVarLong(rec.m_ids.size());
            for (int i = 0; i < rec.m_ids.size(); i++) {
                w.writeVarLong(((Long) rec.m_ids.get(i)).longValue());
                w.writeDictString((String) rec.m_classNames.get(i));
                w.writeImage((GenericObject) rec.m_images.get(i), (GenericObject) rec.m_befores.get(i));
            }
            w.writeVarLong(rec.m_deleted.size());
            for (int i = 0; i < rec.m_deleted.size(); i++)
                w.writeVarLong(((Long) rec.m_deleted.get(i)).longValue());
            out.writeBoolean(rec.m_roots != null);
            if (rec.m_roots != null)
                w.writeRoots(rec.m_roots);
            out.flush();
            byte[] body = bos.toByteArray();
            CRC32 crc = new CRC32();
            crc.update(body);
            ByteArrayOutputStream framed = new ByteArrayOutputStream(body.length + 12);
            DataOutputStream fout = new DataOutputStream(framed);
            fout.writeInt(body.length);
            fout.write(body);
            fout.writeLong(crc.getValue());
            fout.flush();
            byte[] bytes = framed.toByteArray();
            m_file.seek(m_length);
            try {
                m_file.write(bytes);
                if (sync)
                    m_file.getFD().sync();
            } catch (IOException e) {
                m_file.setLength(m_length);
                throw e;
            }
            m_length += bytes.length;
            return bytes.length;
        }

        void close() throws IOException
        {
            m_file.close();
        }
    }
}
