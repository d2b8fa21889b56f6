/*
 * Turns objects into Kryo byte arrays and back, giving each thread its own Kryo from a
 * ThreadLocal, because a Kryo instance is not meant to be shared between threads. serialize and
 * deserialize write and read the class along with the object. serializeObject and
 * deserializeObject write only the object, so the reader must name the class. Each Kryo has UUID
 * and Date registered with compact serializers, so the bytes can only be read back by a Kryo set
 * up with the same registrations.
 */
package com.melrivex.common.basic.util;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.UUID;

public class KryoUtil {
    /**
     * initialValue builds each thread's Kryo the first time that thread calls get, so the
     * registrations run once per thread.
     */
    private static ThreadLocal<Kryo> kryoThreadLocal = new KryoThreadLocal();

    public static byte[] serialize(Object object) {
        try(ByteArrayOutputStream baos = new ByteArrayOutputStream();
            Output output = new Output(baos)) {
            kryoThreadLocal.get().writeClassAndObject(output, object);
            // Output buffers its writes; closing it here flushes them into baos before
            // toByteArray, which would otherwise return missing or no bytes.
            output.close();
            return baos.toByteArray();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    public static byte[] serializeObject(Object object) {
        try(ByteArrayOutputStream baos = new ByteArrayOutputStream();
            Output output = new Output(baos)) {
            // No class marker is written, so these bytes can only be read by deserializeObject
            // with the same class; a UUID comes out shorter here than through serialize.
            kryoThreadLocal.get().writeObject(output, object);
            output.close();
            return baos.toByteArray();
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T deserialize(byte[] bytes) {
        try(ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            Input input = new Input(bais)) {
            // The cast is unchecked: a wrong T only fails, with ClassCastException, where the
            // caller uses the result.
            return (T) kryoThreadLocal.get().readClassAndObject(input);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    public static <T> T deserializeObject(byte[] bytes, Class<T> cls) {
        try(ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            Input input = new Input(bais)) {
            return kryoThreadLocal.get().readObject(input, cls);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    private static class KryoThreadLocal extends ThreadLocal<Kryo> {
        @Override
        protected Kryo initialValue() {
            Kryo kryo = new Kryo();
            // These registration IDs are written into the bytes, so changing them makes earlier
            // output unreadable. IDs 0 to 9 are Kryo's own (int, String, float...), so these
            // follow them.
            kryo.register(UUID.class, new UuidSerializer(), 10);
            kryo.register(Date.class, new DateSerializer(), 11);
            return kryo;
        }
    }

    /**
     * Writes a UUID as its two 64-bit halves, most significant first, and read must take them in
     * that same order.
     */
    public static class UuidSerializer extends Serializer<UUID> {

        @Override
        public UUID read(Kryo kryo, Input input, Class<UUID> cls) {
            long most = input.readLong();
            long least = input.readLong();
            return new UUID(most, least);
        }

        @Override
        public void write(Kryo kryo, Output output, UUID value) {
            output.writeLong(value.getMostSignificantBits());
            output.writeLong(value.getLeastSignificantBits());
        }
    }

    /**
     * Stores only the epoch-millisecond value from getTime.
     */
    public static class DateSerializer extends Serializer<Date> {

        @Override
        public Date read(Kryo kryo, Input input, Class<Date> cls) {
            return new Date(input.readLong());
        }

        @Override
        public void write(Kryo kryo, Output output, Date value) {
            output.writeLong(value.getTime());
        }
    }

    /**
     * Round-trips a UUID both ways, printing true on a match, and prints byte lengths to compare
     * output with and without class markers.
     */
    public static void main(String[] args) {
        UUID uuid1 = UuidUtil.randomUuid();
        byte[] bytes = serialize(uuid1);
        UUID uuid2 = deserialize(bytes);
        System.out.println(uuid1.equals(uuid2));
        System.out.println(serialize(UUID.randomUUID()).length);
        System.out.println(serializeObject(UUID.randomUUID()).length);
        System.out.println(serialize(new Date()).length);
        System.out.println(serialize("test").length);
        bytes = serializeObject(uuid1);
        uuid2 = deserializeObject(bytes, UUID.class);
        System.out.println(uuid1.equals(uuid2));
    }
}
