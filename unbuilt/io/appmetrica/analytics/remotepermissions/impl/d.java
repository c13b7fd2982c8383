/*
 * A protobuf-nano message with a single repeated bytes field, number 1, held in a.
 * computeSerializedSize() and writeTo() walk a and skip null elements, and mergeFrom() appends
 * each parsed element to a. The static parsers create a fresh instance and fill it through
 * mergeFrom(), and b() hands out a shared empty array, created lazily.
 */
package io.appmetrica.analytics.remotepermissions.impl;

import io.appmetrica.analytics.protobuf.nano.CodedInputByteBufferNano;
import io.appmetrica.analytics.protobuf.nano.CodedOutputByteBufferNano;
import io.appmetrica.analytics.protobuf.nano.InternalNano;
import io.appmetrica.analytics.protobuf.nano.InvalidProtocolBufferNanoException;
import io.appmetrica.analytics.protobuf.nano.MessageNano;
import io.appmetrica.analytics.protobuf.nano.WireFormatNano;

import java.io.IOException;

public final class d extends MessageNano {

    /**
     * Lazily created zero-length array guarded by double-checked locking on the nano library lock;
     * volatile publishes the reference to other threads.
     */
    public static volatile d[] b;

    public byte[][] a;

    public static d[] b() {
        if (b == null) {
            synchronized (InternalNano.LAZY_INIT_LOCK) {
                if (b == null) {
                    b = new d[0];
                }
            }
        }
        return b;
    }

    public d() {
        a();
    }

    /**
     * Resets the field to the library's shared empty array and sets cachedSize to -1 to mark the
     * size as not yet computed.
     */
    public final d a() {
        a = WireFormatNano.EMPTY_BYTES_ARRAY;
        cachedSize = -1;
        return this;
    }

    @Override
    public final int computeSerializedSize() {
        int size = super.computeSerializedSize();
        if (a != null && a.length > 0) {
            int dataSize = 0;
            int dataCount = 0;
            for (int i = 0; i < a.length; i++) {
                byte[] element = a[i];
                if (element != null) {
                    dataCount++;
                    dataSize += CodedOutputByteBufferNano.computeBytesSizeNoTag(element);
                }
            }
            size += dataSize;
            // Each element costs one tag byte (tag 10 fits in one byte), plus a length varint,
            // plus its bytes; one 3-byte element gives 1 + 1 + 3 = 5.
            size += 1 * dataCount;
        }
        return size;
    }

    @Override
    public final void writeTo(CodedOutputByteBufferNano output) throws IOException {
        if (a != null && a.length > 0) {
            for (int i = 0; i < a.length; i++) {
                byte[] element = a[i];
                if (element != null) {
                    output.writeBytes(1, element);
                }
            }
        }
        super.writeTo(output);
    }

    @Override
    public final d mergeFrom(CodedInputByteBufferNano input) throws IOException {
        while (true) {
            int tag = input.readTag();
            switch (tag) {
                // Tag 0 means the end of input.
                case 0:
                    return this;
                default: {
                    // Unknown fields are skipped, and parsing stops if the skip reports that no
                    // more input should be read.
                    if (!WireFormatNano.parseUnknownField(input, tag)) {
                        return this;
                    }
                    break;
                }
                // field 1, length-delimited
                case 10: {
                    // Tag 10 is field 1 with wire type 2, length-delimited; this counts the
                    // consecutive tag-10 entries starting at the current one.
                    int arrayLength = WireFormatNano.getRepeatedFieldArrayLength(input, 10);
                    int i = a == null ? 0 : a.length;
                    byte[][] newArray = new byte[i + arrayLength][];
                    if (i != 0) {
                        System.arraycopy(a, 0, newArray, 0, i);
                    }
                    // Every element but the last consumes the repeated tag that follows it, and
                    // the last is read without a tag so the outer readTag sees the next field;
                    // with 2 existing elements and 3 incoming, indices 2 and 3 are read here and
                    // index 4 after the loop.
                    for (; i < newArray.length - 1; i++) {
                        newArray[i] = input.readBytes();
                        input.readTag();
                    }
                    newArray[i] = input.readBytes();
                    a = newArray;
                    break;
                }
            }
        }
    }

    public static d b(CodedInputByteBufferNano input)
            throws IOException {
        return new d().mergeFrom(input);
    }

    /**
     * Parses a complete byte array into a new message; malformed data raises
     * InvalidProtocolBufferNanoException.
     */
    public static d a(byte[] data)
            throws InvalidProtocolBufferNanoException {
        return MessageNano.mergeFrom(new d(), data);
    }
}
